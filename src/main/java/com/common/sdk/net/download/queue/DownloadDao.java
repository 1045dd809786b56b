/*
 * Persists download tasks in the file_detailed table of the single DownloadDatabase instance and
 * rebuilds them when loading. Every write goes through toContentValues, which turns a DownloadInfo
 * into a column map. The save and insert paths first try an update by key and fall back to an
 * insert, so each key normally keeps one row even though the schema does not make key unique.
 * loadDownloadInfos reads every row back, builds a DownloadInfo or a DownloadGeneral according to
 * the type column, and keeps only rows whose partial file still exists. Database calls inside the
 * protected methods are wrapped, so failures are logged rather than thrown.
 */
package com.common.sdk.net.download.queue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.common.sdk.net.download.request.model.DownloadGeneral;
import com.common.sdk.net.download.request.model.DownloadInfo;
import com.common.sdk.net.download.util.DownloadFilePathUtils;
import com.common.sdk.net.download.util.DownloadLog;

import java.util.HashMap;

/**
 * 下载数据库操作<br/>
 * 下载信息数据库表字段
 * <br/>
 * <br/>
 * 1.key:下载流程唯一标识
 * <br/>
 * 2.type:下载任务类型(1,2)
 * <br/>
 * 3.filesize:下载文件的总大小
 * <br/>
 * 4.threadNum:下载线程数
 * <br/>
 * 5.already_size:已下载文件总大小
 * <br/>
 * 6.download_path:下载文件的唯一key(在远程服务器中)
 * <br/>
 * 7.sd_path:文件保存路径(在sd卡中)
 * <br/>
 * 8.download_time:下载时间
 * <br/>
 * 9.state:下载文件的状态
 */
public class DownloadDao {

    public DownloadDao() {
        super();
    }

    /**
     * 保存or更新下载信息
     * 
     * @param downInfo
     */
    protected static long saveDownloadInfo(DownloadInfo downInfo) {
        // Returns the number of rows updated, the new row id, -1 if the insert failed, or 0 if a
        // database call threw. toContentValues runs outside the try, so a null argument throws to
        // the caller.
        long state = 0;
        ContentValues values = toContentValues(downInfo);
        try {
            //保存之前先更新
            state = updateFileRecord(downInfo.getKey(), values);
            // An update count of 0 means no row has this key yet, so the task is inserted.
            // Example: the first save of a key updates 0 rows and inserts one; the second save
            // updates 1 row and stops here.
            if (state <= 0) {
                state = insertFileRecord(values);
            }
        } catch (Exception e) {
            DownloadLog.error(e);
        }
        return state;
    }

    /**
     * 删除下载信息
     * 
     * @param downLoadInfo
     * @return 大于0,删除成功；其它情况，删除失败
     */
    protected static int deleteDownloadInfo(DownloadInfo downLoadInfo) {

        // Rows with the task's key are deleted first. deletedDownload is called on the object only
        // if that delete did not throw. The result is the number of deleted rows, which is 0 when
        // nothing matched or an exception occurred.
        int state = 0;
        try {
            state = deleteFileRecord(downLoadInfo.getKey());
            downLoadInfo.deletedDownload();
        } catch (Exception e) {
            DownloadLog.error(e);
            state = 0;
        }
        return state;
    }

    protected static long insertDownloadInfo(DownloadInfo downLoadInfo) {

        // Success is reported as 0 here. The method returns 0 when an existing row was updated,
        // when a new row was inserted, or when a database call threw. It returns a nonzero value
        // only when the update matched nothing and the insert returned -1.
        long state = 0;
        ContentValues values = toContentValues(downLoadInfo);
        try {
            //保存之前先更新
            state = updateFileRecord(downLoadInfo.getKey(), values);
            if (state > 0) {
                return 0;
            }
            state = insertFileRecord(values);
            if (state > 0) {
                return 0;
            }
        } catch (Exception e) {
            DownloadLog.error(e);
        }
        return state;
    }
    
    
    
