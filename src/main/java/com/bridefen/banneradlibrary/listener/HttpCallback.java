package com.bridefen.banneradlibrary.listener;

import java.io.InputStream;

/**
 * Http请求监听器
 */
public interface HttpCallback {
	/**
	 *	请求成功后
	 *    得到服务端返回的流
	 */
	void onResponse(InputStream stream);
	
	/**
	 * 请求失败后
	 */
	void onError(Exception e);
}
