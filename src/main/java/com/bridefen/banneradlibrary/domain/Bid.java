/*
 * Holds one bid parsed from the ad server's answer: the creative's id and type, its html snippet
 * and its size in pixels, through plain getters and setters with no checks.
 */
package com.bridefen.banneradlibrary.domain;

/**
 * @ClassName: Bid
 * @Description: 广告服务端返回的竞价结果，由BannerRequest解析填充
 */
public class Bid {

	private String creativeId;
	private String creativeType;
	private String htmlSnippet;
	/**
	 * The server sends width and height as JSON strings, and parsing a non-number throws
	 * NumberFormatException, as BannerRequestTest shows.
	 */
	private int width;
	private int height;

	public String getCreativeId() {
		return creativeId;
	}

	public void setCreativeId(String creativeId) {
		this.creativeId = creativeId;
	}

	public String getCreativeType() {
		return creativeType;
	}

	public void setCreativeType(String creativeType) {
		this.creativeType = creativeType;
	}

	public String getHtmlSnippet() {
		return htmlSnippet;
	}

	public void setHtmlSnippet(String htmlSnippet) {
		this.htmlSnippet = htmlSnippet;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
