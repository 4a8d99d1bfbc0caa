/*
 * Holds one local file's shelf metadata and chapter list. load splits the decoded text into
 * chapters as character ranges, and readChapter turns a range into simple HTML paragraphs or
 * returns an .html file whole. The text is decoded once per instance, with the charset from
 * EncodingDetect or UTF-8, and cached in a transient field so it is not serialized.
 * chaptorContentByIndex prefers content already set on a chapter and turns read failures into
 * null.
 */
package com.tormevex.rtool.localbook.data;

import com.tormevex.rtool.dushu.EncodingDetect;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A book file on the device (.txt split into chapters at its headings, .html as one chapter) with
 * the shelf's title, author, description and cover. Chapter text is read from the file on demand.
 */
public class LocalBook implements Serializable {
    private static final Pattern HEADING = Pattern.compile(
            "^[ \\t\\u3000]*(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章节回卷集部篇]|[Cc]hapter\\s*\\d+).{0,30}$", Pattern.MULTILINE);
    /**
     * (?is) ignores case and lets the dot cross newlines, so a title split over lines is still
     * found; the lazy group stops at the first closing tag.
     */
    private static final Pattern HTML_TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    /**
     * The minimum characters per part when a .txt has no headings.
     */
    private static final int PART_SIZE = 8000;

    private String title;
    private String author;
    private String descripation;
    private String mainImage;
    private String localPath;
    private String type;
    private String charset;
    private List<LocalBookChapter> chapters = new ArrayList<LocalBookChapter>();
    private transient String text;

    public String id() {
        return localPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescripation() {
        return descripation;
    }

    public void setDescripation(String descripation) {
        this.descripation = descripation;
    }

    public String getMainImage() {
        return mainImage;
    }

    public void setMainImage(String mainImage) {
        this.mainImage = mainImage;
    }

    public String getLocalPath() {
        return localPath;
    }

    void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean add() {
        return "add".equalsIgnoreCase(type);
    }

    public List<LocalBookChapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<LocalBookChapter> chapters) {
        this.chapters = chapters;
    }

    public LocalBookChapter chapterByIndex(int index) {
        return index >= 0 && index < chapters.size() ? chapters.get(index) : null;
    }

    public String chapterTitle(int index) {
        LocalBookChapter chapter = chapterByIndex(index);
        return chapter == null ? null : chapter.getName();
    }

    public String getChapterInfo(int index) {
        String name = chapterTitle(index);
        // Numbering is 1-based. Index 2 of 10 chapters named " 第三章 " gives "第3/10章 第三章"; with no
        // name only the count remains.
        return "第" + (index + 1) + "/" + chapters.size() + "章" + (name == null ? "" : " " + name.trim());
    }

    public boolean hasNext(int index) {
        return index + 1 < chapters.size();
    }

    public String baseDir() {
        // A file URL for the folder holding the book, ending in a slash.
        return "file://" + new File(localPath).getParent() + "/";
    }

    public String chaptorPathByIndex(int index) {
        // Plain books read every chapter from the book file itself.
        return localPath;
    }

    /** The chapter as HTML: the content set for upload when there is one, else read from the file. */
    public String chaptorContentByIndex(int index) {
        LocalBookChapter chapter = chapterByIndex(index);
        if (chapter == null) {
            return null;
        }
        if (chapter.getContent() != null) {
            return chapter.getContent();
        }
        try {
            return readChapter(chapter);
        } catch (IOException e) {
            return null;
        }
    }

    String readChapter(LocalBookChapter chapter) throws IOException {
        String source = text();
        // An .html book is returned whole, ignoring the chapter range.
        if ("html".equals(type)) {
            return source;
        }
        StringBuilder html = new StringBuilder();
        // The chapter's [start, end) slice of the cached text, split on any of the three
        // line-ending styles.
        for (String line : source.substring(chapter.getStart(), chapter.getEnd()).split("\r\n|\r|\n")) {
            // Full-width spaces become plain ones before trimming, so indentation disappears and
            // blank lines are dropped.
            line = line.replace('\u3000', ' ').trim();
            if (line.length() > 0) {
                // & is escaped first so the entities added by the next two replaces are not
                // escaped twice.
                html.append("<p>").append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>\n");
            }
        }
        return html.toString();
    }

    /** Reads the file's chapters; a .txt is cut at lines like "第一章 ..." or, without any, into parts. */
    void load() throws IOException {
        String source = text();
        chapters = new ArrayList<LocalBookChapter>();
        // A nonblank <title> replaces the file-name title, and the whole text becomes one chapter.
        if ("html".equals(type)) {
            Matcher m = HTML_TITLE.matcher(source);
            if (m.find() && m.group(1).trim().length() > 0) {
                title = m.group(1).trim();
            }
            chapters.add(new LocalBookChapter(title, localPath, 0, source.length()));
            return;
        }
        Matcher m = HEADING.matcher(source);
        int start = 0;
        String name = null;
        while (m.find()) {
            // A range starting at a heading always holds that heading, so only blank text before
            // the first heading is left out; nonblank text there becomes "前言".
            if (source.substring(start, m.start()).trim().length() > 0) {
                chapters.add(new LocalBookChapter(name == null ? "前言" : name, localPath, start, m.start()));
            }
            name = m.group().trim();
            // Each chapter starts at its heading, so the heading line is its first paragraph.
            start = m.start();
        }
        if (name == null) {
            while (start < source.length()) {
                // Without headings, parts run at least PART_SIZE characters and end just after the
                // next newline. With 20000 characters, the first part ends after the first newline
                // at or beyond 8000. Math.min keeps the search inside the text, and with no
                // newline left, -1 + 1 = 0 makes the rest one part. An empty file gives no
                // chapters.
                int end = source.indexOf('\n', Math.min(start + PART_SIZE, source.length() - 1)) + 1;
                end = end <= 0 ? source.length() : end;
                chapters.add(new LocalBookChapter("第" + (chapters.size() + 1) + "部分", localPath, start, end));
                start = end;
            }
        } else if (source.substring(start).trim().length() > 0) {
            chapters.add(new LocalBookChapter(name, localPath, start, source.length()));
        }
    }

    private String text() throws IOException {
        if (text == null) {
            // The charset is detected once per instance; a null, illegal or unsupported name makes
            // Charset.forName throw, which falls back to UTF-8.
            if (charset == null) {
                charset = EncodingDetect.getJavaEncode(localPath);
                try {
                    Charset.forName(charset);
                } catch (RuntimeException e) {
                    charset = "UTF-8";
                }
            }
            text = new String(Files.readAllBytes(new File(localPath).toPath()), charset);
            // A decoded byte order mark is dropped, or a heading at the very start could not
            // match, since it is not among the allowed indent characters.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
        }
        return text;
    }
}
