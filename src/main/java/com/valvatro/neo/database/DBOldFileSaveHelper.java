/*
 * Keeps the same filemetadatastore table as the new helper, but in a database named iLockneo7 that
 * SQLiteOpenHelper places in the app's private databases folder, since it is given a bare name.
 * open() must run before addFileMetaDataVO or removeFileMetaDataVO, which use the connection it
 * stores; getAllFiles fetches a connection itself and closes it unless it is that stored one.
 */
package com.valvatro.neo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Database helper class that is used to store image and video meta data.
 *
 */
public class DBOldFileSaveHelper {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_FILE_PATH = "filepath";
    public static final String KEY_THUMB_FILE_PATH = "thumbfilepath";
    public static final String KEY_IS_IMAGE = "isimage";
    /**
     * filepath has no unique constraint, so duplicate paths may be inserted.
     */
    private static final String DATABASE_CREATE = "create table filemetadatastore ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, filepath text not null, thumbfilepath text, isimage text );";
    private static final String DATABASE_NAME = "iLockneo7";
    private static final String DATABASE_TABLE = "filemetadatastore";
    private static final int DATABASE_VERSION = 1;

    private final Context context;
    private DatabaseFileSystemHelper dBFileSystemHelper;
    /**
     * Null until open() is called.
     */
    private SQLiteDatabase db;

    public DBOldFileSaveHelper(Context ctx) {
        this.context = ctx;
        dBFileSystemHelper = new DatabaseFileSystemHelper(context);
    }

    /**
     * On first open the helper runs onCreate and builds the table.
     */
    public DBOldFileSaveHelper open() throws SQLException {
        db = dBFileSystemHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper's database, which is also the connection kept by open().
     */
    public void close() {
        dBFileSystemHelper.close();
    }

    /**
     * The passed object is changed in place: a leading /mnt is dropped, e.g. "/mnt/sdcard/v.mp4"
     * becomes "/sdcard/v.mp4".
     */
    public long addFileMetaDataVO(FileMetaDataVO fileMetaDataVO) {
        String path = fileMetaDataVO.getFilePath();
        if (path.startsWith("/mnt")) {
            path = path.replaceFirst("/mnt", "");
        }
        fileMetaDataVO.setFilePath(path);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FILE_PATH, fileMetaDataVO.getFilePath());
        initialValues.put(KEY_THUMB_FILE_PATH, fileMetaDataVO.getThumbImagePath());
        initialValues.put(KEY_IS_IMAGE, fileMetaDataVO.getIsImage());
        // Gives the new row id, or -1 when the insert fails.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Deletes all rows whose path equals filePath and returns how many were removed.
     */
    public long removeFileMetaDataVO(String filePath) {
        return db.delete(DATABASE_TABLE, KEY_FILE_PATH + " = ?", new String[]{filePath});
    }

    public ArrayList<FileMetaDataVO> getAllFiles() {
        ArrayList<FileMetaDataVO> metaDataVOs = new ArrayList<FileMetaDataVO>();
        // Gives back the connection stored by open() when that is still open, else opens one.
        SQLiteDatabase db = dBFileSystemHelper.getWritableDatabase();
        Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_FILE_PATH,
                KEY_THUMB_FILE_PATH,
                KEY_IS_IMAGE}, null, null, null, null, null);

        // No rows means moveToFirst is false and the list stays empty.
        for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
            FileMetaDataVO fileMetaDataVO = new FileMetaDataVO();
            fileMetaDataVO.setFilePath(cursor.getString(0));
            fileMetaDataVO.setThumbImagePath(cursor.getString(1));
            fileMetaDataVO.setIsImage(cursor.getString(2));
            metaDataVOs.add(fileMetaDataVO);
        }
        cursor.close();
        // Only a connection opened by this call is closed.
        if (db != this.db) {
            db.close();
        }

        return metaDataVOs;
    }

    private static class DatabaseFileSystemHelper extends SQLiteOpenHelper {
        DatabaseFileSystemHelper(Context context) {
            // A bare name makes the file live in the app's private databases directory.
            super(context, DATABASE_NAME, null,
                    DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        /**
         * Version 1 only, so no migration is run.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //nothing here yet
        }
    }

}
