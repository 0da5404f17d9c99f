package com.bridefen.banneradlibrary.listener;

import android.content.Context;

import com.bridefen.banneradlibrary.domain.Bid;
import com.bridefen.banneradlibrary.domain.CoreRequestParams;

/**
 * 从服务器请求或从数据库读取返回bid的监听类
 */
public interface AdRequestListener
{
	/**
	 * 从服务器请求成功
	 * @param context
	 * @param params
	 * @param bid
	 */
	public void onOnLineRequestSuccess(Context context,CoreRequestParams params,Bid bid);
	

	/**
	 * 从服务器或者数据库读取失败
	 * @param isOnline
	 * @param e
	 */
	public void onRequestException(boolean isOnline,Exception e);
}
