/*
 * Keeps the listening feature's local state and wraps its server queries. Favourite ids, download
 * ids and listen history live in static lists. getListenDataMan fills these lists once, and each
 * change writes the whole list back as JSON under a fixed key. Article JSON is stored per id, and
 * feed results are cached under keys per feed or per menu. Each query passes a converter to the
 * inherited handle method, and that converter turns response JSON into model lists. After a
 * favourite or download change, the whole id list is sent to the server.
 */
package com.tormevex.rtool.listen;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.tormevex.rtool.AppContext;
import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.IHttpJsonConvert;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.e.ContentCodec;
import com.tormevex.rtool.e.DateUtil;
import com.tormevex.rtool.e.ModelConverter;
import com.tormevex.rtool.e.NetworkUtil;
import com.tormevex.rtool.e.NumberFormatUtil;
import com.tormevex.rtool.e.ToastUtil;
import com.tormevex.rtool.user.UserActionBuilder;
import com.tormevex.rtool.user.UserEventSender;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The id lists and history are static, so every caller of getListenDataMan shares one copy through
 * the single instance.
 */
public class ListenDataMan extends SuperDataMan {
    /**
     * Created lazily by getListenDataMan and never replaced afterwards.
     */
    private static ListenDataMan listenDataMan;

    /**
     * Favourite article ids as strings made by String.valueOf(getId()), in the order they were
     * added; listFavors reverses this order.
     */
    private static List<String> favorListens = new ArrayList();
    /**
     * Downloaded article ids, in the same string form and insertion order as the favourite ids.
     */
    private static List<String> downloadListens = new ArrayList();

    //浏览历史记录
    private static List<HistoryStat> totalHistoryListens = new ArrayList<>();

    /**
     * The lock makes sure only one instance is built and the three loads run once, before any
     * caller sees the instance.
     */
    public static synchronized ListenDataMan getListenDataMan() {
        if (listenDataMan == null) {
            listenDataMan = new ListenDataMan();
            listenDataMan.loadFavorListens();
            listenDataMan.loadDownloadListens();
            listenDataMan.loadHistoryListens();
        }
        return listenDataMan;
    }

    private ListenDataMan() {
    }

