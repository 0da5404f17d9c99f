/*
 * Holds the caller-supplied values for one ad request: the slot tag id, width, height and the
 * message-card fields msgNum, msgId, orgFullName and tags. The constructor sets them once, and
 * there are no setters, so they can only be read back.
 */
package com.bridefen.banneradlibrary.domain;

/** 
 * @ClassName: CoreRequestParams 
 * @Description: 核心广告的请求参数 
 */
public class CoreRequestParams {

	private String tagId;
	private int width;
	private int height;
	
	private String msgNum;
	/**
	 * RequestBean.build reads every getter except getMsgId, so msgId does not reach the built
	 * request.
	 */
	private String msgId;
	private String orgFullName;
	private String tags;
	
	public CoreRequestParams(String tagId,int width,int height,String msgNum,String msgId,String orgFullName,String tags){
		this.tagId = tagId;
		this.width = width;
		this.height = height;
		this.msgNum = msgNum;
		this.msgId = msgId;
		this.orgFullName = orgFullName;
		this.tags = tags;
	}

	public String getMsgNum() {
		return msgNum;
	}

	public String getOrgFullName() {
		return orgFullName;
	}

	public String getTags() {
		return tags;
	}

	public String getTagId() {
		return tagId;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getMsgId() {
		return msgId;
	}

	@Override
	public String toString() {
		// Prints one name:value pair per line, for example width:320, and a null field prints as
		// null.
		return "tagId:" + tagId + "\nwidth:" + width + "\nheight:" + height + "\nmsgNum:" + msgNum + "\nmsgId:" + msgId
				+ "\norgFullName:" + orgFullName + "\ntags:" + tags;
	}
	

}
