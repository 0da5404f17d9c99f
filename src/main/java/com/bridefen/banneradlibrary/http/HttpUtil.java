/*
 * Runs one HTTP request on a background thread via AppUtils.runInBackground and returns at once.
 * The outcome reaches HttpCallback on that worker thread. Only status 200 counts as success. The
 * body stream passed to onResponse must be read before that call returns, because the finally
 * block disconnects right after.
 */
package com.bridefen.banneradlibrary.http;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.bridefen.banneradlibrary.listener.HttpCallback;
import com.bridefen.banneradlibrary.util.AppUtils;
import com.bridefen.banneradlibrary.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 提供Http请求功能
 */
public class HttpUtil {
	
	public enum HttpMethod{
		GET,
		POST
	}
	
	/**
	 * 提供统一的网络请求方法
	 * @param context
	 * @param url 网络地址
	 * @param method GET或者POST
	 * @param json 如果是POST请求，传入json参数
	 * @param timeout 网络超时时间 
	 * @param callback HTTP请求监听器
	 */
	public static void request(final Context context,final String url,final HttpMethod method,final JSONObject json,final int timeout,final HttpCallback callback){
		
		AppUtils.runInBackground(new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection conn = null;
				
				try 
				{
					URL httpURL = new URL(url);
					conn = (HttpURLConnection) httpURL.openConnection();
					
					if(method==HttpMethod.GET)
					{
						conn.setRequestMethod("GET");
					}
					else if(method==HttpMethod.POST)
					{
						// Output is enabled only for POST, together with the JSON headers. GET
						// just sets the method.
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Connection", "Keep-alive");
						conn.setRequestProperty("Charset", "UTF-8");
						conn.setRequestProperty("Content-Type",
								"application/json;charset=UTF-8");
					}
					// The same timeout, in milliseconds, bounds both connecting and each read.
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					
					long startTime = System.currentTimeMillis();
					conn.connect();
					
					// The body is written after connect. A POST with null json sends no body.
					if(method==HttpMethod.POST&&json!=null){
						conn.getOutputStream().write(json.toString().getBytes("UTF-8"));
					}
					int respCode = conn.getResponseCode();
					
					if (respCode == 200) {
						Logger.logMessageWithContext(context,
								"网络连接成功！");
						Logger.logMessage("RICH_MEDIA",
								"网络连接成功！");
						long endTime = System.currentTimeMillis();
						Logger.logMessage(
								"RICH_MEDIA", "网络连接成功,耗时："
										+ (endTime - startTime));

						// 若请求成功，调用回调的onResponse函数
						InputStream is = conn.getInputStream();
						if (is == null) {
							Logger.logMessageWithContext(context,
									"请求失败：网络输入流为null");
							callback.onError(new IOException(
									"occurent error in reading data from network inputstream"));
							return;
						}
						if (callback != null) {
							// The stream stays usable only until this call returns, since finally
							// disconnects the connection.
							callback.onResponse(is);
						}
					} else {
						// Any code other than 200, including other 2xx codes, is reported as a
						// NetworkErrorException carrying the code.
						if (callback != null) {
							callback.onError(new NetworkErrorException(
									"response code : " + respCode));
						}
						Logger.logMessageWithContext(context,
								"请求失败：返回码不为200！");
						Logger.logMessage("RICH_MEDIA",
								"请求错误，返回码：" + respCode);
					}
				} 
				catch(Exception e)
				{
					e.printStackTrace();
					
					Logger.logMessageWithContext(
							context, "请求失败：网络连接错误：" + e.getMessage());
					Logger.logMessage(
							"RICH_MEDIA", "网络连接错误：" + e.getMessage());
					// Exceptions thrown out of onResponse also land here, so one request can reach
					// both onResponse and onError.
					if (callback != null) {
						callback.onError(e);
					}
				}
				finally
				{
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}
}
