package com.tormevex.rtool.book.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tormevex.rtool.AppContext;
import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.book.data.Book;

import java.util.ArrayList;
import java.util.List;

/** The bookshelf: favourite online books (without their chapter lists) in SQLite, newest first. */
public class BookHSQLDataMan extends SQLiteOpenHelper {
    private static BookHSQLDataMan dbDataManager;

    private BookHSQLDataMan(Context context) {
        super(context, "rtool_book.db", null, 1);
    }

    public synchronized static BookHSQLDataMan getDbDataManager() {
        if (dbDataManager == null)
            dbDataManager = new BookHSQLDataMan(AppContext.getContext());
        return dbDataManager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favorite_book (id INTEGER PRIMARY KEY, json TEXT, save_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS favorite_book");
        onCreate(db);
    }

    public boolean isExistBook(Long id) {
        if (id == null) return false;
        Cursor c = getReadableDatabase().rawQuery("SELECT id FROM favorite_book WHERE id = ?",
                new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void saveFavoriteBook(Book book) {
        if (book == null || book.getId() == null) return;
        JsonObject json = GsonHolder.getInstance().getGson().toJsonTree(book).getAsJsonObject();
        json.remove("chapters");
        ContentValues values = new ContentValues();
        values.put("id", book.getId());
        values.put("json", json.toString());
        values.put("save_time", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("favorite_book", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFavoriteBook(Book book) {
        if (book == null || book.getId() == null) return;
        getWritableDatabase().delete("favorite_book", "id = ?", new String[]{String.valueOf(book.getId())});
    }

    public List<Book> listFavoriteSimpleBook() {
        List<Book> books = new ArrayList<Book>();
        Gson gson = GsonHolder.getInstance().getGson();
        Cursor c = getReadableDatabase().rawQuery("SELECT json FROM favorite_book ORDER BY save_time DESC, id DESC", null);
        try {
            while (c.moveToNext()) {
                books.add(gson.fromJson(c.getString(0), Book.class));
            }
        } finally {
            c.close();
        }
        return books;
    }
}
