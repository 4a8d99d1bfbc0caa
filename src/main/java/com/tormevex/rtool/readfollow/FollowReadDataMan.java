/*
 * A single shared data manager for read-along items: the detail call builds the handler URL and
 * passes it to SuperDataMan's handle with a converter that turns the JSON text into a FollowRead.
 * The converter's result is what the listener receives.
 */
package com.tormevex.rtool.readfollow;

import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.IHttpJsonConvert;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.BeanMapper;

import java.util.HashMap;
import java.util.Map;

public class FollowReadDataMan extends SuperDataMan {
    private static FollowReadDataMan dataMan;

    private static final String API_URL = "http://api.example/reader/api.s?h=";

    /**
     * Lazily builds the only instance; synchronized so two threads cannot each create one.
     */
    public static synchronized FollowReadDataMan getDataMan() {
        if (dataMan == null) {
            dataMan = new FollowReadDataMan();
        }
        return dataMan;
    }

    /** Answers the item, or null when the server has none under that id. */
    public void detailFollowRead(String id, HttpModuleHandleListener listener) {
        // The id is appended to the query string as given, with no encoding.
        handle(API_URL + "QueryFollowReadDetailHandler&id=" + id, new HashMap(), listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                // Gson reads the whole answer into a HashMap, so "datas" is a Map only when the
                // server sent a JSON object; a missing key, null or an array gives null.
                Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                Object datas = map.get("datas");
                return datas instanceof Map ? BeanMapper.toBean(FollowRead.class, (Map) datas) : null;
            }
        });
    }
}
