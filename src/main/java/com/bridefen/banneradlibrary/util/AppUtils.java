/*
 * Holds static helpers used across the ad library: screen and network queries, device identifiers,
 * stream and file helpers, thread dispatch, a Java-escape decoder, expired-ad cleanup, and the
 * RichMediaSp preferences. Those preferences are the state the library shares: the init flag, ad
 * host, card width and debug flag all sit in that one file, written by init and read by
 * AdManager's entry points. clearExpiredAds keeps the folders on disk and the banner rows in step
 * by deleting both under the same ad id.
 */
package com.bridefen.banneradlibrary.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.bridefen.banneradlibrary.db.AdvertiseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

public class AppUtils {

    /**
     * 功能：获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Returns 0 when the window service is unavailable, so callers must treat 0 as an unknown
        // width.
        if (windowManager != null)
            return windowManager.getDefaultDisplay().getWidth();
        else {
            return 0;
        }
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Same lookup as getScreenWidth, returning the height, with 0 when no window service is
        // available.
        if (windowManager != null)
            return windowManager.getDefaultDisplay().getHeight();
        else {
            return 0;
        }
    }

    /**
     * Any network in the CONNECTED state counts, whether Wi-Fi or mobile; a null or empty list
     * gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
        if (networkInfos != null && networkInfos.length > 0) {
            for (NetworkInfo info : networkInfos) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike isNetworkConnected, only the active network is checked, and it must be both connected
     * and of Wi-Fi type.
     */
    private static boolean isWifiConnected(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            Logger.logMessage("RICH_MEDIA", "Network is Unavailabel");
            return false;
        }
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected()
                && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * doubleGeo[0]:latitude: 纬度: <br>
     * doubleGeo[1]:longitude: 经度: <br>
     */
    public static double[] getLocation(Context context) {
        double[] doubleGeo = new double[2];
        doubleGeo[0] = 0;
        doubleGeo[1] = 0;
        return doubleGeo;
    }

    /**
     * Never returns null: a null context or an unreadable address gives an empty string; otherwise
     * colons are removed and letters uppercased, so aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF.
     */
    public static String getWifiMacAddress(Context context) {
        if (context == null) {
            return "";
        }

        String wifiMacAddress = null;
        if (isWifiConnected(context)) {
            wifiMacAddress = readWifiMacAddress(context);
        }

        if (wifiMacAddress != null && wifiMacAddress.length() > 0) {
            wifiMacAddress = wifiMacAddress.replace(":", "").toUpperCase();
        } else if (wifiMacAddress == null) {
            wifiMacAddress = "";
        }
        return wifiMacAddress;
    }

    @SuppressLint("HardwareIds")
    private static String readWifiMacAddress(Context ctx) {
        String wifiMacAddress = null;
        try {
            WifiManager manager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                WifiInfo info = manager.getConnectionInfo();
                // With Wi-Fi switched off this returns null even though the connection info was
                // fetched.
                if (!manager.isWifiEnabled()) {
                    return null;
                }

                wifiMacAddress = info.getMacAddress();

                if (wifiMacAddress == null) {
                    return null;
                }

                wifiMacAddress = wifiMacAddress.replace(":", "").toUpperCase();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return wifiMacAddress;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context ctx) {
        String deviceId = null;
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            if (manager != null) {
                deviceId = manager.getDeviceId();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // A null, empty or failed lookup is replaced by a fixed fifteen-zero string, so callers
        // never get null or empty.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "000000000000000";
        }

        return deviceId;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static  String getSubscriberId(Context context) {
        // Starts from the same fixed fallback, so a missing telephony service returns it right
        // away.
        String imsi = "000000000000000";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return imsi;
        }

        try {
            imsi = manager.getSubscriberId();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (TextUtils.isEmpty(imsi)) {
            imsi  ="000000000000000";
        }
        return imsi;
    }

    /**
     * 功能：获取当前应用程序名称
     **/
    public static String getAppName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            // Returns the label the package manager reports for the calling app's own package.
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * 功能：将指定流中的全部数据读出的指定的byte数组
     **/
    public static byte[] readStreamBytes(InputStream input) throws IOException {
        int length = 0;
        byte[] bytes = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 1 KB chunks until read returns -1; the stream is not closed here, so the
        // caller still owns it.
        while ((length = input.read(bytes)) != -1) {
            out.write(bytes, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * Bound to the main looper when the class loads, so tasks posted through it run on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 功能：在主线程上运行任务
     **/
    public static void runOnMainThread(Runnable task) {
        // Always posts, so the task runs later even when the caller is already on the main thread.
        mainHandler.post(task);
    }

    /**
     * 功能：开启子线程
     **/
    public static void runInBackground(Runnable task) {
        // Each call starts its own unpooled thread, so tasks run with no order between them.
        new Thread(task).start();
    }

    /**
     * 功能：回归删除指定目录下的所有文件
     **/
    public static void deleteRecursive(File file, boolean delFile) {
        if (!file.exists()) {
            return;
        }
        // On a plain file listFiles returns null, so the file is left in place; only directories
        // are emptied.
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File child : files) {
            if (child.isFile()) {
                child.delete();
            } else {
                // Subdirectories are always removed with their contents; delFile only decides
                // whether the top directory goes too.
                deleteRecursive(child, true);
            }
        }
        if (delFile) {
            file.delete();
        }
    }

    public static void writeStringToFile(String content, File dst) throws IOException {
        FileOutputStream fos = new FileOutputStream(dst);
        try {
            // Overwrites dst using the platform default charset; the stream is closed even when
            // the write throws.
            fos.write(content.getBytes());
        } finally {
            fos.close();
        }
    }

    public static String unescapeJava(String str) throws Exception {

        // A null input returns null; an IOException from the writer is rethrown wrapped in a plain
        // Exception.
        if (str == null) {
            return null;
        }
        try {
            StringWriter writer = new StringWriter(str.length());
            unescapeJavaTo(writer, str);
            return writer.toString();
        } catch (IOException ioe) {
            throw new Exception(ioe);
        }
    }

    private static void unescapeJavaTo(Writer out, String str) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        }
        if (str == null) {
            return;
        }
        int sz = str.length();
        StringBuilder unicode = new StringBuilder(4);
        boolean hadSlash = false;
        boolean inUnicode = false;
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);
            if (inUnicode) {
                unicode.append(ch);
                if (unicode.length() == 4) {
                    int value = Integer.parseInt(unicode.toString(), 16);
                    out.write((char) value);
                    unicode.setLength(0);
                    inUnicode = false;
                    hadSlash = false;
                }
                continue;
            }

            if(hadSlash) {
                hadSlash = false;
                switch (ch) {
                    case '\\':
                        out.write('\\');
                        break;
                    case '\'':
                        out.write('\'');
                        break;
                    case '\"':
                        out.write('"');
                        break;
                    case 'r':
                        out.write('\r');
                        break;
                    case 'f':
                        out.write('\f');
                        break;
                    case 't':
                        out.write('\t');
                        break;
                    case 'n':
                        out.write('\n');
                        break;
                    case 'b':
                        out.write('\b');
                        break;
                    case 'u': {
                        inUnicode = true;
                        break;
                    }
                    // An unknown escape drops the backslash and keeps the character, so \q gives
                    // q.
                    default: {
                        out.write(ch);
                        break;
                    }
                }
                continue;
            } else if(ch == '\\') {
                hadSlash = true;
                continue;
            }
            out.write(ch);
        }
        // A lone backslash at the end is written back unchanged.
        if (hadSlash) {
            out.write('\\');
        }
    }

