/*
 * Lets the holder of a DownloadTask hear when all its resources are in place or when any one
 * fails.
 */
package com.bridefen.banneradlibrary.listener;

import com.bridefen.banneradlibrary.download.DownloadTask;

/**
 * 当一个下载任务进行完毕后的回调函数
 */
public interface DownloadCallback
{
	void onAllDownloaded(DownloadTask task);
	void onDownloadError(DownloadTask task,Exception exception);
}
