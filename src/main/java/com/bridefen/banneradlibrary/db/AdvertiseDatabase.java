/*
 * Keeps two SQLite tables behind one lazily created helper. The banner table maps each message id
 * to a cached rich-media ad: ad id, local HTML path, size and timestamp. The banner_store table
 * holds saved ad request parameters keyed by message id. Every static method gets the single
 * helper through getInstance, calls the Android SQLite API, and catches and prints all exceptions,
 * so callers only ever see default results. Writes are serialized on the class lock but reads are
 * not, and readBanner and readStore turn rows into beans by parsing the numeric columns stored as
 * text.
 */
package com.bridefen.banneradlibrary.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.bridefen.banneradlibrary.domain.CoreRequestParams;
import com.bridefen.banneradlibrary.domain.RichMediaBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告数据库：用于存储和管理富媒体广告缓存RichMediaBean，以及查询广告请求参数CoreRequestParams
 *
 */
public class AdvertiseDatabase extends SQLiteOpenHelper {

    private AdvertiseDatabase(Context context) {
        // Database file advertise.db at schema version 1; raising the version makes onUpgrade drop
        // and recreate both tables.
        super(context, "advertise.db", null, 1);
    }

    /**
     * volatile so a thread that sees a non-null value in the unsynchronized first check also sees
     * a fully constructed helper.
     */
    private static volatile AdvertiseDatabase instance;

