/*
 * Fetches one byte range of a resource with an HTTP Range request and writes it into the shared
 * temp file at its own offset. The threads of one resource use the listener as their lock. Each
 * waits on it until the file has grown to its start, so the ranges land in order and the file
 * reaches contentLength only when all are in. Every outcome, success or failure, is reported to
 * the listener under that lock and followed by notifyAll, which wakes the threads waiting for
 * their turn.
 */
package com.bridefen.banneradlibrary.download;

import com.bridefen.banneradlibrary.listener.DownloadListener;
import com.bridefen.banneradlibrary.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程 用Range请求下载资源文件中的一段，写入共享临时文件中该段所在的位置
 */
public class DownloadThread extends Thread
{
	// 等待前面各段写入的最长时间
	private static final long WAIT_TIMEOUT = 30000;

	// 资源文件在脚本中的地址，DownloadTask的各个Map以它为键
	private String uri;
	private int contentLength;
	private File tempFile;
	private int lengthOfEachThread;
	private int index;
	private DownloadListener listener;
	private boolean isLastThread;

	DownloadThread(String uri, int contentLength, File tempFile, int lengthOfEachThread, int index,
			DownloadListener listener, boolean isLastThread)
	{
		this.uri = uri;
		this.contentLength = contentLength;
		this.tempFile = tempFile;
		this.lengthOfEachThread = lengthOfEachThread;
		this.index = index;
		this.listener = listener;
		this.isLastThread = isLastThread;
	}

	@Override
	public void run()
	{
		// The cast to long keeps index * length from overflowing an int. The last thread ends at
		// contentLength - 1 and takes whatever the ranges before it leave: with 10000 bytes in
		// 3413-byte ranges, index 2 covers 6826 to 9999.
		long start = (long) index * lengthOfEachThread;
		long end = isLastThread ? contentLength - 1 : start + lengthOfEachThread - 1;
		try
		{
			// Escaped slashes in the script's form of the URL are undone here for fetching only,
			// while uri stays escaped as the key passed to the listener.
			HttpURLConnection conn = (HttpURLConnection) new URL(AppUtils.unescapeJava(uri)).openConnection();
			conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
			byte[] data;
			try
			{
				data = AppUtils.readStreamBytes(conn.getInputStream());
			}
			finally
			{
				conn.disconnect();
			}
			// A server that ignores Range answers with the whole body. This check turns that, or a
			// short read, into an error and keeps wrong bytes out of the file.
			if (data.length != end - start + 1)
			{
				throw new IOException("bytes " + start + "-" + end + " of " + uri + ": got " + data.length);
			}
			// 各段按顺序写入，临时文件的长度只有在全部写完时才等于contentLength，DownloadTask以此判断下载完毕
			synchronized (listener)
			{
				long deadline = System.currentTimeMillis() + WAIT_TIMEOUT;
				while (tempFile.length() < start)
				{
					long left = deadline - System.currentTimeMillis();
					if (left <= 0)
					{
						throw new IOException("the bytes before " + start + " of " + uri + " never arrived");
					}
					// wait releases the lock, so the thread holding the earlier range can enter
					// and write. A wakeup returns to the loop, which checks the length again.
					listener.wait(left);
				}
				RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
				try
				{
					raf.seek(start);
					raf.write(data);
				}
				finally
				{
					raf.close();
				}
				listener.onDownloaded(uri, tempFile);
				listener.notifyAll();
			}
		}
		catch (Exception e)
		{
			synchronized (listener)
			{
				// Threads waiting for their turn are woken here too. The later ranges of a
				// resource whose earlier range failed keep waiting until their own timeout.
				listener.onDownloadFailed(uri, tempFile, e);
				listener.notifyAll();
			}
		}
	}
}
