/*
 * A singleton data layer that fetches article and menu lists over HTTP and keeps the latest
 * results in preferences as JSON. Each list request hands the inherited handle method a URL, an
 * empty parameter map, the caller's listener and a converter. That converter parses the response
 * with Gson into a map, maps it into TataActicle or TataActicleMenu beans, writes them to a
 * preference key and returns them. Several requests write the same key, so the matching load
 * method returns whatever the most recent of them stored. Load methods read a key back, rewrap the
 * stored array under "datas" and map it the same way, returning an empty list when nothing is
 * stored.
 */
package com.tormevex.rtool.etata;

import android.text.TextUtils;

import com.tormevex.rtool.AppContext;
import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.IHttpJsonConvert;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.NetworkUtil;
import com.tormevex.rtool.util.BeanMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TataDataMan extends SuperDataMan {

    /**
     * Created lazily by getDataMan; because that accessor is synchronized, two threads can't each
     * build their own instance.
     */
    private static TataDataMan instance;

    /**
     * Private, so getDataMan is the only way to obtain the object.
     */
    private TataDataMan() {

    }

    public static synchronized TataDataMan getDataMan() {
        if (instance == null)
            instance = new TataDataMan();
        return instance;
    }

    /**
     * Every request appends a handler name and its query string to this base. Ids and codes are
     * concatenated exactly as given, so the caller must pass values that can sit in a URL
     * unchanged.
     */
    private static final String API_URL = "http://api.example/reader/api.s?h=";

    /**
     * The list is cached under the shared "etata_article_daily" key and under its category's key.
     */
    public void listDailyActicleByCategory(String id, HttpModuleHandleListener callback) {
        // Stays empty: every input of this request travels in the query string.
        Map par = new HashMap();
        handle(API_URL + "QueryTataNewHistoryCategoryIndexHandler&code=" + id
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        // Starts as an empty list, so a failed parse returns an empty list rather
                        // than null.
                        List<TataActicle> acts = new ArrayList<TataActicle>();
                        try {
                            // Gson reads the JSON object into a HashMap of nested maps and lists,
                            // and BeanMapper builds the beans from that map.
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicle.class, map);
                        } catch (Exception e) {
                            // Returning here skips the save steps, so an unparseable response
                            // leaves the previously cached list untouched.
                            return acts;
                        }

                        // Storage errors are swallowed, and the freshly parsed list still reaches
                        // the caller even when it can't be cached.
                        try {
                            saveDailyCache(acts);
                            saveDailyCacheByCategory(id, acts);
                        } catch (Exception e) {
                        }
                        return acts;
                    }
                });
    }

    /**
     * Shares the "etata_article_daily" cache key with the other daily-list requests, and keeps its category's own.
     */
    public void listTingShuByCategory(String id, HttpModuleHandleListener callback) {
        Map par = new HashMap();
        // Same parse-then-cache flow as listDailyActicleByCategory; only the handler name differs.
        handle(API_URL + "QueryTingShuByCategoryIndexHandler&code=" + id
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        List<TataActicle> acts = new ArrayList<TataActicle>();
                        try {
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicle.class, map);
                        } catch (Exception e) {
                            return acts;
                        }

                        try {
                            saveDailyCache(acts);
                            saveDailyCacheByCategory(id, acts);
                        } catch (Exception e) {
                        }
                        return acts;
                    }
                });
    }

    /**
     * Writes only the shared daily key, replacing any list a daily or by-category request stored
     * there; no per-category key is touched.
     */
    public void listTingShuIndex(HttpModuleHandleListener callback) {
        Map par = new HashMap();
        handle(API_URL + "QueryTingShuIndexHandler"
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        List<TataActicle> acts = new ArrayList<TataActicle>();
                        try {
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicle.class, map);
                        } catch (Exception e) {
                            return acts;
                        }

                        try {
                            saveDailyCache(acts);
                        } catch (Exception e) {
                        }
                        return acts;
                    }
                });
    }

    /**
     * Rebuilds the hots/tops pair from the raw response JSON saved by listTopListen or
     * listXiaoxueTop. When nothing is stored, or parsing throws, the map comes back with neither
     * key present, so callers must handle missing entries.
     */
    public Map<String, Object> loadListenTopCache() {
        String json = getPref("etata_article_listentop", "");
        Map<String, Object> ret;

        if (TextUtils.isEmpty(json)) {
            ret = new HashMap<String, Object>();
        } else {
            ret = new HashMap<String, Object>();
            try {
                List<TataActicle> acts = new ArrayList<TataActicle>();
                Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                // The hot list has to be read first, because the next step overwrites "datas" in
                // the same map.
                acts = BeanMapper.toList(TataActicle.class, map);

                // Moving "tops" into "datas" lets the same mapper call build the second list. For
                // example, {"datas":[a,b],"tops":[c]} gives hots [a,b] and tops [c].
                map.put("datas", map.get("tops"));
                BeanMapper.toList(TataActicle.class, map);
                List<TataActicle> tops = BeanMapper.toList(TataActicle.class, map);

                // Both puts come after all the parsing, so an exception leaves ret empty rather
                // than half filled.
                ret.put("hots", acts);
                ret.put("tops", tops);
            } catch (Exception e) {

            }
        }
        return ret;
    }

    /**
     * Stores the response text as received, not the mapped beans; loadListenTopCache repeats the
     * full parse on every read.
     */
    public void saveListenTopCache(String json) {
        savePref("etata_article_listentop", json);
    }

    /**
     * The result is a map holding "hots" and "tops", the same shape that loadListenTopCache
     * returns.
     */
    public void listTopListen(HttpModuleHandleListener callback) {
        Map par = new HashMap();
        handle(API_URL + "QueryTopListenHandler"
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        Map<String, Object> ret = new HashMap<String, Object>();
                        try {
                            List<TataActicle> acts = new ArrayList<TataActicle>();
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicle.class, map);

                            map.put("datas", map.get("tops"));
                            BeanMapper.toList(TataActicle.class, map);
                            List<TataActicle> tops = BeanMapper.toList(TataActicle.class, map);

                            ret.put("hots", acts);
                            ret.put("tops", tops);
                            // Saving happens last, so a response that fails to parse never
                            // replaces the cached one.
                            saveListenTopCache(json);
                        } catch (Exception e) {

                        }

                        return ret;
                    }
                });
    }

    /**
     * Writes the same listen-top key as listTopListen, so the cache holds the response of
     * whichever of the two finished last.
     */
    public void listXiaoxueTop(HttpModuleHandleListener callback) {
        Map par = new HashMap();
        handle(API_URL + "QueryXiaoxueTopHandler"
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        Map<String, Object> ret = new HashMap<String, Object>();
                        try {
                            List<TataActicle> acts = new ArrayList<TataActicle>();
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicle.class, map);

                            map.put("datas", map.get("tops"));
                            BeanMapper.toList(TataActicle.class, map);
                            List<TataActicle> tops = BeanMapper.toList(TataActicle.class, map);

                            ret.put("hots", acts);
                            ret.put("tops", tops);
                            saveListenTopCache(json);
                        } catch (Exception e) {

                        }

                        return ret;
                    }
                });
    }

    /**
     * Caches under the shared daily key only, with no per-category copy.
     */
    public void listDailyActicle(HttpModuleHandleListener callback) {
        Map par = new HashMap();
        handle(API_URL + "QueryTataDailyActicleHandler"
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        List<TataActicle> acts = new ArrayList<TataActicle>();
                        try {
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicle.class, map);
                        } catch (Exception e) {
                            return acts;
                        }

                        try {
                            saveDailyCache(acts);
                        } catch (Exception e) {
                        }
                        return acts;
                    }
                });
    }

    /**
     * Fire-and-forget stat request. It is skipped entirely unless the network is available, and
     * both outcome callbacks ignore the result.
     */
    public void transferStat(String code, String type) {
        if (!NetworkUtil.isNetworkAvailable(AppContext.getContext()))
            return;

        // Passed as a list rather than a map like the other requests; all the data sits in the
        // query string.
        ArrayList pars = new ArrayList();
        handle(API_URL + "StatHandler&type=" + type + "&id=" + code
                , pars, new HttpModuleHandleListener() {
                    @Override
                    public void onFail(Object object, String errorStr) {

                    }

                    @Override
                    public void onComplete(Object inputParams,
                                           Object retObject) {

                    }
                }, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        // The response body is ignored, and an empty map comes back whatever the
                        // server sends.
                        return new HashMap<String, Object>();
                    }
                });
    }

    /**
     * code is final because the anonymous converter captures it to build the cache key.
     */
    public void listTataActicleByMenuCode(final String code, HttpModuleHandleListener callback) {
        Map par = new HashMap();
        handle(API_URL + "QueryTataActicleByCategoryHandler&code=" + code
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        List<TataActicle> acts = new ArrayList<TataActicle>();
                        try {
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicle.class, map);
                        } catch (Exception e) {
                            return acts;
                        }

                        try {
                            // Each menu code has its own key, so lists for different menus don't
                            // overwrite each other.
                            saveCacheByMenu(code, acts);
                        } catch (Exception e) {
                        }
                        return acts;
                    }
                });
    }

    /**
     * The key is "tata_article_menu_" followed by the code, so code 5 gives "tata_article_menu_5";
     * the list is stored as a JSON array.
     */
    public void saveCacheByMenu(String menu, List<TataActicle> acts) {
        String json = GsonHolder.getInstance().getGson().toJson(acts);
        savePref("tata_article_menu_" + menu, json);
    }

    /**
     * Reverses saveCacheByMenu and returns an empty list when the stored text is empty.
     */
    public List<TataActicle> loadCacheByMenu(String menu) {
        String json = getPref("tata_article_menu_" + menu, "");
        List<TataActicle> ret;

        if (TextUtils.isEmpty(json)) {
            ret = new ArrayList<TataActicle>();
        } else {
            // Gson parses the array into plain maps. Wrapping them under "datas" gives the mapper
            // the same shape as a server response. There is no try/catch here, so malformed stored
            // JSON throws to the caller.
            List list = GsonHolder.getInstance().getGson().fromJson(json, List.class);

            Map<String, Object> obj = new HashMap<String, Object>();
            obj.put("datas", list);
            ret = BeanMapper.toList(TataActicle.class, obj);
        }
        return ret;
    }

    /**
     * Menu lists from this request, listNewDailyActicle and listDuotingDailyActicle all go to the
     * one newdaily key, so loadNewDailyCache returns whichever finished last.
     */
    public void listNewTodayActicle(HttpModuleHandleListener callback) {
        Map par = new HashMap();
        handle(API_URL + "QueryTataNewIndexHandler"
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        List<TataActicleMenu> acts = new ArrayList<TataActicleMenu>();
                        try {
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            // Maps into TataActicleMenu rather than TataActicle, matching the type
                            // saveNewDailyCache stores.
                            acts = BeanMapper.toList(TataActicleMenu.class, map);
                        } catch (Exception e) {
                            return acts;
                        }

                        try {
                            saveNewDailyCache(acts);
                        } catch (Exception e) {
                        }
                        return acts;
                    }
                });
    }

    public void listNewDailyActicle(HttpModuleHandleListener callback) {
        Map par = new HashMap();
        handle(API_URL + "QueryTataIndexHandler"
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        List<TataActicleMenu> acts = new ArrayList<TataActicleMenu>();
                        try {
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicleMenu.class, map);
                        } catch (Exception e) {
                            return acts;
                        }

                        try {
                            saveNewDailyCache(acts);
                        } catch (Exception e) {
                        }
                        return acts;
                    }
                });
    }

    /**
     * The result goes to the shared "etata_article_daily" key and to the category's own key.
     */
    public void listDuotingDailyActicleByCategory(final String code, HttpModuleHandleListener callback) {
        Map par = new HashMap();
        handle(API_URL + "QueryDuotingHistoryCategoryIndexHandler&code=" + code
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        List<TataActicle> acts = new ArrayList<TataActicle>();
                        try {
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicle.class, map);
                        } catch (Exception e) {
                            return acts;
                        }

                        try {
                            saveDailyCache(acts);
                            saveDailyCacheByCategory(code, acts);
                        } catch (Exception e) {
                        }
                        return acts;
                    }
                });
    }

    /**
     * Lines are kept under their own key, read back by getDailyLines, and never touch the daily
     * list cache.
     */
    public void listDailyLines(HttpModuleHandleListener callback) {
        Map par = new HashMap();
        handle(API_URL + "QueryDailyLineHandler"
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        List<TataActicle> acts = new ArrayList<TataActicle>();
                        try {
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicle.class, map);
                        } catch (Exception e) {
                            return acts;
                        }

                        try {
                            saveDailyLines(acts);
                        } catch (Exception e) {
                        }
                        return acts;
                    }
                });
    }

    public void listDuotingDailyActicle(HttpModuleHandleListener callback) {
        Map par = new HashMap();
        handle(API_URL + "QueryDuotingIndexHandler"
                , par, callback, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        List<TataActicleMenu> acts = new ArrayList<TataActicleMenu>();
                        try {
                            Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                            acts = BeanMapper.toList(TataActicleMenu.class, map);
                        } catch (Exception e) {
                            return acts;
                        }

                        try {
                            saveNewDailyCache(acts);
                        } catch (Exception e) {
                        }
                        return acts;
                    }
                });
    }

    /**
     * Uses the same rewrap-and-map steps as loadCacheByMenu, but with TataActicleMenu as the bean
     * type.
     */
    public List<TataActicleMenu> loadNewDailyCache() {
        String json = getPref("etata_article_newdaily", "");
        List<TataActicleMenu> ret;

        if (TextUtils.isEmpty(json)) {
            ret = new ArrayList<TataActicleMenu>();
        } else {
            List list = GsonHolder.getInstance().getGson().fromJson(json, List.class);

            Map<String, Object> obj = new HashMap<String, Object>();
            obj.put("datas", list);
            ret = BeanMapper.toList(TataActicleMenu.class, obj);
        }
        return ret;
    }

    public void saveDailyLines(List<TataActicle> line) {
        String json = GsonHolder.getInstance().getGson().toJson(line);
        savePref("etata_article_dailyline", json);
    }

    /**
     * Reads back what saveDailyLines wrote; empty stored text gives an empty list.
     */
    public List<TataActicle> getDailyLines() {
        String json = getPref("etata_article_dailyline", "");
        List<TataActicle> ret;

        if (TextUtils.isEmpty(json)) {
            ret = new ArrayList<TataActicle>();
        } else {
            List list = GsonHolder.getInstance().getGson().fromJson(json, List.class);

            Map<String, Object> obj = new HashMap<String, Object>();
            obj.put("datas", list);
            ret = BeanMapper.toList(TataActicle.class, obj);
        }
        return ret;
    }

    public void saveNewDailyCache(List<TataActicleMenu> dailies) {
        String json = GsonHolder.getInstance().getGson().toJson(dailies);
        savePref("etata_article_newdaily", json);
    }

    /**
     * Holds the list from whichever daily, TingShu or by-category request saved last; use
     * loadDailyCacheByCategory for one category's own list.
     */
    public List<TataActicle> loadDailyCache() {
        String json = getPref("etata_article_daily", "");
        List<TataActicle> ret;

        if (TextUtils.isEmpty(json)) {
            ret = new ArrayList<TataActicle>();
        } else {
            List list = GsonHolder.getInstance().getGson().fromJson(json, List.class);

            Map<String, Object> obj = new HashMap<String, Object>();
            obj.put("datas", list);
            ret = BeanMapper.toList(TataActicle.class, obj);
        }
        return ret;
    }

    public void saveDailyCache(List<TataActicle> dailies) {
        String json = GsonHolder.getInstance().getGson().toJson(dailies);
        savePref("etata_article_daily", json);
    }

    /**
     * Per-category key, written by the by-category requests.
     */
    public void saveDailyCacheByCategory(String categoryCode, List<TataActicle> dailies) {
        String json = GsonHolder.getInstance().getGson().toJson(dailies);
        savePref("etata_article_daily_" + categoryCode, json);
    }

    /**
     * The key is "etata_article_daily_" followed by the code, so each category reads only what its
     * own request stored.
     */
    public List<TataActicle> loadDailyCacheByCategory(String categoryCode) {
        String json = getPref("etata_article_daily_" + categoryCode, "");
        List<TataActicle> ret;

        if (TextUtils.isEmpty(json)) {
            ret = new ArrayList<TataActicle>();
        } else {
            List list = GsonHolder.getInstance().getGson().fromJson(json, List.class);

            Map<String, Object> obj = new HashMap<String, Object>();
            obj.put("datas", list);
            ret = BeanMapper.toList(TataActicle.class, obj);
        }
        return ret;
    }

    /**
     * The tip counts as pending while the stored value is "true", which is also the default passed
     * to getPref. Any other stored text reads as dismissed.
     */
    public boolean isGoldTip() {
        String ret = getPref("config_goldcoinstip_v1.3.4", "true");
        if ("true".equals(ret)){
            return true;
        }else
            return false;
    }

    /**
     * Marks the gold tip as shown; nothing in this class sets it back to "true".
     */
    public void saveGoldTips(){
        savePref("config_goldcoinstip_v1.3.4", "false");
    }

    /**
     * Same rule as isGoldTip, under its own key and cleared by saveSilverTips.
     */
    public boolean isSilverTip() {
        String ret = getPref("config_silvercoinstip_v1.3.4", "true");
        if ("true".equals(ret)){
            return true;
        }else
            return false;
    }

    public void saveSilverTips(){
        savePref("config_silvercoinstip_v1.3.4", "false");
    }
}
