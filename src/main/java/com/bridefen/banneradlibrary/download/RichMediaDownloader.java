/*
 * Handles a successful ad bid by caching its rich-media creative on disk and recording it in
 * AdvertiseDatabase under the requesting message id. If the creative is already stored for some
 * message, its files and size are reused for the new message id. Otherwise the bid's HTML is
 * wrapped and its script URL fetched; image and video URLs found in the script are downloaded
 * through a DownloadTask, and the script and HTML are rewritten to point at local files. A shared
 * set of in-progress tasks stops concurrent requests for one creative from downloading it twice,
 * and each path that registers a task removes it again.
 */
package com.bridefen.banneradlibrary.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.bridefen.banneradlibrary.db.AdvertiseDatabase;
import com.bridefen.banneradlibrary.http.HttpUtil;
import com.bridefen.banneradlibrary.listener.AdRequestListener;
import com.bridefen.banneradlibrary.listener.DownloadCallback;
import com.bridefen.banneradlibrary.listener.HttpCallback;
import com.bridefen.banneradlibrary.domain.Bid;
import com.bridefen.banneradlibrary.domain.CoreRequestParams;
import com.bridefen.banneradlibrary.domain.RichMediaBean;
import com.bridefen.banneradlibrary.util.AppUtils;
import com.bridefen.banneradlibrary.util.FileNameUtil;
import com.bridefen.banneradlibrary.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RichMediaDownloader implements AdRequestListener {
  /**
   * volatile for the double-checked locking in getInstance, which creates the single downloader on
   * first use.
   */
  private static volatile RichMediaDownloader instance;
  /**
   * Shared by all downloads, so when downloads overlap, the logged total time is measured from the
   * most recent start.
   */
  private long startTime;
  private long endTime;

  private RichMediaDownloader() {
  }

  public static RichMediaDownloader getInstance() {
    if (instance == null) {
      synchronized (RichMediaDownloader.class) {
        if (instance == null) {
          instance = new RichMediaDownloader();
        }
      }
    }

    return instance;
  }

  // 正在下载的广告，对于广告创意id下载过程中请求同一id广告时，可以在onOnLineRequestSuccess中作判断去重处理
  private Set<DownloadTask> downloadTasks = new CopyOnWriteArraySet<>();

  // 从目录名中提取广告id
  private String getCreativeIdFromName(String name) {
    // Takes the text before the first '-'; a directory named 123-banner_320x50 gives 123, and a
    // creative id that itself contains '-' is cut at that dash.
    return name.split("-")[0];
  }

  // 判断广告是否正在下载
  private boolean isDownloading(String url) {
    boolean isDownloading = false;
    // Linear scan comparing each task's getUrl() with the argument; the only caller passes a
    // creative id here.
    for (DownloadTask task : downloadTasks) {
      String taskUrl = task.getUrl();
      if (taskUrl.equals(url)) {
        isDownloading = true;
        break;
      }
    }
    return isDownloading;
  }

  // 最终会在广告控件加载html的包一层，用来去掉margin
  private String wrapHtml(String originHTML) {
    // Zero padding, border and margin on body let the creative fill the ad view edge to edge; the
    // snippet itself is inserted unchanged.
    String alterHTML = "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\"><style> body { padding:0; border:0; margin:0;}</style></head><body>";
    alterHTML += originHTML;
    alterHTML += "</body></html>";
    return alterHTML;
  }

  // 构建广告html文件完整路径
  private String buildHtmlPath(File dirPath, String id, String creativeType, int width, int height) {
    // Example: rootDir .../123-banner_320x50 with id 123, type banner and size 320 by 50 gives
    // .../123-banner_320x50/123-banner_320x50.html.
    return dirPath.getAbsolutePath() + "/" + id + "-" + creativeType + "_" + width +
        "x" + height + ".html";
  }

  // 从html的script标签中提取js地址
  private String extractScriptSrc(String html) {
    // Line breaks are removed first because '.' in the pattern below does not match newlines, so a
    // script tag spanning several lines would otherwise not be found.
    String singleLine = html.replaceAll("\n", "").replaceAll("\r", "");
    // The pattern is greedy, so the match runs from the first <script to the last </script>; the
    // src taken below is the first src="..." inside that whole span.
    Pattern pattern = Pattern.compile("<script.*</script>");
    Matcher matcher = pattern.matcher(singleLine);
    if (!matcher.find()) {
      return null;
    }
    String scriptTag = matcher.group();
    if (scriptTag == null) {
      return null;
    }
    scriptTag = scriptTag.replaceAll("\n", "").replaceAll("\r", "");
    pattern = Pattern.compile("\\bsrc=\"[^\"]*\"");
    matcher = pattern.matcher(scriptTag);
    if (!matcher.find()) {
      return null;
    }
    String url = scriptTag.substring(matcher.start(), matcher.end());
    url = url.substring(5, url.length() - 1);
    return url;
  }

  // 从js脚本中提取网络资源文件地址
  private Map<String, Integer> extractResourceUrls(String strJs) {
    Map<String, Integer> urlMap = new HashMap<>();
    // Matches an http or https URL up to the last png, mp4, jpg or jpeg before a space or quote;
    // the extension match is case-sensitive, so other file types stay remote.
    String regex = "https?:[^\\s\"']*(png|mp4|jpg|jpeg)";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(strJs);
    while (matcher.find()) {
      String url = matcher.group(0);
      Logger.logMessage("RICH_MEDIA", "解析出资源地址：" + url);
      // Each URL starts with status 0, and repeats of one URL collapse into a single map entry.
      urlMap.put(url, 0);
    }
    return urlMap;
  }

  // 替换掉js中的资源地址为本地文件地址
  private String replaceResourceUrls(String strJs, Set<String> urls) {
    String finalJS = strJs;
    for (String url : urls) {
      // String.replace swaps every literal occurrence rather than treating the URL as a regex;
      // each URL becomes the name FileNameUtil.toLocalFileName returns for it.
      finalJS = finalJS.replace(url, FileNameUtil.toLocalFileName(url));
    }
    return finalJS;
  }

  // 将html中js资源地址改为本地文件地址
  private String localizeHtml(File jsFile, String rawHTML) {
    String finalHTML = null;
    String src = extractScriptSrc(rawHTML);
    if (src != null) {
      // Replaces the script URL with the bare JS file name, a relative reference that resolves to
      // the file beside the HTML; returns null when no src is found.
      finalHTML = rawHTML.replace(src, jsFile.getName());
    }
    return finalHTML;
  }

  @Override
  public void onOnLineRequestSuccess(
      final Context context,
      final CoreRequestParams params,
      Bid bid) {
    Logger.logMessage("RICH_MEDIA", "AdDownloadManager接收到Bid对象！");
    Logger.logMessageWithContext(context, "AdDownloadManager接收到Bid对象！");
    // 正在下载的广告中已经有这个广告的下载任务，就不重复下载其资源文件
    if (isDownloading(bid.getCreativeId())) {
      Logger.logMessage("RICH_MEDIA", "id为" + bid.getCreativeId() + "的广告正在下载，不重复下载资源");
      Logger.logMessageWithContext(context, "id为" + bid.getCreativeId() + "的广告正在下载，不重复下载资源");
      return;
    }

    //广告缓存过，直接跳过下载过程
    RichMediaBean bannerBean = AdvertiseDatabase.queryBannerByAdId(context, bid.getCreativeId());
    if (bannerBean != null) {
      Logger.logMessage("RICH_MEDIA", "这个广告已经缓存过了，不用重复下载！");
      Logger.logMessageWithContext(context, "这个广告已经缓存过了，不用重复下载！");
      // Looked up to choose between insert and update, because sms_id is the banner primary key
      // and an insert for an existing message would be rejected.
      RichMediaBean cacheBean = AdvertiseDatabase.queryBannerByMsgId(context, params.getMsgId());
      String msgId = params.getMsgId();
      String tagId = params.getTagId();
      String msgNum = params.getMsgNum();
      String adId = bid.getCreativeId();
      String orgName = params.getOrgFullName();
      String tags = params.getTags();

      ContentValues contentValues = new ContentValues();
      contentValues.put("sms_id", msgId);
      contentValues.put("tagid", tagId);
      contentValues.put("sms_num", msgNum);
      contentValues.put("ad_id", adId);
      contentValues.put("org_fullname", orgName);
      contentValues.put("tags", tags);
      // File path, size and timestamp come from the cached row, while the message columns come
      // from the new request, so both messages point at the same HTML file.
      contentValues.put("last_modify", bannerBean.getLastModify());
      contentValues.put("html_path", bannerBean.getHtmlPath());
      contentValues.put("width", bannerBean.getWidth());
      contentValues.put("height", bannerBean.getHeight());
      if (cacheBean == null) {
        long rowId = AdvertiseDatabase.insert(context, "banner", contentValues);
        if (rowId > 0) {
          Logger.logMessageWithContext(context, "SMS_ID:" + params.getMsgId() + "======广告ID:" + bid.getCreativeId() +
              "存储数据库成功！");
          Logger.logMessage("RICH_MEDIA", "SMS_ID:" + params.getMsgId() + "======广告ID:" + bid.getCreativeId() +
              "存储数据库成功！");
        }
      } else {
        // The message id is quoted with sqlEscapeString because update takes no bind arguments.
        String whereClause = "sms_id = " + DatabaseUtils.sqlEscapeString(params.getMsgId());
        int count = AdvertiseDatabase.update(context, "banner", contentValues, whereClause);
        if (count > 0) {
          Logger.logMessageWithContext(context, "SMS_ID:" + params.getMsgId() + "======广告ID:" + bid.getCreativeId() +
              "存储数据库成功！");
          Logger.logMessage("RICH_MEDIA", "SMS_ID:" + params.getMsgId() + "======广告ID:" + bid.getCreativeId() +
              "存储数据库成功！");
        }
      }
      return;
    }
    startTime = System.currentTimeMillis();

    // The cache root is the app's private files directory plus SampleSdk and the package name;
    // each creative gets a directory named creativeId-type_widthxheight.
    String cachePath = context.getFilesDir().getAbsolutePath() + "/SampleSdk/" + context.getPackageName();
    final File rootDir = new File(cachePath + "/" + bid.getCreativeId() + "-" + bid.getCreativeType() + "_" + bid.getWidth() + "x" + bid.getHeight());
    // 在清空目录之前登记下载任务，脚本返回前又来的同一广告请求不会再清空、下载这个目录
    final DownloadTask task = new DownloadTask(bid.getCreativeId(), new HashMap<String, Integer>(), rootDir);
    // add returns false when an equal task is already in the set, so a concurrent second request
    // for this creative stops here.
    if (!downloadTasks.add(task)) {
      return;
    }
    if (!rootDir.exists()) {
      if (!rootDir.mkdirs()) {
        // If the directory cannot be created, the task is deregistered so a later request can try
        // again.
        downloadTasks.remove(task);
        return;
      }
    } else {
      // An existing directory holds files from an earlier attempt for the same creative and size;
      // it is passed to AppUtils.deleteRecursive before new files are written.
      AppUtils.deleteRecursive(rootDir, false);
    }
    final String bannerId = getCreativeIdFromName(rootDir.getName());
    final String htmlPath = buildHtmlPath(rootDir, bannerId, bid.getCreativeType(), bid.getWidth(), bid.getHeight());
    final String html = wrapHtml(bid.getHtmlSnippet());
    String url = extractScriptSrc(html);
    // Without a script URL there is nothing to download, so the task is released and nothing is
    // stored.
    if (url == null) {
      Logger.logMessage("RICH_MEDIA", "解析Js的url出错，终止缓存过程！");
      Logger.logMessageWithContext(context, "解析Js的url出错，终止缓存过程！");
      downloadTasks.remove(task);
      return;
    }

    HttpUtil.request(context, url, HttpUtil.HttpMethod.GET, null, 5000, new HttpCallback() {
      @Override
      public void onResponse(InputStream in) {

        String strJs = null;
        try {
          // The whole script body is read into memory and decoded as UTF-8; a read failure leaves
          // strJs null.
          byte[] responseBytes = AppUtils.readStreamBytes(in);
          strJs = new String(responseBytes, "UTF-8");
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (strJs == null) {
          Logger.logMessage("RICH_MEDIA", "读取Js的InputStream出错，终止缓存过程！");
          Logger.logMessageWithContext(context, "读取Js的InputStream出错，终止缓存过程！");
          downloadTasks.remove(task);
          return;
        }
        Map<String, Integer> urlMap = extractResourceUrls(strJs);
        Logger.logMessage("RICH_MEDIA", "解析资源url完成：" + urlMap.size());
        // The task's status map is filled with every found URL at status 0, and the callback is
        // set before startAll so it is in place when the task reports back.
        task.getStatusMap().putAll(urlMap);
        final String js = strJs;
        task.setCallback(new DownloadCallback() {
          @Override
          public void onAllDownloaded(DownloadTask task) {
            Logger.logMessage("RICH_MEDIA", "id为" + task.getUrl() + "的广告所有资源文件下载成功");
            Logger.logMessageWithContext(context, "id为" + task.getUrl() + "的广告所有资源文件下载成功");
            // The status map keys are exactly the URLs found in the script, so every matched
            // resource reference is rewritten to its local name.
            String finalJS = replaceResourceUrls(js, task.getStatusMap().keySet());
            Logger.logMessage("RICH_MEDIA", "替换掉url的js:" + finalJS);
            // The JS file sits beside the HTML with the same base name, for example
            // 123-banner_320x50.js.
            String jsPath = htmlPath.replace(".html", ".js");
            File jsFile = new File(jsPath);
            try {
              AppUtils.writeStringToFile(finalJS, jsFile);
              Logger.logMessage("RICH_MEDIA", "保存js文件成功：" + jsFile.getName());

              // html is the same wrapped string that produced url earlier, so the src is found
              // again and finalHTML is not null here.
              String finalHTML = localizeHtml(jsFile, html);
              Logger.logMessage("RICH_MEDIA", "要保存在本地的Html:" + finalHTML);
              File htmlFile = new File(htmlPath);
              AppUtils.writeStringToFile(finalHTML, htmlFile);

              ContentValues contentValues = new ContentValues();
              contentValues.put("sms_id", params.getMsgId());
              contentValues.put("tagid", params.getTagId());
              contentValues.put("sms_num", params.getMsgNum());
              contentValues.put("ad_id", bid.getCreativeId());
              contentValues.put("org_fullname", params.getOrgFullName());
              contentValues.put("tags", params.getTags());
              // last_modify, width and height are written as text, matching the TEXT columns and
              // the parsing in readBanner.
              contentValues.put("last_modify", System.currentTimeMillis() + "");
              contentValues.put("html_path", htmlFile.getAbsolutePath());
              contentValues.put("width", bid.getWidth() + "");
              contentValues.put("height", bid.getHeight() + "");

              // Insert or update is chosen only now, after the files are written, because another
              // request for the same message may have stored a row in the meantime.
              boolean exists = AdvertiseDatabase.queryBannerByMsgId(context, params.getMsgId()) != null;
              if (exists) {
                String whereClause = "sms_id= " + DatabaseUtils.sqlEscapeString(params.getMsgId());
                AdvertiseDatabase.update(context, "banner", contentValues, whereClause);
              } else {
                long rowId = AdvertiseDatabase.insert(context, "banner", contentValues);
                if (rowId > 0) {
                  Logger.logMessageWithContext(context, "SMS_ID:" + params.getMsgId() + "======广告ID:" + bid.getCreativeId() +
                      "存储数据库成功！");
                  Logger.logMessage("RICH_MEDIA", "SMS_ID:" + params.getMsgId() + "======广告ID:" + bid.getCreativeId() +
                      "存储数据库成功！");
                }
              }
              endTime = System.currentTimeMillis();
              Logger.logMessage("RICH_MEDIA", "广告下载总耗时：" + (endTime - startTime));
              Logger.logMessage("RICH_MEDIA", "id为" + bid.getCreativeId() + "的广告下载完成，本地html地址：" + htmlFile.getAbsolutePath());
            } catch (IOException e) {
              e.printStackTrace();
              Logger.logMessage("RICH_MEDIA", "保存文件出错，终止缓存过程！");
              Logger.logMessageWithContext(context, "保存文件出错，终止缓存过程！");
            }
            // Reached after both success and a file-write failure, so the creative always leaves
            // the in-progress set; after a write failure no row is stored.
            downloadTasks.remove(task);
          }

          @Override
          public void onDownloadError(DownloadTask task, Exception e) {
            Logger.logMessage("RICH_MEDIA", "以" + task.getUrl() + "为ID的广告下载出现异常！" + e.getMessage());
            downloadTasks.remove(task);
            // Partial downloads are deleted so a later request for this creative starts over.
            AppUtils.deleteRecursive(rootDir, true);
          }
        });
        task.startAll();
      }

      @Override
      public void onError(Exception e) {
        downloadTasks.remove(task);
        // The script request failed before any resource download started, so the task is released
        // and the directory is removed.
        AppUtils.deleteRecursive(rootDir, true);
        Logger.logMessage("RICH_MEDIA", "id为" + bid.getCreativeId() + "的广告资源的Http请求失败！");
      }
    });
  }

  @Override
  public void onRequestException(boolean isTimeOut, Exception exception) {
  }
}