    /**
     * Double-checked lazy creation: only the first call builds the helper, so the Context from
     * that first caller is the one the helper keeps; contexts passed later are ignored.
     */
    private static AdvertiseDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AdvertiseDatabase.class) {
                if (instance == null) {
                    instance = new AdvertiseDatabase(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is first created; both tables
        // are built in this one pass.
        createBannerTable(db);
        createStoreTable(db);
    }

    private void createStoreTable(SQLiteDatabase db) {// CoreRequestParams存储表
        // Every column is TEXT, including width and height, so numbers are stored as text and
        // readStore parses them back.
        String sql = "CREATE TABLE IF NOT EXISTS banner_store(sms_id TEXT PRIMARY KEY," +
                "tagid TEXT ,sms_num TEXT ,org_fullname TEXT ,tags TEXT ," +
                "width TEXT ,height TEXT )";
        db.execSQL(sql);
    }

    private void createBannerTable(SQLiteDatabase db) {// RichMedia缓存表
        // sms_id is the primary key, so each message id has at most one cached ad row; ad_id is
        // not unique, so many messages may share one downloaded ad.
        String sql = "CREATE TABLE IF NOT EXISTS banner(sms_id TEXT PRIMARY KEY," +
                "tagid TEXT ,sms_num TEXT ,ad_id TEXT ,org_fullname TEXT ,tags TEXT ," +
                "last_modify TEXT ,html_path TEXT ,width TEXT ,height TEXT )";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards all cached ads and stored params instead of migrating them; HTML
        // files already written to disk are not touched here.
        db.execSQL("DROP TABLE IF EXISTS banner");
        db.execSQL("DROP TABLE IF EXISTS banner_store");
        onCreate(db);
    }

    /**
     * 向数据库某表插入数据
     *
     * @param context：上下文
     * @param table：需要插入的表名
     * @param values：待插入表的内容对象
     * @return 插入成功 ：返回新插入记录的行ID(long) ；否则：返回-1；出现异常：返回0
     */
    public static synchronized long insert(Context context, String table, ContentValues values) {
        // Starts at 0 so a thrown exception returns 0, distinct from the -1 that
        // SQLiteDatabase.insert returns on a rejected insert such as a duplicate sms_id; callers
        // treat anything not above 0 as failure.
        long rowId = 0;
        try {
            // getReadableDatabase normally returns the same writable connection as
            // getWritableDatabase, and falls back to read-only only when the database cannot be
            // opened for writing.
            SQLiteDatabase writableDatabase = AdvertiseDatabase.getInstance(context).getReadableDatabase();
            rowId = writableDatabase.insert(table, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * 从数据库中删除满足whereClause条件的记录
     *
     * @param context
     * @param table：表名
     * @param whereClause：删除条件
     * @return 受影响的记录数
     */
    public static synchronized int delete(Context context, String table, String whereClause) {
        int count = 0;
        try {
            SQLiteDatabase writableDatabase = AdvertiseDatabase.getInstance(context).getReadableDatabase();
            // whereClause is passed with no bind arguments, so any values in it must already be
            // quoted; a null clause deletes every row of the table.
            count = writableDatabase.delete(table, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 从数据库banner_store表中查询所有存储的广告请求参数
     *
     * @param context
     * @return List<CoreRequestParams>,若查询失败或异常，返回null
     */
    public static List<CoreRequestParams> queryStoreList(Context context) {
        // Stays null only if an exception occurs before the cursor is opened. An empty table gives
        // an empty list, and if reading fails partway the rows read so far are returned.
        List<CoreRequestParams> result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = AdvertiseDatabase.getInstance(context).getReadableDatabase();
            // All-null arguments select every column of every row, in no guaranteed order.
            cursor = readableDatabase.query("banner_store", null, null, null, null, null, null);
            if (cursor != null) {
                result = new ArrayList<>();
                while (cursor.moveToNext()) {
                    result.add(readStore(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closed in finally so the cursor is released on both the normal path and the
                // exception path.
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 根据msgId从数据库中查询广告请求参数
     *
     * @param context
     * @param msgId
     * @return CoreRequestParams,若未查询到，返回null
     */
    public static CoreRequestParams queryStore(Context context, String msgId) {
        CoreRequestParams result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = AdvertiseDatabase.getInstance(context).getReadableDatabase();
            // The id is bound as a ? argument; because sms_id is the primary key, at most one row
            // can match.
            cursor = readableDatabase.query("banner_store", null, "sms_id= ?", new String[]{msgId}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                result = readStore(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 根据msgId从数据库中查询RichMediaBean
     *
     * @param context
     * @param msgId
     * @return RichMediaBean,若未查询到，返回null
     */
    public static RichMediaBean queryBanner(Context context, String msgId, String orderBy) {
        RichMediaBean richMediaBean = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = AdvertiseDatabase.getInstance(context).getReadableDatabase();
            // orderBy only decides which row comes first, and sms_id is unique in banner, so at
            // most one row is returned either way.
            cursor = readableDatabase.query("banner", null, "sms_id = ?", new String[]{msgId}, null, null, orderBy);
            if (cursor != null && cursor.moveToNext()) {
                richMediaBean = readBanner(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return richMediaBean;
    }

    /**
     * Form without ordering; the downloader uses it to choose between insert and update for a
     * message id.
     */
    public static RichMediaBean queryBannerByMsgId(Context context, String msgId) {
        return AdvertiseDatabase.queryBanner(context, msgId, null);
    }

    /**
     * 根据adId从数据库中查询RichMediaBean
     *
     * @param context
     * @param adId
     * @return RichMediaBean,若未查询到，返回null
     */
    public static RichMediaBean queryBannerByAdId(Context context, String adId) {
        RichMediaBean bannerBean = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = AdvertiseDatabase.getInstance(context).getReadableDatabase();
            // ad_id is not unique, so when several messages share an ad, the first row the cursor
            // returns is the one used.
            cursor = readableDatabase.query("banner", null, "ad_id = ?", new String[]{adId}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                bannerBean = readBanner(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bannerBean;
    }

    /**
     * 更新表中记录
     *
     * @param context
     * @param table：表名
     * @param values：要更新的列及对应值
     * @param whereClause：更新条件
     * @return 影响的行数
     */
    public static synchronized int update(Context context, String table, ContentValues values, String whereClause) {
        int count = 0;
        try {
            SQLiteDatabase writableDatabase = AdvertiseDatabase.getInstance(context).getReadableDatabase();
            // Like delete, whereClause takes no bind arguments; the downloader builds it with
            // DatabaseUtils.sqlEscapeString so the message id is quoted.
            count = writableDatabase.update(table, values, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 为CoreRequestParams填充数据
     *
     * @param cursor 查询结果
     * @return CoreRequestParams 填充了查询结果的对象
     */
    private static CoreRequestParams readStore(@NonNull Cursor cursor) {
        // Columns are looked up by name. The query selects every column of banner_store, so each
        // lookup finds its column, which is why the Range lint warning about a possible -1 index
        // is suppressed.
        @SuppressLint("Range")
        String tagId = cursor.getString(cursor.getColumnIndex("tagid"));
        int width = 0;
        try {
            @SuppressLint("Range")
            String strWidth = cursor.getString(cursor.getColumnIndex("width"));
            // parseInt throws on null or non-numeric text, and that is caught so the size falls
            // back to 0; for example "320" gives 320 and a missing value gives 0.
            width = Integer.parseInt(strWidth);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int height = 0;
        try {
            @SuppressLint("Range")
            String strHeight = cursor.getString(cursor.getColumnIndex("height"));
            height = Integer.parseInt(strHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        @SuppressLint("Range")
        String msgNum = cursor.getString(cursor.getColumnIndex("sms_num"));
        @SuppressLint("Range")
        String msgId = cursor.getString(cursor.getColumnIndex("sms_id"));
        @SuppressLint("Range")
        String orgName = cursor.getString(cursor.getColumnIndex("org_fullname"));
        @SuppressLint("Range")
        String tags = cursor.getString(cursor.getColumnIndex("tags"));
        // The argument order must match the CoreRequestParams constructor: tag id, width, height,
        // message number, message id, org name, tags.
        return new CoreRequestParams(tagId, width, height, msgNum, msgId, orgName, tags);
    }

    /**
     * 为RichMediaBean填充数据
     *
     * @param cursor 查询结果
     * @return RichMediaBean 填充了查询结果的对象
     */
    private static RichMediaBean readBanner(@NonNull Cursor cursor) {
        @SuppressLint("Range")
        String msgId = cursor.getString(cursor.getColumnIndex("sms_id"));
        @SuppressLint("Range")
        String tagId = cursor.getString(cursor.getColumnIndex("tagid"));
        @SuppressLint("Range")
        String adId = cursor.getString(cursor.getColumnIndex("ad_id"));
        @SuppressLint("Range")
        String msgNum = cursor.getString(cursor.getColumnIndex("sms_num"));
        @SuppressLint("Range")
        String orgName = cursor.getString(cursor.getColumnIndex("org_fullname"));
        @SuppressLint("Range")
        String tags = cursor.getString(cursor.getColumnIndex("tags"));
        long lastModify = 0;
        try {
            @SuppressLint("Range")
            String strLastModify = cursor.getString(cursor.getColumnIndex("last_modify"));
            // The downloader writes last_modify as epoch milliseconds in text form; null or
            // unparsable text leaves lastModify at 0.
            lastModify = Long.parseLong(strLastModify);
        } catch (Exception e) {
            e.printStackTrace();
        }
        @SuppressLint("Range")
        String htmlPath = cursor.getString(cursor.getColumnIndex("html_path"));
        int width = 0;
        try {
            @SuppressLint("Range")
            String strWidth = cursor.getString(cursor.getColumnIndex("width"));
            width = Integer.parseInt(strWidth);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int height = 0;
        try {
            @SuppressLint("Range")
            String strHeight = cursor.getString(cursor.getColumnIndex("height"));
            height = Integer.parseInt(strHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every column of the banner table is copied onto the bean, so a bean read here can be
        // written back field for field, as the downloader does when it reuses a cached ad.
        RichMediaBean richMediaBean = new RichMediaBean();
        richMediaBean.setMsgId(msgId);
        richMediaBean.setTagId(tagId);
        richMediaBean.setAdId(adId);
        richMediaBean.setMsgNum(msgNum);
        richMediaBean.setOrgName(orgName);
        richMediaBean.setTags(tags);
        richMediaBean.setLastModify(lastModify);
        richMediaBean.setWidth(width);
        richMediaBean.setHeight(height);
        richMediaBean.setHtmlPath(htmlPath);
        return richMediaBean;
    }
}
