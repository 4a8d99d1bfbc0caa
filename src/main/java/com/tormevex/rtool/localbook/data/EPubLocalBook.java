/*
 * Opens an .epub zip as a book. load reads container.xml to find the package file, then collects
 * its manifest items, spine order and metadata. It builds one chapter per spine entry that exists
 * in the zip, naming each from the NCX or nav table of contents and otherwise numbering it.
 * resolve turns every link into a zip entry name relative to the file holding it, so manifest,
 * spine and TOC keys meet on the same paths. load and readChapter each open and close their own
 * ZipFile on the book's path, and a cover is copied out once when the book has none.
 */
package com.tormevex.rtool.localbook.data;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An .epub book: container.xml names the package file, whose spine gives the chapters in reading
 * order and whose table of contents (NCX or EPUB 3 nav) names them. Chapters are read from the zip.
 */
public class EPubLocalBook extends LocalBook {

    /**
     * Index 1 up to the chapter count gives index - 1; 0, negatives and larger values give -1.
     */
    public int getPrevChapterIndex(int index) {
        return index > 0 && index <= getChapters().size() ? index - 1 : -1;
    }

    /**
     * hasNext needs index + 1 below the chapter count, so with 3 chapters 0 gives 1, 1 gives 2,
     * and 2 gives -1.
     */
    public int getNextChapterIndex(int index) {
        return index >= 0 && hasNext(index) ? index + 1 : -1;
    }

    /**
     * Each EPUB chapter has its own zip entry path, so an out-of-range index gives null rather
     * than the book file's path.
     */
    @Override
    public String chaptorPathByIndex(int index) {
        LocalBookChapter chapter = chapterByIndex(index);
        return chapter == null ? null : chapter.getPath();
    }

    @Override
    String readChapter(LocalBookChapter chapter) throws IOException {
        // A fresh ZipFile per chapter; the finally releases it even when the entry is missing and
        // read throws FileNotFoundException.
        ZipFile zip = new ZipFile(getLocalPath());
        try {
            // Chapter bytes are decoded as UTF-8 whatever their XML declaration says.
            return new String(read(zip, chapter.getPath()), "UTF-8");
        } finally {
            zip.close();
        }
    }

