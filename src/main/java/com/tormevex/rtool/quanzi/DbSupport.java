/*
 * Keeps one process-wide SQLiteOpenHelper, created on first use from the application context, and
 * runs all SQL through its two synchronized methods, so writes and reads on the helper never
 * overlap. Callers pass raw SQL with ? placeholders and string arguments; queries come back as
 * plain string rows instead of cursors.
 */
package com.tormevex.rtool.quanzi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormevex.rtool.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite access for the message caches: one database holding the book_msg table.
 */
public class DbSupport {
    /**
     * Static, so every DbSupport instance shares the same helper and database file.
     */
    private static DbContext dbContext;

    public synchronized DbContext getSystemDbContext() {
        if (dbContext == null) {
            dbContext = new DbContext(AppContext.getContext());
        }
        return dbContext;
    }

    public static class DbContext extends SQLiteOpenHelper {
        DbContext(Context context) {
            super(context, "rtool_msg.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table book_msg(id integer primary key autoincrement, targetId text, fromId text,"
                    + " type text, updateTime text, title text, content text, channel text, time text default current_timestamp)");
        }

        /**
         * Any version above 1 drops book_msg and recreates it empty, so the cached messages are
         * lost on upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists book_msg");
            onCreate(db);
        }

        public synchronized void executeSQL(String sql, String[] args) {
            getWritableDatabase().execSQL(sql, args);
        }

        /**
         * Copies each row's columns as text into a String[] in column order, so a query with no
         * matches returns an empty list, never null; the cursor is closed in finally even if
         * reading throws.
         */
        public synchronized List<String[]> queryList(String sql, String[] args) {
            List<String[]> rows = new ArrayList<String[]>();
            Cursor cursor = getReadableDatabase().rawQuery(sql, args);
            try {
                while (cursor.moveToNext()) {
                    String[] row = new String[cursor.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = cursor.getString(i);
                    }
                    rows.add(row);
                }
            } finally {
                cursor.close();
            }
            return rows;
        }
    }
}
