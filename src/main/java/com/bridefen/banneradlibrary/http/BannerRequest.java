/*
 * Turns the given ad parameters into a request. When the device is offline, the request is stored
 * in the banner_store table instead. When online, a JSON description of the device is posted to
 * the ad host, and the reply is parsed into a Bid. Outcomes of the online request go to every
 * registered AdRequestListener, on HttpUtil's background thread. The offline path stores the
 * request and tells no listener.
 */
package com.bridefen.banneradlibrary.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.bridefen.banneradlibrary.db.AdvertiseDatabase;
import com.bridefen.banneradlibrary.download.RichMediaDownloader;
import com.bridefen.banneradlibrary.listener.AdRequestListener;
import com.bridefen.banneradlibrary.listener.HttpCallback;
import com.bridefen.banneradlibrary.domain.Bid;
import com.bridefen.banneradlibrary.domain.CoreRequestParams;
import com.bridefen.banneradlibrary.domain.RequestBean;
import com.bridefen.banneradlibrary.util.AppUtils;
import com.bridefen.banneradlibrary.util.Logger;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供请求Html广告接口
 */
public class BannerRequest {

	/**
	 * Built once in the constructor and used for both the stored row and the online request.
	 */
	private CoreRequestParams params;
	
	/**
	 * A set, so each listener is held at most once, and notifications follow the set's iteration
	 * order, not the order listeners were added.
	 */
	private Set<AdRequestListener>listeners = new HashSet<AdRequestListener>();
	
	
	/**
	 * @param tagId
	 * @param width 
	 * @param height
	 * @param msgNum
	 * @param msgId
	 * @param orgFullName
	 * @param tags
	 */
	public BannerRequest(String tagId, int width, int height, String msgNum,
			String msgId, String orgFullName, String tags) {
		super();
		this.params = new CoreRequestParams(tagId, width, height, msgNum,
				msgId, orgFullName, tags);
	}
	
	/**
	 * 请求广告入口
	 */
	public void loadAd(final Context context)
	{
		Logger.logMessageWithContext(context, "准备请求在线广告");
		Logger.logMessage("RICH_MEDIA", "准备请求在线广告");
		// Registered before either path runs, so the downloader hears the result of this request.
		addListener(RichMediaDownloader.getInstance());
		
		// 需向服务端描述当前设备
		final JSONObject jsonObj=RequestBean.build(context, params).castToJson();
		
		// The JSON built above goes unused on this path. Width and height are stored as strings.
		if(!AppUtils.isNetworkConnected(context))
		{
			Logger.logMessageWithContext(context, "网络不可用，暂存请求！");
			Logger.logMessage("RICH_MEDIA", "网络不可用，暂存请求！");
			ContentValues values = new ContentValues();
			values.put("sms_id", params.getMsgId());
			values.put("tagid", params.getTagId());
			values.put("sms_num", params.getMsgNum());
			values.put("org_fullname", params.getOrgFullName());
			values.put("tags", params.getTags());
			values.put("width", params.getWidth() + "");
			values.put("height", params.getHeight() + "");
			// sqlEscapeString quotes the id, so it forms a string literal in the WHERE clause.
			String selection = "sms_id= " + DatabaseUtils.sqlEscapeString(String.valueOf(params.getMsgId()));
			// Updates the row when queryStore finds one for this message id, otherwise inserts
			// one.
			if (AdvertiseDatabase.queryStore(context, params.getMsgId()) != null) {
				AdvertiseDatabase.update(context, "banner_store", values,
						selection);
			} else {
				AdvertiseDatabase.insert(context, "banner_store", values);
			}
			return;
		}
		Logger.logMessageWithContext(context, "将要向服务端发送的请求数据："+jsonObj.toString());
		Logger.logMessage("RICH_MEDIA", "将要向服务端发送的请求数据："+jsonObj.toString());
		
		// 异步请求广告
		HttpUtil.request(context, AppUtils.getAdHost(context), HttpUtil.HttpMethod.POST, jsonObj, 3000, new HttpCallback() {
			
			@Override
			public void onResponse(InputStream stream) {
				Logger.logMessageWithContext(context, "广告发送请求成功！");
				Logger.logMessage("RICH_MEDIA", "广告发送请求成功！");
				
				try {
					// Reads the whole body into memory as UTF-8. Any failure here or in parsing,
					// including a NumberFormatException from parseResponse, is reported as an
					// online error.
					String data = new String(AppUtils.readStreamBytes(stream),"UTF-8");
					
					Logger.logMessageWithContext(context, "广告后台返回的数据："+data);
					Logger.logMessage("RICH_MEDIA", "广告后台返回的数据："+data);
					JSONObject json = new JSONObject(data);
					parseResponse(context, params,json);
				} catch (Exception e) {
					notifyError(true,new Exception("后台返回数据错误："+e.getMessage()));
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Exception e) {
				notifyError(true,new Exception("Http请求失败："+e.getMessage()));
			}
		});
	}
	
	/**
	 * 解析请求到的bid
	 * @param context 
	 * @param json
	 */
	private void parseResponse(Context context,CoreRequestParams params,JSONObject json)
	{
		try {
			if(json.has("impResponses"))
			{
				// Only the first entry of impResponses is used. An empty array makes get(0) throw
				// JSONException, reported as a wrong format.
				JSONObject impObj = (JSONObject) json.getJSONArray("impResponses").get(0);
				if(impObj.has("bid"))
				{
					Bid bid = new Bid();
					JSONObject bidObj = (JSONObject) impObj.get("bid");
					// creativeId is required: if it is missing, getString throws JSONException.
					bid.setCreativeId(bidObj.getString("creativeId"));
					
					// 对于creativeType和html代码不是每个bid都有
					if(bidObj.has("creativeType"))
					{
						bid.setCreativeType(bidObj.getString("creativeType"));
					}
					if (bidObj.has("htmlSnippet"))
					{
						bid.setHtmlSnippet(bidObj.getString("htmlSnippet"));
						
						// Width and height default to 0 when absent. A value such as "320.5"
						// throws NumberFormatException, which escapes this method's catch and
						// surfaces in onResponse as a data error.
						int width = 0;
						int height = 0;
						if(bidObj.has("width"))
							width = Integer.parseInt(bidObj.getString("width"));
						if(bidObj.has("height"))
							height = Integer.parseInt(bidObj.getString("height"));
						
						bid.setWidth(width);
						bid.setHeight(height);
						// Listeners hear success only when the bid carries an htmlSnippet.
						notifySuccess(context,params,bid);
					}
					else
					{
						notifyError(true,new Exception("no html in response"));
						return;
					}
				}
				else
				{
					notifyError(true,new Exception("no bid in response"));
					return;
				}
			}
			else
			{
				notifyError(true,new Exception("no ImpRespinses in response"));
				return;
			}
		}catch (JSONException e) {
			notifyError(true,new Exception("wrong format response"));
			return;
		}
	}

	public void addListener(AdRequestListener listener)
	{
		this.listeners.add(listener);
	}
	/**
	 * 请求失败时回调
	 * @param e
	 */
	private void notifyError(boolean isOnline,Exception e)
	{
		for (AdRequestListener rl : listeners) {
			rl.onRequestException(isOnline,e);
		}
	}
	
	/**
	 * 网络上成功获取到bid
	 * @param params
	 * @param bid
	 */
	private void notifySuccess(Context context,CoreRequestParams params,Bid bid)
	{
		for (AdRequestListener rl : listeners) {
			rl.onOnLineRequestSuccess(context,params,bid);
		}
	}
}