    /**
     * Removes the entries directly under SampleSdk/<package> in the app's private files folder
     * whose age exceeds overdueTime milliseconds, then their "banner" rows. The ad id is the name
     * up to the first "-", so "123-abc" gives "123". Each removal runs on its own thread, so this
     * returns before the removals finish.
     */
    public static void clearExpiredAds(final Context context, final long overdueTime) {
        // The time is read once, so every entry is compared against the same moment.
        long time = System.currentTimeMillis();
        String packageName = context.getPackageName();
        String filesPath = context.getFilesDir().getAbsolutePath() + "/SampleSdk/" + packageName;
        File file = new File(filesPath);
        final File[] files = file.listFiles();
        // A missing folder makes listFiles return null, which ends the call with nothing removed.
        if (files == null || files.length <= 0) {
            return;
        }
        for (final File adDir : files) {
            long age = time - adDir.lastModified();
            // The check is strict, so with overdueTime 86400000 an entry exactly one day old is
            // kept.
            if (age > overdueTime) {
                // A name with no "-" yields the whole name as the ad id.
                final String adId = adDir.getName().split("-")[0];
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        deleteRecursive(adDir, true);
                        // Single quotes are doubled, so an id of a'b is matched as 'a''b'.
                        String whereClause = "ad_id = '" + adId.replace("'", "''") + "'";
                        AdvertiseDatabase.delete(context, "banner", whereClause);
                    }
                });
            }
        }
    }

    public static void saveCardWidth(Context context, int cardWidth) {
        SharedPreferences sp = context.getSharedPreferences("RichMediaSp", Context.MODE_PRIVATE);
        int width = sp.getInt("cardWidth", 0);
        // Writes only while the stored width is 0 or less, so the first positive width sticks and
        // later calls are ignored.
        if (width <= 0) {
            sp.edit().putInt("cardWidth", cardWidth).apply();
            Logger.logMessage("RICH_MEDIA", "存储卡片宽度：" + cardWidth);
            Logger.logMessageWithContext(context, "存储卡片宽度：" + cardWidth);
        }
    }

    public static int getCardWidth(Context context) {
        SharedPreferences sp = context.getSharedPreferences("RichMediaSp", Context.MODE_PRIVATE);
        // Defaults to 0, which downloadAd takes to mean no width has been saved.
        return sp.getInt("cardWidth", 0);
    }

    public static void saveAdHost(Context context, String host) {
        SharedPreferences sp = context.getSharedPreferences("RichMediaSp", Context.MODE_PRIVATE);
        // apply writes to disk later, but the new value can be read right away, which lets init
        // store the host before setting the flag.
        sp.edit().putString("adHost", host).apply();
    }

    public static String getAdHost(Context context) {
        SharedPreferences sp = context.getSharedPreferences("RichMediaSp", Context.MODE_PRIVATE);
        // Falls back to a built-in host when init never saved one.
        return sp.getString("adHost", "http://ads.example:5000/ads");
    }

    public static void setInitSuccess(Context context, boolean isSuccess) {
        SharedPreferences sp = context.getSharedPreferences("RichMediaSp", Context.MODE_PRIVATE);
        sp.edit().putBoolean("is_init_success", isSuccess).apply();
    }

    public static boolean isInitSuccess(Context context) {
        SharedPreferences sp = context.getSharedPreferences("RichMediaSp", Context.MODE_PRIVATE);
        // Reads false until init has succeeded, which gates every AdManager entry point.
        return sp.getBoolean("is_init_success", false);
    }

    public static void setDebugMode(Context context, boolean isDebug) {
        // Stored under is_debug in the same preferences; init resets it to false on every call.
        SharedPreferences sp = context.getSharedPreferences("RichMediaSp", Context.MODE_PRIVATE);
        sp.edit().putBoolean("is_debug", isDebug).apply();
    }
}
