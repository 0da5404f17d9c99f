/*
 * Serves as the library's static entry point. init stores the ad host and an init-success flag in
 * the shared preferences; every other public method reads that flag first and does nothing, or
 * returns null, while it is false. downloadAd and resendDownloadRequest build BannerRequests sized
 * from the stored card width. getRichMediaView reads the newest saved banner for a message and
 * picks a view for it. deleteDownloadedAd passes the cleanup to AppUtils.clearExpiredAds.
 */
package com.bridefen.banneradlibrary.expose;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.bridefen.banneradlibrary.db.AdvertiseDatabase;
import com.bridefen.banneradlibrary.listener.AdRequestListener;
import com.bridefen.banneradlibrary.domain.Bid;
import com.bridefen.banneradlibrary.domain.CoreRequestParams;
import com.bridefen.banneradlibrary.domain.RichMediaBean;
import com.bridefen.banneradlibrary.download.RichMediaDownloader;
import com.bridefen.banneradlibrary.util.AppUtils;
import com.bridefen.banneradlibrary.util.Logger;
import com.bridefen.banneradlibrary.http.BannerRequest;
import com.bridefen.banneradlibrary.widget.RichMediaRulerView;
import com.bridefen.banneradlibrary.widget.RichMediaView;

import java.io.File;

public class AdManager {

    /**
     * Both flags are cleared first, so a failed init leaves the SDK marked as not initialised.
     * Success requires SampleSdk/<package> in the app's private files folder to exist or be
     * created. Only then is url saved as the ad host. Exceptions are printed, not thrown.
     */
    public static void init(Context context, String url) {
        try {
            AppUtils.setInitSuccess(context, false);
            AppUtils.setDebugMode(context, false);
            String packageName = context.getPackageName();
            String path = context.getFilesDir().getAbsolutePath() + "/SampleSdk/" + packageName;
            File file = new File(path);
            // An existing folder is enough for success, so a repeated init only refreshes the host
            // and the flag.
            if (file.exists()) {
                AppUtils.saveAdHost(context, url);
                AppUtils.setInitSuccess(context, true);
                Logger.logMessageWithContext(context, "RichMedia sdk init success！！");
                return;
            }
            boolean isSuccess = file.mkdirs();
            // If the folder cannot be created, the flag stays false as cleared above, and
            // getAdHost keeps its earlier or default host.
            if (!isSuccess) {
                return;
            }
            AppUtils.saveAdHost(context, url);
            AppUtils.setInitSuccess(context, true);
            Logger.logMessageWithContext(context, "RichMedia sdk init success！！");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 富媒体广告下载
     *
     * @param context       上下文
     * @param tagId         广告位id
     * @param orgFullName   开发者编码
     * @param tags 自定义参数
     */
    public static void downloadAd(final Context context, String tagId, String msgNum, String msgId, String orgFullName, String tags) {

        boolean initSuccess = AppUtils.isInitSuccess(context);
        if (!initSuccess) {
            Logger.logMessageWithContext(context, "RichMedia sdk has not been inited success, can not download richmeida!");
            return;
        }

        int cardWidth = AppUtils.getCardWidth(context);
        // A width of 0 means no width was ever saved, because getCardWidth defaults to 0.
        if (cardWidth > 0) {
            // Height is kept at 16:9 with integer division, so a width of 1000 gives 9000 / 16 =
            // 562.
            int cardHeight = cardWidth * 9 / 16;
            BannerRequest bannerRequest = new BannerRequest(tagId, cardWidth, cardHeight, msgNum, msgId, orgFullName, tags);
            bannerRequest.loadAd(context);
        } else {
            Logger.logMessageWithContext(context, "card width is not larger than 0, can not download richmedia!");
        }
    }

    /**
     * 跟据messageId，从本地获取富媒体广告view
     *
     * @param context   上下文
     * @param messageId smsId
     * @return View
     */
    public static View getRichMediaView(final Context context, String messageId) {
        boolean initSuccess = AppUtils.isInitSuccess(context);
        if (!initSuccess) {
            return null;
        }

        RichMediaBean localRichMediaBean = getLocalRichMediaBean(context, messageId);
        // A missing row or an empty HTML path still yields a view, so a caller gets null only
        // before init has succeeded.
        if (localRichMediaBean == null || TextUtils.isEmpty(localRichMediaBean.getHtmlPath())) {
            return new RichMediaRulerView(context);
        } else {
            return new RichMediaView(context, localRichMediaBean);
        }
    }

    /**
     * 删除已下载的广告，传入minMillSec为多少毫秒以前保存的资源
     *
     * @param context    上下文
     * @param minMillSec 毫秒
     */
    public static void deleteDownloadedAd(Context context, long minMillSec) {
        boolean initSuccess = AppUtils.isInitSuccess(context);
        if (!initSuccess) {
            return;
        }
        AppUtils.clearExpiredAds(context, minMillSec);
    }

    /**
     * 重新下载
     *
     * @param context 上下文
     */
    public static void resendDownloadRequest(final Context context) {
        boolean initSuccess = AppUtils.isInitSuccess(context);
        if (!initSuccess) {
            return;
        }

        // The database query and every request run on one new thread, so this returns before any
        // request is sent.
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (final CoreRequestParams params : AdvertiseDatabase.queryStoreList(context)) {
                    BannerRequest request = new BannerRequest(params.getTagId(), params.getWidth(),
                            params.getHeight(), params.getMsgNum(), params.getMsgId(),
                            params.getOrgFullName(), params.getTags());
                    // Both listeners get each result; the second deletes the stored row only on
                    // online success, so failed requests stay in banner_store for the next retry.
                    request.addListener(RichMediaDownloader.getInstance());
                    request.addListener(new AdRequestListener() {
                        @Override
                        public void onOnLineRequestSuccess(Context ctx, CoreRequestParams requestParams, Bid bid) {
                            // Uses the outer params, not requestParams, so the deleted row is the
                            // one this request was built from; quotes are doubled so a'b becomes
                            // 'a''b'.
                            String whereClause = "sms_id = '" + String.valueOf(params.getMsgId()).replace("'", "''") + "'";
                            AdvertiseDatabase.delete(context, "banner_store", whereClause);
                        }

                        public void onCacheRequestSuccess(String filePath) {

                        }

                        @Override
                        public void onRequestException(boolean isBannerExpired, Exception e) {

                        }
                    });
                    request.loadAd(context);
                }
            }
        });
    }

    public static RichMediaBean getLocalRichMediaBean(Context context, String messageId) {
        // Passes an ordering of last_modify descending, so the newest row for the message is the
        // one asked for.
        return AdvertiseDatabase.queryBanner(context, messageId, "last_modify DESC");
    }
}
