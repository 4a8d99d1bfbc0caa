package com.tormevex.rtool.localbook.data;

import android.os.Handler;
import android.os.Looper;

import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.ToastUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens local book files (.txt, .epub, .html/.htm) into chapters off the main thread, and keeps the
 * local shelf (in HSQLDataMan) and the last storage scan (pref "recent_scan_local_book").
 */
public class LocalBookMgr extends SuperDataMan {

    public interface OpenBookListener {
        void open(LocalBook book);
    }

    private static LocalBookMgr localBookMgr;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized LocalBookMgr getLocalBookMgr() {
        if (localBookMgr == null) {
            localBookMgr = new LocalBookMgr();
        }
        return localBookMgr;
    }

    /** A book for the file by its type, titled with the file name, not yet read; null for other types. */
    public LocalBook createLocalBook(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        if ("htm".equals(type)) {
            type = "html";
        }
        LocalBook book;
        if ("epub".equals(type)) {
            book = new EPubLocalBook();
        } else if ("txt".equals(type) || "html".equals(type)) {
            book = new LocalBook();
        } else {
            return null;
        }
        book.setLocalPath(path);
        book.setType(type);
        book.setTitle(dot > 0 ? name.substring(0, dot) : name);
        return book;
    }

    public void openLocalBook(final String path, final com.tormevex.rtool.localbook.data.OpenBookListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LocalBook book = createLocalBook(path);
                OpenBookResult result;
                if (!new File(path).isFile()) {
                    result = new OpenBookResult(404, "文件不存在");
                } else if (book == null) {
                    result = new OpenBookResult(415, "不支持此文件");
                } else {
                    try {
                        book.load();
                        result = book.getChapters().isEmpty() ? new OpenBookResult(204, "图书没有内容")
                                : new OpenBookResult(OpenBookResult.OK, null);
                    } catch (Exception e) {
                        result = new OpenBookResult(500, "无法打开此图书");
                    }
                }
                final OpenBookResult r = result;
                final LocalBook b = r.getCode() == OpenBookResult.OK ? book : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.open(r, b);
                    }
                });
            }
        });
    }

    /** As above for a listener that takes only the book: the reason of a failure is shown as a toast. */
    public void openLocalBook(String path, final OpenBookListener listener) {
        openLocalBook(path, new com.tormevex.rtool.localbook.data.OpenBookListener() {
            @Override
            public void open(OpenBookResult result, LocalBook book) {
                if (result.getMsg() != null) {
                    ToastUtil.show(result.getMsg());
                }
                listener.open(book);
            }
        });
    }

    public void saveLocalBook(LocalBook book) {
        HSQLDataMan.getDbDataManager().saveLocalBook(book);
    }

    public void saveLocalBook(String path) {
        LocalBook book = createLocalBook(path);
        if (book != null) {
            saveLocalBook(book);
        }
    }

    public boolean isSavedLocalBook(String path) {
        return HSQLDataMan.getDbDataManager().isExistLocalBook(path);
    }

    /** Brings a book that is on the shelf to its front; a path not on the shelf is left alone. */
    public void toggleLocalBookPath(String path) {
        HSQLDataMan.getDbDataManager().touchLocalBook(path);
    }

    public void saveLastScanFile(List<String> paths) {
        savePref("recent_scan_local_book", GsonHolder.getInstance().getGson().toJson(paths));
    }
}