    @Override
    void load() throws IOException {
        ZipFile zip = new ZipFile(getLocalPath());
        try {
            String opf = null;
            // The first rootfile's full-path names the package file, and the loop stops as soon as
            // it is found.
            XmlPullParser p = parser(zip, "META-INF/container.xml");
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT && opf == null; ev = p.next()) {
                // localName drops any namespace prefix, so a prefixed rootfile tag matches too.
                if (ev == XmlPullParser.START_TAG && "rootfile".equals(localName(p.getName()))) {
                    opf = p.getAttributeValue(null, "full-path");
                }
            }
            if (opf == null) {
                throw new IOException("no rootfile in container.xml");
            }
            // hrefs maps manifest id to resolved zip path, and spine keeps the itemref ids in
            // reading order.
            Map<String, String> hrefs = new HashMap<String, String>();
            Map<String, String> meta = new HashMap<String, String>();
            List<String> spine = new ArrayList<String>();
            String tocId = null, navHref = null, coverId = null, coverHref = null;
            p = parser(zip, opf);
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = localName(p.getName());
                if ("item".equals(tag)) {
                    // Resolved against the package file's folder, e.g. "OEBPS/content.opf" with
                    // "Text/c1.xhtml" gives "OEBPS/Text/c1.xhtml".
                    String href = resolve(opf, p.getAttributeValue(null, "href"));
                    // String.valueOf turns a missing attribute into the text "null", so the
                    // substring checks below never see null.
                    String properties = String.valueOf(p.getAttributeValue(null, "properties"));
                    hrefs.put(p.getAttributeValue(null, "id"), href);
                    if (properties.contains("cover-image")) {
                        coverHref = href;
                    }
                    if (properties.contains("nav")) {
                        navHref = href;
                    }
                } else if ("itemref".equals(tag)) {
                    spine.add(p.getAttributeValue(null, "idref"));
                } else if ("spine".equals(tag)) {
                    // The spine's toc attribute names the NCX by manifest id.
                    tocId = p.getAttributeValue(null, "toc");
                } else if ("meta".equals(tag) && "cover".equals(p.getAttributeValue(null, "name"))) {
                    // The meta cover gives a manifest id, used later only when no item carries the
                    // cover-image property.
                    coverId = p.getAttributeValue(null, "content");
                } else if (("title".equals(tag) || "creator".equals(tag) || "description".equals(tag)) && !meta.containsKey(tag)) {
                    meta.put(tag, text(p));
                }
            }
            if (!isEmpty(meta.get("title"))) {
                setTitle(meta.get("title"));
            }
            if (!isEmpty(meta.get("creator"))) {
                setAuthor(meta.get("creator"));
            }
            if (!isEmpty(meta.get("description"))) {
                // Markup inside the description is stripped by the tag regex.
                setDescripation(meta.get("description").replaceAll("<[^>]*>", ""));
            }
            // The NCX wins when its id is in the manifest, then the nav document; with neither,
            // every chapter gets a numbered name.
            String toc = tocId != null && hrefs.containsKey(tocId) ? hrefs.get(tocId) : navHref;
            Map<String, String> names = toc == null ? new HashMap<String, String>() : readToc(zip, toc);
            List<LocalBookChapter> chapters = new ArrayList<LocalBookChapter>();
            for (String idref : spine) {
                String href = hrefs.get(idref);
                // Spine entries whose item is missing from the manifest or the zip are skipped, so
                // generated numbers count only the kept chapters.
                if (href != null && zip.getEntry(href) != null) {
                    String name = names.get(href);
                    // Names match on resolved path with the fragment dropped, so a TOC link
                    // "c1.xhtml#s2" names "c1.xhtml"; the fallback is "第N节" with N from 1, and the
                    // range is 0, 0 because each chapter is a whole entry.
                    chapters.add(new LocalBookChapter(name != null ? name : "第" + (chapters.size() + 1) + "节", href, 0, 0));
                }
            }
            setChapters(chapters);
            if (coverHref == null && coverId != null) {
                coverHref = hrefs.get(coverId);
            }
            // An existing main image, such as one restored from the shelf, is kept, and nothing is
            // extracted.
            if (isEmpty(getMainImage()) && coverHref != null && zip.getEntry(coverHref) != null) {
                saveCover(zip, coverHref);
            }
        } catch (IOException e) {
            // IOExceptions pass through unchanged and parser or other errors are wrapped, so
            // callers handle IOException only.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            zip.close();
        }
    }

    /**
     * Maps each resolved target path to its first label. In an NCX the text element comes before
     * its content src, so the label carries over to it; in a nav document each a supplies both
     * href and text.
     */
    private static Map<String, String> readToc(ZipFile zip, String toc) throws Exception {
        Map<String, String> names = new HashMap<String, String>();
        XmlPullParser p = parser(zip, toc);
        String label = null;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = localName(p.getName());
            if ("text".equals(tag)) {
                // The label stays set until the next text element, so the following content tag
                // uses it.
                label = text(p);
            } else if ("content".equals(tag) || "a".equals(tag)) {
                String href = resolve(toc, p.getAttributeValue(null, "content".equals(tag) ? "src" : "href"));
                if ("a".equals(tag)) {
                    // The href is taken first because text(p) moves the parser past the element's
                    // attributes.
                    label = text(p);
                }
                // The first label for a path wins, so later entries pointing into the same file
                // keep the earlier name.
                if (href != null && label != null && label.length() > 0 && !names.containsKey(href)) {
                    names.put(href, label);
                }
            }
        }
        return names;
    }

    private void saveCover(ZipFile zip, String href) throws IOException {
        int dot = href.lastIndexOf('.');
        // The name is the hex hashCode of the book's path plus the image's extension, so reloading
        // the same book writes the same file again.
        File cover = EPubBookMgr.getDataMan().file("covers",
                Integer.toHexString(getLocalPath().hashCode()) + (dot < 0 ? "" : href.substring(dot)));
        OutputStream out = new FileOutputStream(cover);
        try {
            out.write(read(zip, href));
        } finally {
            out.close();
        }
        setMainImage(cover.getPath());
    }

    private static XmlPullParser parser(ZipFile zip, String name) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        // A null encoding leaves the parser to find the encoding from the XML declaration or byte
        // order mark.
        p.setInput(new ByteArrayInputStream(read(zip, name)), null);
        return p;
    }

    private static byte[] read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        // This FileNotFoundException is an IOException, so load passes it on unchanged.
        if (entry == null) {
            throw new FileNotFoundException(name);
        }
        InputStream in = zip.getInputStream(entry);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The whole entry is buffered in memory, 8 KB at a time, until read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** All text inside the element the parser stands on, leaving it on that element's end tag. */
    private static String text(XmlPullParser p) throws Exception {
        // The loop ends only at the END_TAG on the start element's own depth, so nested text is
        // included, e.g. "<title>A <i>B</i></title>" gives "A B".
        int depth = p.getDepth();
        StringBuilder sb = new StringBuilder();
        while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth) {
            if (p.getEventType() == XmlPullParser.TEXT) {
                sb.append(p.getText());
            }
        }
        return sb.toString().trim();
    }

    private static String localName(String name) {
        // Without a colon indexOf is -1 and substring(0) keeps the whole name; "dc:title" gives
        // "title".
        return name.substring(name.indexOf(':') + 1);
    }

    /** The zip entry a link points to, relative to the file it stands in; the #fragment is dropped. */
    static String resolve(String from, String href) {
        if (href == null) {
            return null;
        }
        int hash = href.indexOf('#');
        // Uri.decode turns escapes such as %20 into the characters that zip entry names hold.
        href = Uri.decode(hash < 0 ? href : href.substring(0, hash));
        List<String> parts = new ArrayList<String>();
        // The link is joined to the folder of from. "OEBPS/toc.ncx" with "../Text/a.xhtml" gives
        // "Text/a.xhtml". A ".." above the root, empty segments and "." segments are dropped, and
        // a from without a slash resolves from the zip root.
        for (String part : (from.substring(0, from.lastIndexOf('/') + 1) + href).split("/")) {
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (part.length() > 0 && !".".equals(part)) {
                parts.add(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(sb.length() > 0 ? "/" : "").append(part);
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
