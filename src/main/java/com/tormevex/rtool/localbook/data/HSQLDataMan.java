/*
 * Keeps one SQLite database, opened when the singleton is first made, with three tables. Two of
 * them, the shelf and the share staging table, share columns keyed by book path; the third is a
 * reading history of online books stored as Gson JSON keyed by id. Shelf and staged rows become
 * LocalBook objects through LocalBookMgr.createLocalBook, carrying the stored metadata but no
 * chapters. The staging table is filled from the shelf on the first listing after a clear, then
 * edited and pruned alone until clearLocalShareBooksTemp empties it and re-arms the copy.
 */
package com.tormevex.rtool.localbook.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormevex.rtool.AppContext;
import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.book.data.Book;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's local SQLite store: the shelf of imported local books, the copy of it staged for a
 * batch share (edited and thinned out there, dropped when that screen closes) and the reading history.
 */
public class HSQLDataMan {
    private static final String SHELF = "local_book";
    private static final String SHARE_TEMP = "local_share_book_temp";
    /**
     * Both book tables share this column list, which keeps the column-for-column SELECT * copy
     * into the staging table lined up.
     */
    private static final String BOOK_COLUMNS = "(path TEXT PRIMARY KEY, title TEXT, author TEXT, description TEXT, main_image TEXT, time INTEGER)";

    private static HSQLDataMan dbDataManager;
    private final SQLiteDatabase db;
    /**
     * Held only in memory, so in a new process the first listing copies the shelf again, replacing
     * staged rows with the same path and leaving others.
     */
    private boolean shareStaged;

    public static synchronized HSQLDataMan getDbDataManager() {
        if (dbDataManager == null) {
            dbDataManager = new HSQLDataMan();
        }
        return dbDataManager;
    }

    private HSQLDataMan() {
        File file = AppContext.getContext().getDatabasePath("localbook.db");
        // The databases folder may not exist yet, and openOrCreateDatabase needs it to be present.
        file.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SHELF + BOOK_COLUMNS);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SHARE_TEMP + BOOK_COLUMNS);
        db.execSQL("CREATE TABLE IF NOT EXISTS history_read (id TEXT PRIMARY KEY, json TEXT, time INTEGER)");
    }

    void saveLocalBook(LocalBook book) {
        // path is the primary key, so adding a book again overwrites its metadata and stamps a new
        // time, moving it to the front of the list.
        db.execSQL("INSERT OR REPLACE INTO " + SHELF + " (path, title, author, description, main_image, time) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{book.getLocalPath(), book.getTitle(), book.getAuthor(), book.getDescripation(), book.getMainImage(), System.currentTimeMillis()});
    }

    boolean isExistLocalBook(String path) {
        // True when any row has this exact path.
        Cursor c = db.rawQuery("SELECT 1 FROM " + SHELF + " WHERE path = ?", new String[]{path});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    void touchLocalBook(String path) {
        // A path with no row updates nothing.
        db.execSQL("UPDATE " + SHELF + " SET time = ? WHERE path = ?", new Object[]{System.currentTimeMillis(), path});
    }

    /** The shelf, most recently added first. */
    public List<LocalBook> listLocalBooks() {
        return listBooks(SHELF);
    }

    /** The books staged for sharing; the first call after a clear stages the whole shelf. */
    public synchronized List<LocalBook> listLocalShareBooksTemp() {
        if (!shareStaged) {
            // The copy includes each book's time, so staged order matches the shelf; a staged row
            // with the same path is overwritten.
            db.execSQL("INSERT OR REPLACE INTO " + SHARE_TEMP + " SELECT * FROM " + SHELF);
            shareStaged = true;
        }
        return listBooks(SHARE_TEMP);
    }

    public void updateLocalShareBookInfoTemp(LocalBook book) {
        // Matched by path; time is left as is, so an edited book keeps its place in the list.
        db.execSQL("UPDATE " + SHARE_TEMP + " SET title = ?, author = ?, description = ?, main_image = ? WHERE path = ?",
                new Object[]{book.getTitle(), book.getAuthor(), book.getDescripation(), book.getMainImage(), book.getLocalPath()});
    }

    public void deleteLocalShareBookTemp(LocalBook book) {
        db.execSQL("DELETE FROM " + SHARE_TEMP + " WHERE path = ?", new Object[]{book.getLocalPath()});
    }

    public synchronized void clearLocalShareBooksTemp() {
        db.execSQL("DELETE FROM " + SHARE_TEMP);
        shareStaged = false;
    }

    private List<LocalBook> listBooks(String table) {
        List<LocalBook> books = new ArrayList<LocalBook>();
        Cursor c = db.rawQuery("SELECT path, title, author, description, main_image FROM " + table + " ORDER BY time DESC", null);
        try {
            while (c.moveToNext()) {
                // createLocalBook returns null for an unrecognised extension, so such rows are
                // skipped but stay in the table; stored values then replace the file-name title,
                // even when a column is null.
                LocalBook book = LocalBookMgr.getLocalBookMgr().createLocalBook(c.getString(0));
                if (book != null) {
                    book.setTitle(c.getString(1));
                    book.setAuthor(c.getString(2));
                    book.setDescripation(c.getString(3));
                    book.setMainImage(c.getString(4));
                    books.add(book);
                }
            }
        } finally {
            c.close();
        }
        return books;
    }

    /** Records an online book as read now; it moves to the top of the history. */
    public void saveHistoryRead(Book book) {
        // The id is stored as text and the book as JSON; a repeated id replaces its row with the
        // new time.
        db.execSQL("INSERT OR REPLACE INTO history_read (id, json, time) VALUES (?, ?, ?)",
                new Object[]{String.valueOf(book.getId()), GsonHolder.getInstance().getGson().toJson(book), System.currentTimeMillis()});
    }

    public List<Book> listHistoryRead() {
        List<Book> books = new ArrayList<Book>();
        Cursor c = db.rawQuery("SELECT json FROM history_read ORDER BY time DESC", null);
        try {
            while (c.moveToNext()) {
                // Each row is rebuilt from its JSON by Gson.
                books.add(GsonHolder.getInstance().getGson().fromJson(c.getString(0), Book.class));
            }
        } finally {
            c.close();
        }
        return books;
    }

    public void deleteHistoryRead() {
        db.execSQL("DELETE FROM history_read");
    }

    public void deleteHistoryRead(Book book) {
        // The id is converted with String.valueOf to match how saveHistoryRead stored it.
        db.execSQL("DELETE FROM history_read WHERE id = ?", new Object[]{String.valueOf(book.getId())});
    }
}
