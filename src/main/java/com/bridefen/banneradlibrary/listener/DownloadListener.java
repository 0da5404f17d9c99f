package com.bridefen.banneradlibrary.listener;

import java.io.File;

/**
 * 下载监听器 用于监听 线程是否下载完成 
 */
public interface DownloadListener
{
	/**
	 * 当某一个资源文件下载完成回调函数
	 * @param uri 资源文件在网路中的地址,可唯一标识资源文件
	 * @param file 资源文件下载完毕之后在本地的位置
	 */
	public void onDownloaded(String uri, File file);
	
	/**
	* 当某一个文件下载失败时的回调函数
	* 当下载失败后，导致该文件下载失败，但不影响其他文件的下载
	* 下载失败的原因可能很多，如：找不到路径，链接超时。。
	* @param uri 资源文件在网络中的路径,可唯一标示资源文件
	* @param tempFile 资源文件的临时文件所在地址
	* @param e 失败时导致的异常信息
	* */
	public void onDownloadFailed(String uri, File tempFile, Exception e);
}
