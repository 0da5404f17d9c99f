/*
 * Holds one stored ad for a message: the request's ids and labels, the path of its html, its size
 * and a modification time. Only the last four can be read back, and the others have setters alone.
 */
package com.bridefen.banneradlibrary.domain;

/**
 * @ClassName: RichMediaBean
 * @Description: 本地缓存的富媒体广告，对应数据库banner表的一行
 */
public class RichMediaBean {

	private String msgId;
	private String tagId;
	private String adId;
	private String msgNum;
	private String orgName;
	private String tags;
	/**
	 * AdManagerTest expects this to be above zero, and to be unchanged when a second message
	 * reuses a cached creative.
	 */
	private long lastModify;
	/**
	 * This is an absolute path, and its script is the same path with .html replaced by .js.
	 */
	private String htmlPath;
	private int width;
	private int height;

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setMsgNum(String msgNum) {
		this.msgNum = msgNum;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public long getLastModify() {
		return lastModify;
	}

	public void setLastModify(long lastModify) {
		this.lastModify = lastModify;
	}

	public String getHtmlPath() {
		return htmlPath;
	}

	public void setHtmlPath(String htmlPath) {
		this.htmlPath = htmlPath;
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
