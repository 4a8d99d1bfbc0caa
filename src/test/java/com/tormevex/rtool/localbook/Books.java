/*
 * Test fixtures that write books into the emulated external storage and clear the local-book state
 * between tests. reset reaches into HSQLDataMan's private static instance by reflection, closes
 * the database it holds, nulls it and turns off BookDataMan.editableAtLocal. dir, txt, epub and
 * write create folders and files that the tests point the screens at; epub writes its text entries
 * through put.
 */
package com.tormevex.rtool.localbook;

import android.os.Environment;

import com.tormevex.rtool.book.data.BookDataMan;
import com.tormevex.rtool.localbook.data.HSQLDataMan;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test books written into the device storage, and the reset of the local-book singletons between tests. */
public final class Books {
    private Books() {
    }

    /** Forgets the shelf database opened under an earlier test's app and the shelf's edit mode. */
    public static void reset() throws Exception {
        // Both fields are private, so they are read through reflection after setAccessible.
        java.lang.reflect.Field f = HSQLDataMan.class.getDeclaredField("dbDataManager"), db = HSQLDataMan.class.getDeclaredField("db");
        f.setAccessible(true);
        db.setAccessible(true);
        // On the first test no instance exists yet, so there is nothing to close.
        if (f.get(null) != null) {
            ((android.database.sqlite.SQLiteDatabase) db.get(f.get(null))).close();
        }
        // Nulled after closing, so nothing later reaches the closed database through this field.
        f.set(null, null);
        BookDataMan.editableAtLocal = false;
    }

    public static File dir(String path) {
        // mkdirs is a no-op for an existing folder, so repeated calls across tests are fine.
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        dir.mkdirs();
        return dir;
    }

    /** A .txt with the given chapter headings, each followed by lines of text. */
    public static File txt(File dir, String name, String charset, int lines, String... headings) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String h : headings) {
            sb.append(h).append("\r\n");
            for (int i = 0; i < lines; i++) {
                sb.append("\u3000\u3000春眠不觉晓，处处闻啼鸟。<").append(h).append(i + 1).append(">\r\n");
            }
        }
        File f = new File(dir, name);
        // Encoded in the given charset, so tests can write files in encodings other than UTF-8.
        Files.write(f.toPath(), sb.toString().getBytes(Charset.forName(charset)));
        return f;
    }

    /** An EPUB 2 book with two chapters named in its NCX, a cover and some padding (over 10 KB). */
    public static File epub(File dir, String name, String title) throws Exception {
        File f = new File(dir, name);
        // Closing the ZipOutputStream writes the archive's central directory, so the file is
        // readable only after this block.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            // The mimetype entry is written first, as the EPUB container format expects.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The spine lists c2 before c1, while the NCX lists c1 first, so readers taking
            // chapter order from the NCX and from the spine disagree.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<metadata><dc:title>" + title + "</dc:title><dc:creator>王维</dc:creator><meta name=\"cover\" content=\"cov\"/></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c1\" href=\"text/c1.xhtml\"/><item id=\"c2\" href=\"text/c2.xhtml\"/><item id=\"cov\" href=\"images/cover.png\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c2\"/><itemref idref=\"c1\"/></spine></package>");
            // The second navPoint's src carries a #top fragment after the file name.
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                    + "<navPoint id=\"n1\"><navLabel><text>山居秋暝</text></navLabel><content src=\"text/c1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\"><navLabel><text>鸟鸣涧</text></navLabel><content src=\"text/c2.xhtml#top\"/></navPoint></navMap></ncx>");
            put(zip, "OEBPS/text/c1.xhtml", "<html><head><title>c1</title></head><body><p>空山新雨后</p></body></html>");
            put(zip, "OEBPS/text/c2.xhtml", "<html><head><title>c2</title></head><body><p>人闲桂花落</p></body></html>");
            // A fixed seed makes the 12000 padding bytes identical on every run; they fill the
            // cover entry and push the file past 10 KB.
            byte[] pad = new byte[12000];
            new Random(7).nextBytes(pad);
            zip.putNextEntry(new ZipEntry("OEBPS/images/cover.png"));
            zip.write(pad);
        }
        return f;
    }

    /**
     * Writes one named entry holding the text as UTF-8.
     */
    static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
    }

    /**
     * A plain UTF-8 file with exactly the given text.
     */
    public static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }
}
