/*
 * Downloads every resource keyed in the shared status map, fetching each with several
 * DownloadThread workers into a ".temp" file under dir. Workers report back through onDownloaded
 * and onDownloadFailed. When a temp file reaches the length recorded for it, it is renamed to its
 * final name and its status becomes 3. Once every status is 3, the callback hears onAllDownloaded.
 * A failure records the length as -1, so a later completion report for that resource only deletes
 * the file.
 */
package com.bridefen.banneradlibrary.download;

import com.bridefen.banneradlibrary.listener.DownloadCallback;
import com.bridefen.banneradlibrary.listener.DownloadListener;
import com.bridefen.banneradlibrary.util.AppUtils;
import com.bridefen.banneradlibrary.util.FileNameUtil;
import com.bridefen.banneradlibrary.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载类文件 实现多个资源文件的下载功能 根据资源文件大小 决定开启多个线程 此类不保证线程安全，不能用下载同一个任务时不可以在不同线程调用此类的方法
 */
public class DownloadTask implements DownloadListener
{
	// 待下载资源在网络中的地址
	private String url;
	// 本地文件所在父目录
	private File dir;
	// 每个待下载资源文件的大小
	private Map<String, Integer> lengthMap;
	// 待下载的所有网络资源的下载状态
	private Map<String, Integer> statusMap;
	// 下载回调
	private DownloadCallback callback;

	/**
	 * Reset by each startDownload call, so the total time logged at the end is measured from the
	 * last resource started.
	 */
	private long startTime;

	/**
	 * lengthMap starts empty; startDownload fills it as each resource's length becomes known.
	 */
	DownloadTask(String url, Map<String, Integer> statusMap, File dir)
	{
		this.url = url;
		this.statusMap = statusMap;
		this.dir = dir;
		lengthMap = new ConcurrentHashMap<String, Integer>();
	}

	public String getUrl()
	{
		return url;
	}

	Map<String, Integer> getStatusMap()
	{
		return statusMap;
	}

	void setCallback(DownloadCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Completion for a non-empty map is reported later from onDownloaded, not here.
	 */
	void startAll()
	{
		// 没有资源文件需要下载时，任务即已完成
		if (statusMap.isEmpty() && callback != null)
		{
			callback.onAllDownloaded(this);
		}
		for (String url : statusMap.keySet())
		{
			startDownload(url);
		}
	}

	/**
	 * The unescaped form is used only to open the connection. rawUri keys lengthMap, names the
	 * file and goes to each thread, so worker reports match the keys of statusMap.
	 */
	private void startDownload(String rawUri)
	{
		startTime = System.currentTimeMillis();
		String uri = null;
		try
		{
			uri = AppUtils.unescapeJava(rawUri);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			URL url = new URL(uri);
			URLConnection connection = url.openConnection();
			int contentLength = connection.getContentLength();

			// A zero or unknown length (-1) can't be split across threads, so the resource fails
			// and the callback hears of it below.
			if (contentLength <= 0)
			{
				Logger.logMessage("RICH_MEDIA","contentLength < 0, 文件读取失败！");
				throw new IOException("content length " + contentLength + " of " + rawUri);
			}
			// 根据文件大小 选择线程数
			int threadNum = chooseThreadCount(contentLength);
			// 初始化指定线程数
			DownloadThread[] threads = new DownloadThread[threadNum];
			// 保存资源文件大小信息
			lengthMap.put(rawUri, contentLength);
			// 每个线程负责下载的字节长度
			int lengthOfEachThread = contentLength / threads.length;
			// 本地资源文件的名字
			String filename = FileNameUtil.toFileName(rawUri);
			// 本地资源文件临时文件
			File file = new File(dir, filename + ".temp");
			// 循环启动线程
			boolean isLastThread = false;
			for (int i = 0; i < threads.length; i++)
			{
				if (i == threads.length - 1)
				{
					isLastThread = true;
				}
				threads[i] = new DownloadThread(rawUri, contentLength, file,
						lengthOfEachThread, i, this, isLastThread);
				threads[i].setName("Thread:" + i);
				threads[i].start();
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();

			if (callback != null)
			{
				callback.onDownloadError(this, e);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();

			if (callback != null)
			{
				callback.onDownloadError(this, e);
			}
		}
	}

	/**
	 * Picks 1 to 4 threads by size. 5,000 bytes gives 1, 10,240 (exactly 10K) gives 2, 102,400
	 * gives 3, and 1,048,576 or more gives 4. The caller has already rejected lengths of zero or
	 * less.
	 */
	private int chooseThreadCount(int contentLength)
	{
		// 根据文件大小为下载分配线程(10K以下，1线程; 10K~100K, 2线程; 100K~1M, 3线程; 1M以上, 4线程)
		if (contentLength > 0 && contentLength < 1024 * 10)// 10KB
		{
			return 1;
		}
		else if (contentLength < 1024 * 100)// 100KB
		{
			return 2;
		}
		else if (contentLength < 1024 * 1024)// 1MB
		{
			return 3;
		}
		else
		{
			return 4;
		}
	}

	/**
	 * Two tasks count as equal when their url strings are equal, whatever their maps hold.
	 */
	@Override
	public int hashCode()
	{
		return url.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof DownloadTask)
		{
			DownloadTask task = (DownloadTask) obj;
			return this.url.equals(task.getUrl());
		}
		else
		{
			return super.equals(obj);
		}
	}

	// 具体下载线程下载完毕
	@Override
	public void onDownloaded(String uri, File file)
	{
		// A length of -1 is written only by onDownloadFailed.
		int contentLength = lengthMap.get(uri);
		if (contentLength == -1)
		{
			// contentLength=-1 的状态为该资源下载异常，直接删除该文件既可
			file.delete();
			return;
		}
		// 所有线程下载完毕
		if (contentLength == file.length() && statusMap.get(uri) != 3)
		{
			// 文件名跟线程数量无关, 下载文件夹中的同一个资源(即使线程数有差异)始终为一个
			String filename = FileNameUtil.toFileName(uri);
			// 将下载完毕的临时文件改名为正式资源文件
			file.renameTo(new File(dir, filename));
			// 修改状态文件中该资源的状态
			statusMap.put(uri, 3);
			Logger.logMessage(
					"RICH_MEDIA", uri + " 下载完毕");
		}
		// 仍有资源未下载完毕时不回调
		for (Integer status : statusMap.values())
		{
			if (status != 3)
			{
				return;
			}
		}
		if (callback != null)
		{
			long endTime = System.currentTimeMillis();
			Logger.logMessage("RICH_MEDIA", "所有资源下载耗时：" + (endTime - startTime));
			callback.onAllDownloaded(this);
		}
	}

	/**
	 * Marks the resource failed so later completion reports only delete its file. Each failure
	 * reaches the callback separately.
	 */
	@Override
	public void onDownloadFailed(String uri, File tempFile, Exception e)
	{
		lengthMap.put(uri, -1);
		tempFile.delete();
		if (callback != null)
		{
			callback.onDownloadError(this, e);
		}
	}

}
