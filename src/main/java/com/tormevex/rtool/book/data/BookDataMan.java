/*
 * Acts as a single shared data manager for the book reader. Reading progress, bookmarks, read-book
 * ids, language choices and cached listings are kept as JSON strings in preferences through the
 * inherited getPref and savePref. Whole books, related-book lists and chapter text are kept as
 * files under BOOK_PATH. Each network method builds a query URL and passes it to the inherited
 * handle method together with a converter that turns the response text into a model object. On a
 * caught parse failure the hot-word converter returns an empty list and every other converter
 * returns null. cacheAllBookChapters joins the two halves by fetching a book and its chapters and
 * writing the results into the file cache.
 */
package com.tormevex.rtool.book.data;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.book.BookCategoryItem;
import com.tormevex.rtool.book.RelativeKeywords;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.IHttpJsonConvert;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.BeanMapper;
import com.tormevex.rtool.util.TextCodec;
import com.tormevex.rtool.util.ToastUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BookDataMan extends SuperDataMan {
    /**
     * Ids of books the user has opened. The list starts empty and is replaced by the list parsed
     * from preferences each time getReadedBook runs, so stored ids are visible only after that
     * call.
     */
    private List<String> readedBooks = new ArrayList();
    /**
     * Fixed storage directory for every file cache. All file helpers build paths as BOOK_PATH +
     * "/" + name.
     */
    public static final String BOOK_PATH = "/sdcard/readerapp/dushu/book";
    /**
     * Created lazily by getBookDataMan and then reused for the life of the process.
     */
    private static BookDataMan bookDataMan;
    public static boolean editable = false;
    public static boolean editableAtLocal = false;

    /**
     * Private so the only way to get an instance is getBookDataMan.
     */
    private BookDataMan() {

    }

    /**
     * 删除所有本地的数据
     */
    public void deleteCache() {
        // Removes only the direct children of the cache directory. File.delete fails on a
        // non-empty subdirectory, so such folders and their contents remain.
        File file = new File(BOOK_PATH);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files)
                f.delete();
        }

    }

    /**
     * Checks only the in-memory list. Before getReadedBook or addReadedBook has run, this returns
     * false for every id, even ids stored in preferences.
     */
    public boolean isReadedBook(String id) {
        return readedBooks.contains(id);
    }

    public List<String> getReadedBook() {
        // The "[]" default makes a first run parse to an empty list instead of null.
        String booksStr = getPref("config_book_readed_bookinfo", "[]");
        // Parsing with the raw List.class gives a list of plain JSON values. The method returns
        // this shared field itself, so callers that add to the result change readedBooks directly.
        readedBooks = GsonHolder.getInstance().getGson().fromJson(booksStr, List.class);
        return readedBooks;
    }

    public void putCacheLastIndexBook(BooksList indexBooks) {
        // Stores the whole index listing as one JSON string, which getCacheLastIndexBook reads
        // back.
        savePref("config_book_index", GsonHolder.getInstance().getGson().toJson(indexBooks));
    }

    public void saveLanguageType(Long bookId, int languageType) {
        // Uses one key per book; for example, book 42 is stored under
        // "config_book_languagetype_42". getLanguageType reads the same key and defaults to 0.
        savePref("config_book_languagetype_" + bookId, languageType);
    }

    public void setFirstDefaultBookIndex(int index) {
        savePref("config_book_index_default", index);
    }

    //判断是否第一次加载
    public boolean isFirstDefaultBookIndex() {
        // Returns true while nothing is stored or the stored index is 0. Storing any nonzero index
        // with setFirstDefaultBookIndex makes it false, while storing 0 keeps it true.
        return getPref("config_book_index_default", 0) == 0;
    }

    public int getLanguageType(Long bookId) {
        return getPref("config_book_languagetype_" + bookId, 0);
    }

    public BooksList getCacheLastIndexBook() {
        // The "{}" default makes Gson return an empty BooksList with default fields rather than
        // null when nothing has been cached.
        String book = getPref("config_book_index", "{}");
        return GsonHolder.getInstance().getGson().fromJson(book, BooksList.class);
    }

    public BookInfo getBookInfo(String id) {
        // The "{}" default means a BookInfo with default fields is returned even for an unknown
        // id. markBookPosition relies on this when it sets fields without a null check.
        String bookStr = getPref("config_book_bookinfo_" + id, "{}");
        return GsonHolder.getInstance().getGson().fromJson(bookStr, BookInfo.class);
    }

    /**
     * Reads the same key with the same parsing as getBookInfo, so both methods return equal
     * results.
     */
    public BookInfo getlocalBookInfo(String id) {
        String bookStr = getPref("config_book_bookinfo_" + id, "{}");
        return GsonHolder.getInstance().getGson().fromJson(bookStr, BookInfo.class);
    }

    /**
     * Runs the read-modify-write of the stored BookInfo on a new background thread. The caller
     * returns at once, and the saved position may not be written yet when this method returns.
     */
    public void markBookPosition(final String bookid, final int position, final double offset, final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BookInfo info = getBookInfo(bookid);
                info.setLastPos(position);
                info.setOffset(offset);
                info.setPage(page);
                String newStr = GsonHolder.getInstance().getGson().toJson(info);
                savePref("config_book_bookinfo_" + bookid, newStr);
            }
        }).start();
    }

    /*
    获取该书籍对应的书签列表
     */
    public List<BookMark> getBookMarks(String id) {
        // An empty default means "no bookmarks yet", and in that case the method returns a new
        // empty list.
        String bookStr = getPref("bookmarks_ids_" + id, "");
        List<BookMark> bookmarks = new ArrayList();
        if (!TextUtils.isEmpty(bookStr)) {
            // The raw List.class parse yields maps, not BookMark objects. They are wrapped under
            // "datas" to match the map shape that BeanMapper.toList receives for server responses
            // in this class.
            List tempLst = GsonHolder.getInstance().getGson().fromJson(bookStr, List.class);
            Map datas = new HashMap();
            datas.put("datas", tempLst);
            bookmarks = BeanMapper.toList(BookMark.class, datas);
        }
        return bookmarks;
    }

    /**
     * A bookmark is identified only by the pair (index, page); label and offset are ignored. With
     * marks at (3,2) and (3,5), the call (id, 3, 5) returns true and (id, 2, 3) returns false.
     */
    public boolean containBookMarks(String id, int index, int page) {
        boolean result = false;
        List<BookMark> lst = getBookMarks(id);
        for (BookMark mark : lst) {
            int tmpIndex = mark.getIndex();
            int tmpPage = mark.getPage();
            if (index == tmpIndex && page == tmpPage) {
                result = true;//已经存在对应的书签了
                break;
            }
        }
        return result;
    }

    /**
     * Removes every mark that matches the pair. The list is saved again even when nothing matched.
     */
    public void deleteBookMark(String id, int index, int page) {
        List<BookMark> lst = getBookMarks(id);
        Iterator<BookMark> iterator = lst.iterator();
        while (iterator.hasNext()) {
            BookMark mark = iterator.next();
            int tmpIndex = mark.getIndex();
            int tmpPage = mark.getPage();
            if (index == tmpIndex && page == tmpPage) {
                iterator.remove();
            }
        }
        saveBookMarks(id, lst);
    }

    /**
     * Returns the new mark's position in the stored list. For example, a book with 2 marks gets
     * the new mark at position 2. The method returns -1 and saves nothing when a mark with the
     * same index and page already exists.
     */
    public int addBookMarks(String id, String label, int index, int page, double offset) {
        if (!containBookMarks(id, index, page)) {
            List<BookMark> lst = getBookMarks(id);
            BookMark mark = new BookMark();
            mark.setIndex(index);
            mark.setPage(page);
            mark.setLabel(label);
            mark.setOffset(offset);
            lst.add(mark);
            saveBookMarks(id, lst);
            return lst.size() - 1;
        }
        return -1;
    }

    /**
     * Overwrites the whole bookmark list for the book under its per-book key.
     */
    private void saveBookMarks(String id, List<BookMark> lst) {
        String bookmarkStr = GsonHolder.getInstance().getGson().toJson(lst);
        savePref("bookmarks_ids_" + id, bookmarkStr);
    }

    public void addReadedBook(String id, Book book) {
        // books is the same list object as readedBooks after this call, so the id added below is
        // included in the JSON that gets saved.
        List books = getReadedBook();
        if (!readedBooks.contains(id)) {
            readedBooks.add(id);
            savePref("config_book_readed_bookinfo", GsonHolder.getInstance().getGson().toJson(books));
            BookInfo info = getBookInfo(id);
            // A fresh BookInfo built from the book is stored only when no entry exists yet, so an
            // existing saved position survives a repeat call.
            if (getPref("config_book_bookinfo_" + id, null) == null) {
                info = new BookInfo(book);
                String newStr = GsonHolder.getInstance().getGson().toJson(info);
                savePref("config_book_bookinfo_" + id, newStr);
            }
        }
    }

    public void pullBookByBookId(Long id, HttpModuleHandleListener listener) {
        Book book = new Book();
        String url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQuerySimpleDetailBookHandler&id=" + id;
        // The converter returns null for any parse exception, so the listener cannot tell a
        // malformed response from an empty one.
        handle(url, book, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                BookData o = null;
                try {
                    o = GsonHolder.getInstance().getGson().fromJson(strData, BookData.class);
                } catch (Exception e) {

                }

                return o;
            }
        });
    }
    public void pullRelevantBookByBookId(Long id, HttpModuleHandleListener listener) {
        Book book = new Book();
        String url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryRelevantBookHandler&id=" + id;
        handle(url, book, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                List<Book> o = null;
                try {
                    // The response is parsed into a generic map, and BeanMapper.toList converts
                    // that map into Book objects.
                    Map datas = GsonHolder.getInstance().getGson().fromJson(strData, HashMap.class);
                    o = BeanMapper.toList(Book.class,datas);
                } catch (Exception e) {

                }

                return o;
            }
        });
    }
    public void pullDefaultIndexBooks(HttpModuleHandleListener listener) {
        Book book = new Book();
        String url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryDefaultBooksHandler";
        handle(url, book, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                List<Book> o = null;
                try {
                    Map datas = GsonHolder.getInstance().getGson().fromJson(strData, HashMap.class);
                    o = BeanMapper.toList(Book.class,datas);
                } catch (Exception e) {

                }

                return o;
            }
        });
    }

    public void pullBookChapterById(Long chapterId, HttpModuleHandleListener listener) {
        Book book = new Book();
        String url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryEncryptDetailBookChapterHandler&id=" + chapterId;
        handle(url, book, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                BookChapterData result = null;
                try {
                    result = GsonHolder.getInstance().getGson().fromJson(strData, BookChapterData.class);
                    // When the chapter text is non-empty, it is passed through TextCodec.decode
                    // and then TextCodec.decrypt, and the plain result replaces the content. Any
                    // exception, including a missing datas object, makes the whole result null.
                    String con = result.getDatas().getContent();
                    if(!TextUtils.isEmpty(con)){
                        con = TextCodec.decode(con);
                        con = TextCodec.decrypt(con);
                        result.getDatas().setContent(con);
                    }
                } catch (Exception ex) {
                    result = null;
                }
                return result;
            }
        });
    }

    public void pullBookIndex(HttpModuleHandleListener listener) {
        Book book = new Book();
        String url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryBookIndexHandler";
        handle(url, book, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                BooksList o = null;
                try {
                    o = GsonHolder.getInstance().getGson().fromJson(strData, BooksList.class);
                } catch (Exception e) {

                }

                return o;
            }
        });
    }

    /**
     * Caches each mall listing under its own type key, for example "cache_book_mall_" + type.
     */
    public void putCacheBookMall(String type,BookMall mall){
        String s = GsonHolder.getInstance().getGson().toJson(mall);
        savePref("cache_book_mall_"+type,s);
    }

    public BookMall getCacheBookMall(String type){
        BookMall mall = null;
        String temp = getPref("cache_book_mall_"+type, "");
        // Returns null when nothing is cached, unlike getCacheLastIndexBook, which returns an
        // empty object.
        if(!TextUtils.isEmpty(temp)){
            mall = GsonHolder.getInstance().getGson().fromJson(temp,BookMall.class);
        }
        return mall;
    }
    public void pullBookMall(String type,HttpModuleHandleListener listener){
        Book book = new Book();
        // Uses the same handler as pullBookIndex, adds the type parameter, and parses the response
        // as a BookMall.
        String url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryBookIndexHandler&type="+type;
        handle(url, book, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                BookMall o = null;
                try {
                    o = GsonHolder.getInstance().getGson().fromJson(strData, BookMall.class);
                } catch (Exception e) {

                }

                return o;
            }
        });
    }

    /**
     * synchronized so that two threads calling this for the first time at once still create only
     * one instance.
     */
    public synchronized static BookDataMan getBookDataMan() {
        if (bookDataMan == null)
            bookDataMan = new BookDataMan();
        return bookDataMan;
    }

    /**
     * Creates the whole directory chain when it is missing. The file readers and writers call this
     * before they touch a file.
     */
    private void checkCacheBase() {
        File file = new File(BOOK_PATH);
        if (!file.exists())
            file.mkdirs();
    }

    public static boolean isExistFile(String fileName) {
        String file = BOOK_PATH + "/" + fileName;
        return new File(file).exists();
    }


    public static String getFile(String fileName) {
        return BOOK_PATH + "/" + fileName;
    }

    public void putCacheBook(Book book) {
        // Books with no chapter list, or an empty one, are never written, so getCacheBook finds
        // nothing for them.
        if (book == null || book.getChapters() == null || book.getChapters().size() < 1) return;

        checkCacheBase();
        String file = getFile("book_" + book.getId() + ".txt");
        FileUtil.writeFileString(GsonHolder.getInstance().getGson().toJson(book), file);
    }

    public Book getCacheBook(Long bookId) {
        checkCacheBase();
        // The file name comes from the id; for example, id 7 reads "book_7.txt". Only
        // JsonSyntaxException is caught, and in that case the method returns null.
        String strByFile = FileUtil.getStrByFile(getFile("book_" + bookId + ".txt"));
        Book book = null;
        try {
            book = GsonHolder.getInstance().getGson().fromJson(strByFile, Book.class);
        } catch (JsonSyntaxException e) {

        }
        return book;
    }
    public void putCacheRelevantBook(List<Book> list, Book book) {
        // Nothing is written when the list is empty or the anchor book has no chapters. The file
        // is named after the anchor book's id, not after the books in the list.
        if (book == null || book.getChapters() == null || book.getChapters().size() < 1||list.isEmpty()) return;

        checkCacheBase();
        String file = getFile("relevant_book_" + book.getId() + ".txt");
        FileUtil.writeFileString(GsonHolder.getInstance().getGson().toJson(list), file);
    }
    public List<Book> getCacheRelevantBook(Long bookId) {
        checkCacheBase();
        String strByFile = FileUtil.getStrByFile(getFile("relevant_book_" + bookId + ".txt"));
        List<Book> book = null;
        try {
            // The TypeToken keeps the element type, so the elements come back as Book objects
            // rather than the maps that raw List.class parsing gives elsewhere.
            book = GsonHolder.getInstance().getGson().fromJson(strByFile, new TypeToken<List<Book>>() {}.getType());
        } catch (JsonSyntaxException e) {

        }
        return book;
    }
    public void queryIndexBooksByCategory(String code, int page, HttpModuleHandleListener listener) {
        Book book = new Book();
        String url = null;
        try {
            // The category code is URL-encoded into the query string. If encoding fails, the
            // listener gets onFail(null, null) and no request is sent.
            url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryBookIndexByCategoryHandler&code="
                    +URLEncoder.encode(code, "utf-8");
        } catch (UnsupportedEncodingException e) {
            listener.onFail(null,null);
            return;
        }
        handle(url, book, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                BooksList o = null;
                try {
                    o = GsonHolder.getInstance().getGson().fromJson(strData, BooksList.class);
                } catch (JsonSyntaxException e) {

                }

                return o;
            }
        });
    }
    public void queryBooksByCategory(String k, int page, HttpModuleHandleListener listener) {
        Book book = new Book();
        String url = null;
        try {
            // Both page and the encoded keyword go into the URL. For example, page 2 with k "a b"
            // ends in "&page=2&k=a+b".
            url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryBookByCategoryHandler&page="
                    + page+"&k="+URLEncoder.encode(k, "utf-8");
        } catch (UnsupportedEncodingException e) {
            listener.onFail(null, null);
            return;
        }
        handle(url, book, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                BooksList o = null;
                try {
                    o = GsonHolder.getInstance().getGson().fromJson(strData, BooksList.class);
                } catch (JsonSyntaxException e) {

                }

                return o;
            }
        });
    }

    public void queryBooksByType(String k, int page, HttpModuleHandleListener listener) {
        Book book = new Book();
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        String url = null;
        try {
            url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryBookByTypeHandler&page="
                    + page;
            // Here the encoded keyword travels in the parameter list handed to handle, while page
            // stays in the URL.
            paramsList.add(new BasicNameValuePair("k", URLEncoder.encode(k, "utf-8")));
        } catch (UnsupportedEncodingException e) {
            listener.onFail(null, null);
            return;
        }

        handle(url, paramsList, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                BooksList o = null;
                try {
                    o = GsonHolder.getInstance().getGson().fromJson(strData, BooksList.class);
                } catch (JsonSyntaxException e) {

                }

                return o;
            }
        });
    }

    public void queryBooksBySpecialType(String k, int page, HttpModuleHandleListener listener) {
        Book book = new Book();
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        String url = null;
        try {
            url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryBookByTypeBookHandler&page="
                    + page;
            // This method sends the encoded text as a "code" parameter, where queryBooksByType
            // sends "k".
            paramsList.add(new BasicNameValuePair("code", URLEncoder.encode(k, "utf-8")));
        } catch (UnsupportedEncodingException e) {
            listener.onFail(null, null);
            return;
        }

        handle(url, paramsList, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                BooksList o = null;
                try {
                    o = GsonHolder.getInstance().getGson().fromJson(strData, BooksList.class);
                } catch (JsonSyntaxException e) {

                }

                return o;
            }
        });
    }

    public void queryBook(String k, int page, HttpModuleHandleListener listener) {
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        try {
            // Unlike the other query methods, an encoding failure is swallowed here and the
            // request still goes out with whatever parameters were added before the failure.
            paramsList.add(new BasicNameValuePair("k", URLEncoder.encode(k, "utf-8")));
            paramsList.add(new BasicNameValuePair("page", String.valueOf(page)));
        } catch (UnsupportedEncodingException e) {

        }

        String url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryBookByKeywordHandler";
        handle(url, paramsList, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                BooksList o = null;
                try {
                    o = GsonHolder.getInstance().getGson().fromJson(strData, BooksList.class);
                } catch (JsonSyntaxException e) {

                }

                return o;
            }
        });
    }

    /**
     * Returns early when the chapter has no content. Otherwise the same text is written to the
     * "_ch", "_bi" and plain chapter files. isExistBookChapterCache and getCacheChapterContent
     * read only the plain file.
     */
    public void putCacheChapterContent(Long bookId, Long bookChapterId, BookChapter bookChapter) {
        checkCacheBase();
        if (TextUtils.isEmpty(bookChapter.getContent()) && TextUtils.isEmpty(bookChapter.getContent()))
            return;

        if (!TextUtils.isEmpty(bookChapter.getContent())) {
            String file = getFile("book_" + bookId + "_" + bookChapterId + "_ch.txt");
            FileUtil.writeFileString(bookChapter.getContent(), file);
        }

        if (!TextUtils.isEmpty(bookChapter.getContent())) {
            String file = getFile("book_" + bookId + "_" + bookChapterId + "_bi.txt");
            FileUtil.writeFileString(bookChapter.getContent(), file);
        }

        String file = getFile("book_" + bookId + "_" + bookChapterId + ".txt");
        FileUtil.writeFileString(bookChapter.getContent(), file);
    }

    public boolean isExistBookChapterCache(Long bookId, Long bookChapterId) {
        // The path is built the same way as the plain file in putCacheChapterContent; for example,
        // book 7, chapter 12 gives "book_7_12.txt".
        String file = getFile("book_" + bookId + "_" + bookChapterId + ".txt");
        return new File(file).exists();
    }

    public String getCacheChapterContent(Long bookId, BookChapter bookChapter) {
        // The chapter's getChapter value serves as the chapter id. This matches
        // cacheAllBookChapters, which passes chapter.getChapter() when it writes the file.
        String strByFile = FileUtil.getStrByFile(getFile("book_" + bookId + "_" + bookChapter.getChapter() + ".txt"));
        // The chapter's content is replaced only when the file has text. The raw file result is
        // returned either way.
        if (!TextUtils.isEmpty(strByFile))
            bookChapter.setContent(strByFile);
        return strByFile;
    }

    public void cacheAllBookChapters(final Book b) {
        if (b == null) return;

        // The book request and every chapter request are fired without waiting for one another, so
        // chapters may be written in any order and before the book file. Failures are ignored.
        getBookDataMan().pullBookByBookId(b.getId(), new HttpModuleHandleListener() {
            @Override
            public void onFail(Object tag, String strData) {

            }

            @Override
            public void onComplete(Object tag, Object data) {
                BookData book = (BookData) data;
                if (book != null && book.getDatas() != null) {
                    getBookDataMan().putCacheBook(book.getDatas());
                }
            }
        });

        if (b.getChapters() != null) {
            for (final BookChapter chapter : b.getChapters()) {

                getBookDataMan().pullBookChapterById(chapter.getChapter(), new HttpModuleHandleListener() {
                    @Override
                    public void onFail(Object tag, String strData) {

                    }

                    @Override
                    public void onComplete(Object tag, Object data) {
                        BookChapterData bookData = (BookChapterData) data;
                        if (bookData != null && bookData.getDatas() != null) {
                            if (!TextUtils.isEmpty(bookData.getDatas().getContent())) {
                                // The fetched data is copied into the caller's chapter object
                                // before that object is written to the chapter cache.
                                chapter.initContent(bookData.getDatas());
                                getBookDataMan().putCacheChapterContent(b.getId(), chapter.getChapter(), chapter);
                            } else {
                                // A missing or empty chapter text shows one toast for each such
                                // chapter.
                                ToastUtil.show("读取文章数据失败");
                            }
                        }
                    }
                });
            }
        }
    }

    public List<Book>  loadCacheBooks(String keyword){
        List<Book> bookLst = new ArrayList<>();
        String bookStr = getPref("dushu_book_by_category_"+keyword, "");
        if (!TextUtils.isEmpty(bookStr)) {
            // Uses the same "datas" wrapping as getBookMarks so BeanMapper can rebuild Book
            // objects from raw maps. The method returns an empty list when nothing is stored for
            // the keyword.
            List tempLst = GsonHolder.getInstance().getGson().fromJson(bookStr, List.class);
            Map datas = new HashMap();
            datas.put("datas", tempLst);
            bookLst = BeanMapper.toList(Book.class, datas);
        }
        return bookLst;
    }

    public void saveBooks(String keyword,List<Book> bookLst){
        // Writes the whole list under the keyword's key, replacing any earlier list for that
        // keyword.
        String bookStr =  GsonHolder.getInstance().getGson().toJson(bookLst);
        savePref("dushu_book_by_category_"+keyword, bookStr);
    }

    public void listHotwords(HttpModuleHandleListener listener) {
        String url = "http://dushuserver.example/dushuapi/api.s?"
                + "&h="
                + "DhuShuQueryBookHotWordHandler";
        Map<String, String> params = new HashMap<String, String>();
        // No parameters are sent; the handler name travels only in the URL.
        handle(url, params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {
                List<BookCategoryItem> hotwords = new ArrayList<>();
                try {
                    Map datas = GsonHolder.getInstance().getGson().fromJson(strData, HashMap.class);
                    hotwords = BeanMapper.toList(BookCategoryItem.class, datas);
                } catch (Exception e) {
                    // Failure yields an empty list rather than null, so this listener always
                    // receives a list.
                    hotwords = new ArrayList<>();
                }
                return hotwords;
            }
        });
    }

    public void pullQueryRelativeWord(String words, HttpModuleHandleListener listener) {
        String url = "http://dushuserver.example/dushuapi/api.s?h=DuShuQueryRelevantKeywordsHandler";

        List<NameValuePair> params = new ArrayList<>();
        // An empty search text sends no keyword parameter at all. An encoding exception is
        // swallowed and also leaves the parameter out.
        if (!TextUtils.isEmpty(words)) {
            try {
                params.add(new BasicNameValuePair("keyword", URLEncoder.encode(words, "utf-8")));
            } catch (Exception e) {

            }
        }

        handle(url, params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String strData) {

                RelativeKeywords o = null;
                try {
                    o = GsonHolder.getInstance().getGson().fromJson(strData, RelativeKeywords.class);

                } catch (Exception e) {

                }

                return o;
            }
        });
    }


}