    /**
     * 获取下载信息
     * 
     * @param downloadMaps 以key存放读取到的下载信息
     */
    protected static void loadDownloadInfos(HashMap<String, DownloadInfo> downloadMaps) {
        

        // The cursor is closed in the finally block on every path, including when parsing a row
        // throws.
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DownloadDatabase.getInstance().getReadableDatabase();

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(DownloadSchema.FILE_TABLE);

            // The projection order is the read order of the loop below, because each getX(index++)
            // takes the next column. Adding, removing or reordering a column here must be mirrored
            // there. Rows are sorted by download_time descending.
            cursor = builder
                    .query(db, new String[] { 
                            DownloadSchema.KEY, 
                            DownloadSchema.TYPE, 
                            DownloadSchema.STATE, 
                            DownloadSchema.DOWNLOAD_PATH,
                            DownloadSchema.FILE_SIZE, 
                            DownloadSchema.THREAD_NUM, 
                            DownloadSchema.ALREADY_SIZE,
                            DownloadSchema.SD_PATH, 
                            DownloadSchema.DOWNLOAD_TIME, 
                            DownloadSchema.IS_BUILD, 
                            DownloadSchema.VERSION_CODE, 
                            DownloadSchema.FILE_NAME, 
                            DownloadSchema.DOWNLOAD_PRIORITY,
                            DownloadSchema.PACKAGE_NAME,
                            DownloadSchema.DOWNLOAD_PATH_TWO,
                            DownloadSchema.CATE_CODE,
                            DownloadSchema.ICON_PIC_PATH,
                            DownloadSchema.SUFFIX_NAME,
                            DownloadSchema.DOWNLOAD_SOURCE,
                            },

                            null, null, null, null, DownloadSchema.DOWNLOAD_TIME + " DESC", null);

            while (cursor.moveToNext()) {

                int index = 0;
                String key = cursor.getString(index++);
                int type = cursor.getInt(index++);
                int downloadStatus = cursor.getInt(index++);
                String uniqueKey = cursor.getString(index++);
                long size = cursor.getLong(index++);
                int threadNum = cursor.getInt(index++);
                long alreadySize = cursor.getLong(index++);
                // sd_path is read only to advance the index; the saved path is not restored from
                // the table.
                cursor.getString(index++);
                String reqTime = cursor.getString(index++);
                int isBuild = cursor.getInt(index++);
                int versionCode = cursor.getInt(index++);
                String fileName = cursor.getString(index++);
                int downloadPriority = cursor.getInt(index++);
                String packagename = cursor.getString(index++);
                String downloadPathTwo = cursor.getString(index++);
                long cateCode = cursor.getLong(index++);
                String iconPicPath = cursor.getString(index++);
                String suffixName  = cursor.getString(index++);
                int downloadSource = cursor.getInt(index++);
                // A source of 0 is treated as DOWNLOAD_SOURCE_MAIN; toContentValues never writes 0
                // to this column.
                if (downloadSource == 0) {
                    downloadSource = DownloadInfo.DOWNLOAD_SOURCE_MAIN;
                }
                // A row whose type is neither APK_TYPE nor OTHER_TYPE matches no case and is
                // silently dropped.
                switch (type) {
                case DownloadInfo.APK_TYPE:
                    DownloadInfo downLoadInfo = new DownloadInfo(downloadSource, cateCode, packagename, versionCode, uniqueKey, downloadPriority);
                    downLoadInfo.setState(downloadStatus);
                    downLoadInfo.setFileSize(size);
                    downLoadInfo.setThreadNum(threadNum);
                    downLoadInfo.setAlreadyDownloadSize(alreadySize);
                    // Long.parseLong throws on a null or non-numeric download_time. The outer
                    // catch then ends the whole load, and only the rows already put into the map
                    // remain.
                    downLoadInfo.setRequestStartTime(Long.parseLong(reqTime));
                    downLoadInfo.setIsbuild(isBuild);
                    downLoadInfo.setFileName(fileName);
                    downLoadInfo.setDownloadPathTwo(downloadPathTwo);
                    downLoadInfo.setIconPicPath(iconPicPath);
                    // Integer percentage with a guard for an unknown size. Example: 250 of 1000
                    // bytes gives 250*100/1000 = 25; a fileSize of 0 gives 0 instead of dividing
                    // by zero.
                    long percent = downLoadInfo.getFileSize() == 0 ? 0 : downLoadInfo.getAlreadyDownloadSize() * 100 / downLoadInfo.getFileSize();
                    downLoadInfo.setDownloadPercentage((int) percent);
                    // A task with no progress is always kept. A task with progress is kept only
                    // while its file is still on storage, and a negative alreadySize is not kept
                    // at all. With duplicate keys, a later row (lower download_time) replaces the
                    // earlier one in the map.
                    if (alreadySize == 0 || (alreadySize > 0 && DownloadFilePathUtils.isHasSDFile(downLoadInfo.getDownloadFilePath()))) {
                        downloadMaps.put(key, downLoadInfo);
                    }
                    break;
                case DownloadInfo.OTHER_TYPE:
                    // Unlike the APK branch, this branch does not restore category, package name,
                    // version code, priority or icon path.
                    DownloadGeneral generalInfo = new DownloadGeneral(downloadSource, uniqueKey, suffixName);
                    generalInfo.setState(downloadStatus);
                    generalInfo.setFileSize(size);
                    generalInfo.setThreadNum(threadNum);
                    generalInfo.setAlreadyDownloadSize(alreadySize);
                    generalInfo.setRequestStartTime(Long.parseLong(reqTime));
                    generalInfo.setIsbuild(isBuild);
                    generalInfo.setFileName(fileName);
                    generalInfo.setSuffixName(suffixName);
                    generalInfo.setDownloadPathTwo(downloadPathTwo);
                    long generalPercent = generalInfo.getFileSize() == 0 ? 0 : generalInfo.getAlreadyDownloadSize() * 100 / generalInfo.getFileSize();
                    generalInfo.setDownloadPercentage((int) generalPercent);
                    if (alreadySize == 0 || (alreadySize > 0 && DownloadFilePathUtils.isHasSDFile(generalInfo.getDownloadFilePath()))) {
                        downloadMaps.put(key, generalInfo);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            DownloadLog.error(e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                DownloadLog.error(e);
            }
        }
    }
    
    /**
     * Updates every row whose key equals the given key and returns how many rows changed.
     * String.valueOf turns a null key into the text "null".
     */
    private static int updateFileRecord(String key, ContentValues values) {
        SQLiteDatabase db = DownloadDatabase.getInstance().getWritableDatabase();
        StringBuffer where = new StringBuffer();
        where.append(DownloadSchema.KEY).append(" = ?");
        return db.update(DownloadSchema.FILE_TABLE, values, where.toString(), new String[] { String.valueOf(key) });
    }
    
    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    private static long insertFileRecord(ContentValues values) {
        SQLiteDatabase db = DownloadDatabase.getInstance().getWritableDatabase();
        return db.insert(DownloadSchema.FILE_TABLE, null, values);
    }
    
    /**
     * Returns the number of rows removed for the key; 0 means none matched.
     */
    private static int deleteFileRecord(String key) {
        SQLiteDatabase db = DownloadDatabase.getInstance().getWritableDatabase();
        return db.delete(DownloadSchema.FILE_TABLE, DownloadSchema.KEY + " = ?", new String[] { String.valueOf(key) });
    }
    
    /**
     * Filters on key alone, so every thread row of the task receives the same values.
     */
    private static int updateThreadRecord(String key,int threadid, ContentValues values) {
        SQLiteDatabase db = DownloadDatabase.getInstance().getWritableDatabase();
        StringBuffer where = new StringBuffer();
       where.append(DownloadSchema.KEY).append(" = ?");
        return db.update(DownloadSchema.THREAD_TABLE, values, where.toString(), new String[] { String.valueOf(key) });
    }
    
    private static long insertThreadRecord(ContentValues values) {
        SQLiteDatabase db = DownloadDatabase.getInstance().getWritableDatabase();
        return db.insert(DownloadSchema.THREAD_TABLE, null, values);
    }
    
    /**
     * Removes every thread row stored under the key and returns how many were removed.
     */
    private static int deleteThreadRecord(String key) {
        SQLiteDatabase db = DownloadDatabase.getInstance().getWritableDatabase();
        return db.delete(DownloadSchema.THREAD_TABLE, DownloadSchema.KEY + " = ?", new String[] { String.valueOf(key) });
    }
    
    /**
     * Zero numbers and empty strings are left out, so an update keeps whatever the row already
     * holds and an insert leaves those columns NULL. Key, type, state, download_path, isbuild,
     * version_code, cate_code, package_name and already_size are always written. For example, a
     * progress reset to 0 does overwrite the stored already_size.
     */
    private static ContentValues toContentValues(DownloadInfo downLoadInfo){
        ContentValues values = new ContentValues();
        values.put(DownloadSchema.KEY, downLoadInfo.getKey());
        values.put(DownloadSchema.TYPE, downLoadInfo.getType());
        values.put(DownloadSchema.STATE, downLoadInfo.getState());
        values.put(DownloadSchema.DOWNLOAD_PATH, downLoadInfo.getDownloadPath());
        if (downLoadInfo.getFileSize() != 0) {
            values.put(DownloadSchema.FILE_SIZE, downLoadInfo.getFileSize());
        }
        if (downLoadInfo.getThreadNum() != 0) {
            values.put(DownloadSchema.THREAD_NUM, downLoadInfo.getThreadNum());
        }
        // The path is checked for null before toString is called, so a task without a path does
        // not throw.
        if (downLoadInfo.getDownloadFilePath() != null && !TextUtils.isEmpty(downLoadInfo.getDownloadFilePath().toString())) {
            values.put(DownloadSchema.SD_PATH, downLoadInfo.getDownloadFilePath().toString());
        }
        if (downLoadInfo.getRequestStartTime() != 0) {
            values.put(DownloadSchema.DOWNLOAD_TIME, downLoadInfo.getRequestStartTime());
        }
        
        if(downLoadInfo.getDownloadSource()!= 0){
            values.put(DownloadSchema.DOWNLOAD_SOURCE,downLoadInfo.getDownloadSource());
        }
        values.put(DownloadSchema.IS_BUILD,downLoadInfo.getIsbuild());
        values.put(DownloadSchema.VERSION_CODE, downLoadInfo.getVersionCode());
        if(!TextUtils.isEmpty(downLoadInfo.getSuffixName())){
            values.put(DownloadSchema.SUFFIX_NAME,downLoadInfo.getSuffixName());
        }
        if(!TextUtils.isEmpty(downLoadInfo.getFileName())){
            values.put(DownloadSchema.FILE_NAME, downLoadInfo.getFileName());
        }
        if(downLoadInfo.getDownloadPriority()!= 0){
            values.put(DownloadSchema.DOWNLOAD_PRIORITY,downLoadInfo.getDownloadPriority());
        }
        if(!TextUtils.isEmpty(downLoadInfo.getDownloadPathTwo())){
            values.put(DownloadSchema.DOWNLOAD_PATH_TWO,downLoadInfo.getDownloadPathTwo());
        }
        values.put(DownloadSchema.CATE_CODE, downLoadInfo.getCateCode());
        values.put(DownloadSchema.PACKAGE_NAME,downLoadInfo.getPackageName());
        if(!TextUtils.isEmpty(downLoadInfo.getIconPicPath())){
            values.put(DownloadSchema.ICON_PIC_PATH,downLoadInfo.getIconPicPath());
        }
        values.put(DownloadSchema.ALREADY_SIZE, downLoadInfo.getAlreadyDownloadSize());
        return values;
    }
    



}