    /**
     * Reads the stored JSON array, which defaults to "[]", and appends each id not already
     * present. Malformed JSON, or any other exception, is swallowed, which leaves the list empty
     * or only partly filled.
     */
    private void loadDownloadListens() {
        String string = getPref("listen_article_downloads", "[]");
        try {
            List<String> downloads = GsonHolder.getInstance().getGson().fromJson(string, List.class);
            for (String entry : downloads) {
                if (!downloadListens.contains(entry)) {
                    downloadListens.add(entry);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Counts ids, so an id whose article JSON is missing is still counted here, although
     * listDownloadListen skips it.
     */
    public int getDownloadListenSize() {
        return downloadListens.size();
    }


    /**
     * Gets the local file for the article's mp3 path from FileDownload.getFile and divides its
     * byte length by 1000 twice, giving decimal megabytes. For example, 2,500,000 bytes gives 2.5,
     * formatted and followed by "MB". A missing file gives 0, which yields an empty string.
     */
    public String getDownloadListenDiskSizeStr(ListenActicle acticle) {
        String path = acticle.getMp3path();
        File file = new File(FileDownload.getFile(path));
        double size = 0;
        if (file.exists()) {
            size += file.length();
        }
        size = (size / 1000) / 1000;
        String sizeStr = "";
        if (size == 0)
            sizeStr = "";
        else
            sizeStr = String.valueOf(NumberFormatUtil.format(size)) + "MB";
        return sizeStr;
    }

    /**
     * Adds up the file sizes of every article listDownloadListen returns, so ids without stored
     * JSON add nothing. Unlike the single-article version, it always appends "MB", even when the
     * total is zero.
     */
    public String getDownloadListenDiskSizeStr() {
        List<ListenActicle> acticles = listDownloadListen();
        double size = 0;
        for (ListenActicle acticle : acticles) {
            String path = acticle.getMp3path();
            path = FileDownload.getFile(path);
            File file = new File(path);
            if (file.exists()) {
                size += file.length();
            }
        }
        size = (size / 1000) / 1000;
        String sizeStr = String.valueOf(NumberFormatUtil.format(size));
        sizeStr += "MB";
        return sizeStr;
    }

    /**
     * Matches on the string form of the id, the same form used when ids are added.
     */
    public boolean containDownloadListen(ListenActicle acticle) {
        return downloadListens.contains(String.valueOf(acticle.getId()));
    }

    /**
     * The id is added and the download event sent only the first time; the id list, the article
     * JSON and the server sync are written again on every call.
     */
    public void saveDownloadListen(ListenActicle acticle) {
        if (!containDownloadListen(acticle)) {
            downloadListens.add(String.valueOf(acticle.getId()));
            UserEventSender.getInstance().send(UserActionBuilder.buildDownloadEvent(acticle.getId(), "下载了一篇文章", acticle.getTitle(), acticle.getImgUrl()));
        }

        savePref("listen_article_downloads", GsonHolder.getInstance().getGson().toJson(downloadListens));
        // The article JSON is stored under the "listen_article_favor_" key, which is also the key
        // listDownloadListen reads. removeFavor keeps that key while the article is in the
        // download list.
        saveFavorListenActicle(acticle);
        transferDownloadListens();
    }

    /**
     * Only the id list changes. The article JSON, the local file and the server copy are left as
     * they are, and no transfer call follows.
     */
    public void removeDownloadListen(ListenActicle acticle) {
        downloadListens.remove(String.valueOf(acticle.getId()));
        savePref("listen_article_downloads", GsonHolder.getInstance().getGson().toJson(downloadListens));
    }

    /**
     * Clears only the id list and its stored copy; no per-article keys are removed and no transfer
     * is made.
     */
    public void removeAllDownloadListen() {
        downloadListens.clear();
        savePref("listen_article_downloads", GsonHolder.getInstance().getGson().toJson(downloadListens));
    }

    /**
     * Rebuilds each article from the JSON stored under its favour key. A malformed entry throws
     * JsonSyntaxException and is skipped, while the rest still load.
     */
    public List<ListenActicle> listDownloadListen() {
        List<ListenActicle> downs = new ArrayList<ListenActicle>();
        for (String entry : downloadListens) {
            try {
                String pp = getPref("listen_article_favor_" + entry, "");
                ListenActicle listenActicle = GsonHolder.getInstance().getGson().fromJson(pp, ListenActicle.class);
                // Inserting at index 0 returns the newest download first. An id with no stored
                // JSON parses to null and is skipped, as in listFavors.
                if (listenActicle != null)
                    downs.add(0, listenActicle);
            } catch (JsonSyntaxException e) {
            }
        }
        return downs;
    }

    /**
     * Mirrors loadDownloadListens for the favourite key: duplicates are dropped and any exception
     * is swallowed.
     */
    private void loadFavorListens() {
        String string = getPref("listen_article_favor", "[]");
        try {
            List<String> favors = GsonHolder.getInstance().getGson().fromJson(string, List.class);
            for (String entry : favors) {
                if (!favorListens.contains(entry)) {
                    favorListens.add(entry);
                }
            }
        } catch (Exception e) {

        }
    }

    public int getFavorSize() {
        return favorListens.size();
    }

    /**
     * Unlike toggleFavor, this removes the id unconditionally and then syncs the shortened list.
     */
    public void removeFavor(ListenActicle acticle) {
        // Deletes the stored article JSON as well, unless the article is still downloaded:
        // listDownloadListen reads the same key.
        if (!containDownloadListen(acticle))
            removePref("listen_article_favor_" + acticle.getId());
        favorListens.remove(String.valueOf(acticle.getId()));
        savePref("listen_article_favor", GsonHolder.getInstance().getGson().toJson(favorListens));
        transferFavorListens();
    }

    public boolean containFavor(ListenActicle acticle) {
        return favorListens.contains(String.valueOf(acticle.getId()));
    }

    /**
     * Adding sends a favour event and removing does not. The article JSON is saved in both
     * branches, so un-favouriting through this method keeps the stored JSON, whereas removeFavor
     * may delete it.
     */
    public void toggleFavor(ListenActicle acticle) {
        if (containFavor(acticle)) {
            favorListens.remove(String.valueOf(acticle.getId()));
        } else {
            favorListens.add(String.valueOf(acticle.getId()));
            UserEventSender.getInstance().send(UserActionBuilder.buildFavorEvent(acticle.getId(), "收藏了一篇文章", acticle.getTitle(), acticle.getImgUrl()));
        }
        savePref("listen_article_favor", GsonHolder.getInstance().getGson().toJson(favorListens));
        saveFavorListenActicle(acticle);
        transferFavorListens();
    }

    /**
     * Inserting each item at index 0 returns the most recently added favourite first; an id with
     * no stored JSON parses to null and is dropped.
     */
    public List<ListenActicle> listFavors() {
        List<ListenActicle> favors = new ArrayList<ListenActicle>();
        for (String entry : favorListens) {
            try {
                String pp = getPref("listen_article_favor_" + entry, "");
                ListenActicle listenActicle = GsonHolder.getInstance().getGson().fromJson(pp, ListenActicle.class);
                if (listenActicle != null)
                    favors.add(0, listenActicle);
            } catch (JsonSyntaxException e) {
            }
        }
        return favors;
    }

    /**
     * Cycles the stored mode through 0, 1, 2 and back to 0. For example, a stored 2 becomes 3 % 3
     * = 0, which shows the single-track loop toast. The new value is saved before the toast
     * appears and is then returned.
     */
    public int changePlayModelAndTip() {
        int model = getPref("listen_article_playmodel", 0) + 1;
        model = model % 3;
        savePref("listen_article_playmodel", model);

        if (0 == model) {
            ToastUtil.show("切换到单曲循环模式");
        } else if (1 == model) {
            ToastUtil.show("切换到列表循环模式");
        } else if (2 == model) {
            ToastUtil.show("切换到随机播放模式");
        }
        return model;
    }

    /**
     * Returns the raw stored mode, 0 when nothing has been stored yet.
     */
    public int getPlayModel() {
        return getPref("listen_article_playmodel", 0);
    }

    /**
     * Maps 0 to SingleCicyleListenPlayModel, 1 to CicyleListenPlayModel and 2 to
     * RandomListenPlayModel; any other stored value falls back to SingleCicyleListenPlayModel.
     */
    public ListenPlayModel getCurrentPlayModel(ListenActicle acticle, List<ListenActicle> acticles) {
        int model = getPref("listen_article_playmodel", 0);
        if (model == 0) {
            return new SingleCicyleListenPlayModel(acticle, acticles);
        } else if (model == 1) {
            return new CicyleListenPlayModel(acticle, acticles);
        } else if (model == 2) {
            return new RandomListenPlayModel(acticle, acticles);
        } else
            return new SingleCicyleListenPlayModel(acticle, acticles);
    }

    /**
     * The "listen_article_favor_" prefix is shared by favourites and downloads, so writing here
     * refreshes the entry both list methods read.
     */
    private void saveFavorListenActicle(ListenActicle acticle) {
        String pp = GsonHolder.getInstance().getGson().toJson(acticle);
        savePref("listen_article_favor_" + acticle.getId(), pp);
    }

    /**
     * Detail cache under its own prefix, read by getCacheListenActicle and written by listArticle
     * once content is present.
     */
    public void saveCacheListenActicle(ListenActicle acticle) {
        String pp = GsonHolder.getInstance().getGson().toJson(acticle);
        savePref("listen_article_cache_" + acticle.getId(), pp);
    }

    /**
     * An absent key yields the empty string, which Gson parses to null, so a cache miss and
     * malformed JSON both return null.
     */
    public ListenActicle getCacheListenActicle(Long id) {
        try {
            String pp = getPref("listen_article_cache_" + id, "");
            return GsonHolder.getInstance().getGson().fromJson(pp, ListenActicle.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Parses the response into a map and converts it with ModelConverter.toList. A parse failure
     * returns an empty list without touching the cache. A failure while caching is ignored, so the
     * parsed list is still returned.
     */
    public void listDailyActicle(HttpModuleHandleListener lis) {
        handle("http://server.example/api/api.s?h=QueryListenDailyActicleHandler", new HashMap<String, String>(), lis, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                List<ListenActicle> rts = new ArrayList<>();
                try {
                    Map<String, Object> map = (Map<String, Object>) GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                    rts = ModelConverter.toList(ListenActicle.class, map);
                } catch (Exception e) {
                    return rts;
                }

                try {
                    saveDailyCache(rts);
                } catch (Exception e) {

                }

                return rts;
            }
        });
    }

    /**
     * Same flow as listDailyActicle, but it writes the radio daily cache key.
     */
    public void listDailyRadioActicle(HttpModuleHandleListener lis) {
        handle("http://server.example/api/api.s?h=QueryListenRadioDailyActicleHandler", new HashMap<String, String>(), lis, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                List<ListenActicle> rts = new ArrayList<>();
                try {
                    Map<String, Object> map = (Map<String, Object>) GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                    rts = ModelConverter.toList(ListenActicle.class, map);
                } catch (Exception e) {
                    return rts;
                }

                try {
                    saveRadioDailyCache(rts);
                } catch (Exception e) {

                }

                return rts;
            }
        });
    }

    /**
     * Only the JSON parse is guarded here, and a parse failure returns an empty list before
     * anything is cached. After conversion, the list is cached under this menu id and replaces the
     * previous list for that menu, even when the new list is empty.
     */
    public void listActicleByMenu(final long menuId, HttpModuleHandleListener lis) {
        handle("http://server.example/api/api.s?menuId=" + menuId + "&h=QueryListenActicleHandler", new HashMap<String, String>(), lis, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                List<ListenActicle> acticles = new ArrayList<>();
                Map<String, Object> map = null;
                try {
                    map = (Map<String, Object>) GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                } catch (Exception e) {
                    return acticles;
                }

                acticles = ModelConverter.toList(ListenActicle.class, map);

                // menuId is a long here and a String in loadCacheByMenu; both concatenate to the
                // same key, for example 12 and "12" both give "listen_article_bymenu_12".
                ListenDataMan.getListenDataMan().saveCacheByMenu(menuId, acticles);
                return acticles;
            }
        });
    }

    /**
     * The keyword is URL-encoded into the "k" pair. If encoding throws, the pair is left out and
     * the request goes without it. Results are converted but not cached.
     */
    public void listActicleByKeyword(String q, HttpModuleHandleListener lis) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        try {
            list.add(new BasicNameValuePair("k", URLEncoder.encode(q, "utf-8")));
        } catch (UnsupportedEncodingException e) {
        }
        handle("http://server.example/api/api.s?h=QueryListenActicleByKeywordHandler", list, lis, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                List<ListenActicle> acticles = new ArrayList<>();
                Map<String, Object> map = null;
                try {
                    map = (Map<String, Object>) GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                } catch (Exception e) {
                    return acticles;
                }
                acticles = ModelConverter.toList(ListenActicle.class, map);
                return acticles;
            }
        });
    }

    /**
     * Radio counterpart of listActicleByKeyword, with the same encoding, conversion and lack of
     * caching.
     */
    public void listRadioActicleByKeyword(String q, HttpModuleHandleListener lis) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        try {
            list.add(new BasicNameValuePair("k", URLEncoder.encode(q, "utf-8")));
        } catch (UnsupportedEncodingException e) {
        }
        handle("http://server.example/api/api.s?h=QueryListenRadioActicleByKeywordHandler", list, lis, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                List<ListenActicle> acticles = new ArrayList<>();
                Map<String, Object> map = null;
                try {
                    map = (Map<String, Object>) GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                } catch (Exception e) {
                    return acticles;
                }
                acticles = ModelConverter.toList(ListenActicle.class, map);
                return acticles;
            }
        });
    }

    /**
     * Uses the cached detail only when it exists, has non-empty content and an id of at least 3;
     * otherwise it fetches the article by id. A cache hit calls lis.onComplete directly on the
     * caller's thread, passing the id as the first argument.
     */
    public void listArticle(final Long id, HttpModuleHandleListener lis) {
        ListenActicle cacheActicle = getCacheListenActicle(id);
        if (cacheActicle == null || TextUtils.isEmpty(cacheActicle.getContent()) || cacheActicle.getId() < 3) {
            Map<String, String> param = new HashMap<String, String>();
            handle("http://server.example/api/api.s?id=" + id + "&h=QueryDetailListenActicleHandler", param, lis, new IHttpJsonConvert() {
                @Override
                public Object convert(String json) {
                    ListenActicle acticle = null;
                    try {
                        Map<String, Object> map = (Map<String, Object>) GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                        // The article is read from the response's "data" object. If that object is
                        // missing, the later getContent call throws, the catch runs and the
                        // converter returns null.
                        acticle = ModelConverter.toObject(ListenActicle.class, (Map<String, Object>) map.get("data"));
                        if (!TextUtils.isEmpty(acticle.getContent())) {
                            String content = acticle.getContent();
                            // Content is passed through ContentCodec.decode and then encode before
                            // it is stored, so the cached form is whatever encode produces.
                            content = ContentCodec.decode(content);
                            content = ContentCodec.encode(content);
                            acticle.setContent(content);
                        }

                        // Only articles with non-empty content are cached, which keeps the
                        // cache-hit test above from accepting an article that has no body.
                        if (acticle != null && !TextUtils.isEmpty(acticle.getContent())) {
                            saveCacheListenActicle(acticle);
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    return acticle;
                }
            });
        } else {
            lis.onComplete(id, cacheActicle);
        }
    }

    /**
     * Wraps the stored array in a map under "datas", the shape passed to ModelConverter.toList
     * here and in the other cache loaders. An empty or missing value gives an empty list.
     */
    public List<ListenActicle> loadDailyCache() {
        List<ListenActicle> rts;
        String pp = getPref("listen_article_daily", "");
        if (TextUtils.isEmpty(pp)) {
            rts = new ArrayList<ListenActicle>();
        } else {
            List list = GsonHolder.getInstance().getGson().fromJson(pp, List.class);
            Map<String, Object> map = new HashMap<>();
            map.put("datas", list);
            rts = ModelConverter.toList(ListenActicle.class, map);
        }
        return rts;
    }

    /**
     * Same as loadDailyCache but reads the radio daily key, which saveRadioDailyCache writes.
     */
    public List<ListenActicle> loadRadioDailyCache() {
        List<ListenActicle> rts;
        String pp = getPref("listenradio_article_daily", "");
        if (TextUtils.isEmpty(pp)) {
            rts = new ArrayList<ListenActicle>();
        } else {
            List list = GsonHolder.getInstance().getGson().fromJson(pp, List.class);
            Map<String, Object> map = new HashMap<>();
            map.put("datas", list);
            rts = ModelConverter.toList(ListenActicle.class, map);
        }
        return rts;
    }

    /**
     * Serialises the whole list and overwrites the previous daily cache.
     */
    public void saveDailyCache(List<ListenActicle> acticles) {
        String pp = GsonHolder.getInstance().getGson().toJson(acticles);
        savePref("listen_article_daily", pp);
    }

    public void saveRadioDailyCache(List<ListenActicle> acticles) {
        String pp = GsonHolder.getInstance().getGson().toJson(acticles);
        savePref("listenradio_article_daily", pp);
    }

    /**
     * Reads the list that listActicleByMenu stored for this menu; a menu never fetched gives an
     * empty list.
     */
    public List<ListenActicle> loadCacheByMenu(String menuId) {
        List<ListenActicle> rts;
        String pp = getPref("listen_article_bymenu_" + menuId, "");
        if (TextUtils.isEmpty(pp)) {
            rts = new ArrayList<ListenActicle>();
        } else {
            List list = GsonHolder.getInstance().getGson().fromJson(pp, List.class);
            Map<String, Object> map = new HashMap<>();
            map.put("datas", list);
            rts = ModelConverter.toList(ListenActicle.class, map);
        }
        return rts;
    }

    /**
     * Overwrites any earlier list stored for the same menu id.
     */
    public void saveCacheByMenu(Long menuId, List<ListenActicle> acticles) {
        String pp = GsonHolder.getInstance().getGson().toJson(acticles);
        savePref("listen_article_bymenu_" + menuId, pp);
    }

    /**
     * Besides remembering the last article, this records a history entry, which is added only the
     * first time this id is seen.
     */
    public void saveLastListenActicle(ListenActicle acticle) {
        String pp = GsonHolder.getInstance().getGson().toJson(acticle);
        savePref("listen_article_last", pp);
        saveHistoryListenStat(String.valueOf(acticle.getId()));
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON is malformed.
     */
    public ListenActicle getLastListenActicle() {
        String pp = getPref("listen_article_last", "");
        if (TextUtils.isEmpty(pp))
            return null;
        else {
            try {
                return GsonHolder.getInstance().getGson().fromJson(pp, ListenActicle.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
    }

    /**
     * String.valueOf turns a null category into the text "null" before encoding. The response is
     * converted to ListenMenu items, and a parse failure gives an empty list.
     */
    public void listMenu(String category, HttpModuleHandleListener lis) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        try {
            list.add(new BasicNameValuePair("category", URLEncoder.encode(String.valueOf(category), "utf-8")));
        } catch (Exception e) {
        }
        handle("http://server.example/api/api.s?h=QueryListenMenuHandler", list, lis, new IHttpJsonConvert() {

            @Override
            public Object convert(String json) {
                List<ListenMenu> menus = new ArrayList<>();
                try {
                    Map<String, Object> map = (Map<String, Object>) GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                    menus = ModelConverter.toList(ListenMenu.class, map);
                } catch (Exception e) {
                    return menus;
                }
                return menus;
            }
        });
    }

    /**
     * Runs only when NetworkUtil reports a connection; otherwise nothing is sent and nothing is
     * retried. The ids are joined with a trailing comma and URL-encoded. For example, ids 12 and
     * 40 give "12,40," and then "12%2C40%2C". The response is discarded, and both listener
     * callbacks do nothing.
     */
    public void transferFavorListens() {
        if (NetworkUtil.isNetworkAvailable(AppContext.get())) {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            try {
                StringBuilder builder = new StringBuilder("");
                for (String item : favorListens) {
                    builder.append(item).append(",");
                }
                list.add(new BasicNameValuePair("values", URLEncoder.encode(builder.toString(), "utf-8")));
            } catch (Exception e) {
            }
            handle("http://server.example/api/api.s?h=UKeepHandler" + "&type=listen_favor", list, new HttpModuleHandleListener() {
                @Override
                public void onFail(Object id, String msg) {
                }

                @Override
                public void onComplete(Object id, Object rt) {
                }
            }, new IHttpJsonConvert() {
                @Override
                public Object convert(String json) {
                    return new HashMap<String, String>();
                }
            });
        }
    }

    /**
     * Same as transferFavorListens, but it sends the download ids with type listen_download.
     */
    public void transferDownloadListens() {
        if (NetworkUtil.isNetworkAvailable(AppContext.get())) {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            try {
                StringBuilder builder = new StringBuilder("");
                for (String item : downloadListens) {
                    builder.append(item).append(",");
                }
                list.add(new BasicNameValuePair("values", URLEncoder.encode(builder.toString(), "utf-8")));
            } catch (UnsupportedEncodingException e) {
            }
            handle("http://server.example/api/api.s?h=UKeepHandler" + "&type=listen_download", list, new HttpModuleHandleListener() {
                @Override
                public void onFail(Object id, String msg) {
                }

                @Override
                public void onComplete(Object id, Object rt) {
                }
            }, new IHttpJsonConvert() {
                @Override
                public Object convert(String json) {
                    return new HashMap<String, String>();
                }
            });
        }
    }

    /**
     * Converts the index response to ListenMenu items, and a parse or conversion failure gives an
     * empty list.
     */
    public void listIndex(HttpModuleHandleListener lis) {
        handle("http://server.example/api/api.s?&h=QueryListenMenuIndexHandler", new HashMap<String, String>(), lis, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                List<ListenMenu> menus = new ArrayList<>();
                Map<String, Object> map = null;
                try {
                    map = (Map<String, Object>) GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                    menus = ModelConverter.toList(ListenMenu.class, map);
                } catch (Exception e) {
                    return menus;
                }
                return menus;
            }
        });
    }

    /**
     * Radio counterpart of listIndex, with the same conversion and empty-list fallback.
     */
    public void listRadioMenuIndex(HttpModuleHandleListener lis) {
        handle("http://server.example/api/api.s?&h=QueryListenRadioMenuIndexHandler", new HashMap<String, String>(), lis, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                List<ListenMenu> menus = new ArrayList<>();
                Map<String, Object> map = null;
                try {
                    map = (Map<String, Object>) GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                    menus = ModelConverter.toList(ListenMenu.class, map);
                } catch (Exception e) {
                    return menus;
                }
                return menus;
            }
        });
    }

    /**
     * Same shape as listIndex, but each item converts to ListenCategoryItem.
     */
    public void listCategoryIndex(HttpModuleHandleListener lis) {
        handle("http://server.example/api/api.s?&h=QueryListenCategoryIndexHandler", new HashMap<String, String>(), lis, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                List<ListenCategoryItem> menus = new ArrayList<>();
                Map<String, Object> map = null;
                try {
                    map = (Map<String, Object>) GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                    menus = ModelConverter.toList(ListenCategoryItem.class, map);
                } catch (Exception e) {
                    return menus;
                }
                return menus;
            }
        });
    }

    /**
     * Ids are compared without regard to case, and only an id not yet present is appended with the
     * current time. So each entry holds the time of the first listen, entries stay in the order
     * they were appended, and the whole list is rewritten on each new id.
     */
    public void saveHistoryListenStat(String id) {
        boolean contain = false;
        for (HistoryStat h : totalHistoryListens) {
            if (h.getId().equalsIgnoreCase(id)) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            HistoryStat stat = new HistoryStat(id, System.currentTimeMillis());
            totalHistoryListens.add(stat);
            savePref("listen_article_total_history", GsonHolder.getInstance().getGson().toJson(totalHistoryListens));
        }
    }

    /**
     * The list is cleared only after parsing and conversion succeed, so an exception leaves it as
     * it was, which is empty on first load.
     */
    private void loadHistoryListens() {
        try {
            String pp = getPref("listen_article_total_history", "[]");
            List list = GsonHolder.getInstance().getGson().fromJson(pp, List.class);
            Map<String, Object> map = new HashMap<>();
            map.put("datas", list);
            List<HistoryStat> rts = ModelConverter.toList(HistoryStat.class, map);
            totalHistoryListens.clear();
            totalHistoryListens.addAll(rts);
        } catch (Exception e) {

        }
    }

    public int getTotalHistorySize() {
        return totalHistoryListens.size();
    }

    /**
     * Counts distinct formatted days across all entries. Because saveHistoryListenStat keeps only
     * the first listen of each id, repeat listens add no day.
     */
    public int getTotalReadDay() {
        Set<String> days = new HashSet<>();
        for (HistoryStat stat : totalHistoryListens) {
            days.add(DateUtil.formatDay(stat.getTime()));
        }
        return days.size();
    }

    /**
     * Walks the history from the last entry back and counts entries per formatted day. It stops on
     * reaching an eighth distinct day. It then builds seven entries keyed "6" for today down to
     * "0" for six days ago. For example, three entries today and one yesterday give "6" as 3, "5"
     * as 1 and the rest as 0.
     */
    public Map<String, Object> listRecentListenDay() {
        Map<String, Object> days = new HashMap<>();
        //过滤出最近7天的阅读历史，每天阅读了多少篇文章
        Map<String, Integer> daysize = new HashMap<>();
        Set<String> daystr = new HashSet<>();
        for (int i = totalHistoryListens.size() - 1; i >= 0; i--) {
            HistoryStat stat = totalHistoryListens.get(i);
            String dstr = DateUtil.formatDay(stat.getTime());

            if (!daystr.contains(dstr)) {
                // Once seven days are collected, reaching any new day ends the walk, so older
                // entries are never counted.
                if (daystr.size() >= 7)
                    break;
                daystr.add(dstr);
            }

            Integer size = daysize.get(dstr);
            if (size == null) {
                size = 1;
            } else {
                size++;
            }
            daysize.put(dstr, size);
        }

        long cur = System.currentTimeMillis();
        for (int i = 0; i < 7; i++) {
            // Steps back i days of 86,400,000 ms each from the current time. The long literal
            // makes the last multiplication a long product.
            long dayTime = cur - i * 24 * 60 * 60 * 1000l;
            String dayKey = DateUtil.formatDay(dayTime);

            Integer size = daysize.get(dayKey);
            if (size == null)
                size = 0;

            // The reversed key puts the oldest day at "0" and today at "6".
            days.put(String.valueOf(6 - i), size);
        }
        return days;
    }

    /**
     * One history entry: the article id as a string and the first-listen time in epoch
     * milliseconds, from System.currentTimeMillis. The no-argument constructor is there for
     * building entries from stored JSON.
     */
    static class HistoryStat {
        @Expose
        public String id;
        @Expose
        public long time;

        public HistoryStat() {
        }

        public HistoryStat(String id, long time) {
            this.id = id;
            this.time = time;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }
}
