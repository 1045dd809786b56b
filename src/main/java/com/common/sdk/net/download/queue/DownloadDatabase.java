/*
 * Opens download.db through SQLiteOpenHelper as one lazily built instance for the process.
 * setContext must run before the first getInstance, because the helper is built once with whatever
 * appContext holds at that moment. onCreate builds file_detailed with the current schema, while
 * onUpgrade adds columns one version at a time for databases created earlier.
 */
package com.common.sdk.net.download.queue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.common.sdk.net.download.util.DownloadLog;

/**
 * 下载数据库
 */
public class DownloadDatabase extends SQLiteOpenHelper {
    
    private static final String DB_NAME = "download.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases; each new
     * version needs its own case in applyUpgrade.
     */
    private static final int DB_VERSION = 3;
    
    private static DownloadDatabase instance;
    private static Context appContext;
    
    private DownloadDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    
    public static void setContext(Context app){
        appContext = app;
    }
    
    public static DownloadDatabase getInstance() {
        if (instance == null) {
            synchronized (DownloadDatabase.class) {
                if (instance == null) {
                    instance = new DownloadDatabase(appContext);
                }
            }
        }
        return instance;
    }
    

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DownloadSchema.createFileTableSql());
    }
    

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    	DownloadLog.debug("onUpgrade:"+oldVersion+","+newVersion);
        // Makes no changes when oldVersion is not below newVersion.
        if(oldVersion >= newVersion){
            return;
        }
        
        upgradeVersions(sqLiteDatabase, oldVersion, newVersion);
    }
    
    private void upgradeVersions(SQLiteDatabase db,int oldVersion,int newVersion){
        // Steps are applied in order. Example: moving from version 1 to 3 runs case 2 and then
        // case 3, adding suffix_name and then download_source.
        for(int i = oldVersion+1; i<= newVersion; i++){
            applyUpgrade(db, oldVersion, i);
        }
     
    }
    
    private void applyUpgrade(SQLiteDatabase db,int oldVersion,int currentVersion){
        switch (currentVersion) {
        case 2:
            db.execSQL(addColumns(DownloadSchema.FILE_TABLE, DownloadSchema.SUFFIX_NAME, "char"));
            break;
        case 3:
            db.execSQL(addColumns(DownloadSchema.FILE_TABLE, DownloadSchema.DOWNLOAD_SOURCE, "integer"));
            break;
        default:
            break;
        }
    }
    
    /**
     * Builds, for example, "ALTER TABLE file_detailed  ADD COLUMN  [suffix_name] char"; the square
     * brackets quote the column name for SQLite.
     */
    private String addColumns(String table,String columnName,String columnType){
        StringBuffer buf = new StringBuffer();
        buf.append("ALTER TABLE ").append(table).append(" ");
        buf.append(" ADD COLUMN ");
        buf.append(" [" + columnName + "]");
        buf.append(" ");
        buf.append(columnType);
        return buf.toString();
    }

}
