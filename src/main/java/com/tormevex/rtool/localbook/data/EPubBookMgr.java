package com.tormevex.rtool.localbook.data;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Files the local-book part writes under the app's folder: upload copies of books and EPUB covers. */
public class EPubBookMgr {
    private static EPubBookMgr dataMan;
    private int sequence;

    public static synchronized EPubBookMgr getDataMan() {
        if (dataMan == null) {
            dataMan = new EPubBookMgr();
        }
        return dataMan;
    }

    /** A new file name that a book is written into before it is uploaded. */
    public File createUploadBook() {
        return createUploadBooks(1).get(0);
    }

    public synchronized List<File> createUploadBooks(int count) {
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < count; i++) {
            files.add(file("upload", "book" + System.currentTimeMillis() + "_" + (sequence++) + ".json"));
        }
        return files;
    }

    File file(String folder, String name) {
        return new File(folder(folder), name);
    }

    private File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "tatatimes/dushu/" + name);
        dir.mkdirs();
        return dir;
    }
}
