/*
 * Holds the table and column names shared by DownloadDao and DownloadDatabase, plus the CREATE
 * TABLE statements for the file table and the per-thread table. Both tables use an autoincrement
 * id and a key column that is not declared unique. One row per key in file_detailed is therefore
 * kept by the DAO updating before it inserts, not by the schema. Column names used in queries and
 * ContentValues must match these constants exactly.
 */
package com.common.sdk.net.download.queue;

public class DownloadSchema {
    
    public static final String FILE_TABLE = "file_detailed";
    
    public static final String THREAD_TABLE = "thread_detailed";
    
    public static final String KEY = "key";
    
    public static final String TYPE = "type";
    
    public static final String STATE = "state";
    
    public static final String DOWNLOAD_PATH = "download_path";
    
    public static final String FILE_SIZE = "filesize";
    
    public static final String THREAD_NUM = "thread_num";
    
    public static final String ALREADY_SIZE = "already_size";
    
    public static final String SD_PATH = "sd_path";
    
    /**
     * Declared as char, so the time is stored as text and parsed back with Long.parseLong when
     * tasks are loaded.
     */
    public static final String DOWNLOAD_TIME = "download_time";
    
    public static final String IS_BUILD = "isbuild";
    
    public static final String VERSION_CODE = "version_code";
    
    public static final String FILE_NAME = "file_name";
    
    public static final String SUFFIX_NAME = "suffix_name";
    
    public static final String DOWNLOAD_SOURCE = "download_source";
    
    public static final String DOWNLOAD_PRIORITY = "download_priority";
    
    public static final String PACKAGE_NAME = "package_name";
    
    public static final String DOWNLOAD_PATH_TWO = "download_path_two";
    
    public static final String CATE_CODE = "cate_code";
    
    public static final String ICON_PIC_PATH = "icon_pic_path";
    
    public static final String THREAD_ID = "thread_id";
    
    public static final String THREAD_START_BYTE = "thread_start_byte";
    
    public static final String THREAD_END_BYTE = "thread_end_byte";
    
    /**
     * Creates file_detailed with every current column, including suffix_name and download_source,
     * which upgrades add to older databases. A column added here reaches existing databases only
     * through a matching ALTER step in DownloadDatabase and a higher DB_VERSION.
     */
    public static String createFileTableSql() {
        
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("CREATE TABLE IF NOT EXISTS ");
        sBuilder.append(FILE_TABLE);
        sBuilder.append(" (");
        sBuilder.append("id integer PRIMARY KEY AUTOINCREMENT,");
        sBuilder.append(KEY + " char,");
        sBuilder.append(TYPE +" integer,");
        sBuilder.append(STATE +" integer,");
        sBuilder.append(DOWNLOAD_PATH +" char,");
        sBuilder.append(FILE_SIZE +" long,");
        sBuilder.append(THREAD_NUM +" integer,");
        sBuilder.append(ALREADY_SIZE + " long,");
        sBuilder.append(SD_PATH + " char,");
        sBuilder.append(DOWNLOAD_TIME + " char,");
        sBuilder.append(IS_BUILD + " integer,");
        sBuilder.append(VERSION_CODE + " integer,");
        sBuilder.append(FILE_NAME + " char,");
        sBuilder.append(SUFFIX_NAME + " char,");
        sBuilder.append(DOWNLOAD_SOURCE + " integer,");
        sBuilder.append(DOWNLOAD_PRIORITY + " integer,");
        sBuilder.append(PACKAGE_NAME + " char,");
        sBuilder.append(DOWNLOAD_PATH_TWO + " char,");
        sBuilder.append(CATE_CODE + " integer,");
        sBuilder.append(ICON_PIC_PATH + " char");
        sBuilder.append(")");
        return sBuilder.toString();
    }
    
    /**
     * Describes one row per download thread: the task key, a state, the thread_id, and the start
     * and end byte of its range.
     */
    public static String createThreadTableSql() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("CREATE TABLE IF NOT EXISTS ");
        sBuilder.append(THREAD_TABLE);
        sBuilder.append(" (");
        sBuilder.append("id integer PRIMARY KEY AUTOINCREMENT,");
        sBuilder.append(KEY + " char,");
        sBuilder.append(STATE + " integer,");
        sBuilder.append(THREAD_ID + " integer,");
        sBuilder.append(THREAD_START_BYTE + " long,");
        sBuilder.append(THREAD_END_BYTE + " long");
        sBuilder.append(")");
        return sBuilder.toString();
    }

}
