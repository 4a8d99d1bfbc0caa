/*
 * Singleton data manager that builds request URLs for quanzi messages, friends, index summaries
 * and user profiles. Each URL goes to the inherited handle method together with a converter that
 * parses the JSON body into beans through Gson and BeanMapper, and the result reaches the caller's
 * listener. Some converters also write to preferences: the hotest and highest lists are cached as
 * JSON strings and read back by the matching getters, and a fetched profile is cached under the
 * openId. The message pulls store the largest message id seen, so the next pull sends it as
 * lastId. The last-id keys come in two forms, one global and one suffixed with userId and openId,
 * so the anonymous feed and each per-user feed keep separate positions.
 */
package com.tormevex.rtool.quanzi;

import android.text.TextUtils;
import android.util.Log;

import com.tormevex.rtool.util.ToastUtil;
import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.comment.Comment;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.IHttpJsonConvert;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.BeanMapper;
import com.tormevex.rtool.user.User;
import com.tormevex.rtool.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuanziDataMan extends SuperDataMan {

    private QuanziDataMan() {
    }

    /**
     * Created lazily by getDataMan and shared by every caller afterwards.
     */
    private static QuanziDataMan quanziDataMan;

    /**
     * Synchronized so two threads making the first call cannot create two instances.
     */
    public synchronized static QuanziDataMan getDataMan() {
        if (quanziDataMan == null)
            quanziDataMan = new QuanziDataMan();
        return quanziDataMan;
    }

    private Long getLastQuanziMsgId(){
        // Defaults to 0 when nothing is stored, so the first anonymous pull sends lastId=0.
        return getPref("quanzi_msg_last_pull_id", 0l);
    }

    private Long getLastQuanziMsgId(String userId, String openId){
        // The key joins both ids; for example, userId "12" and openId "ab" read
        // quanzi_msg_last_pull_id_12_ab, and a null userId turns into the text "null" in the key.
        return getPref("quanzi_msg_last_pull_id_" + userId + "_" + openId, 0l);
    }

    /**
     * Must build the same key as the two-argument getter, or the saved position is never read
     * back.
     */
    final void saveLastQuanziMsgId(Long id, String userId, String openId){
        savePref("quanzi_msg_last_pull_id_" + userId + "_" + openId, id);
    }

    final void saveLastQuanziMsgId(Long id){
        savePref("quanzi_msg_last_pull_id", id);
    }

    public void pullQuanziMsgUps(List<QuanziMsg> quanziMsgs, HttpModuleHandleListener l){
        // Null or empty input returns before any request, so the listener is not called at all.
        if(quanziMsgs == null || quanziMsgs.size() < 1) return;
        StringBuilder stringBuilder = new StringBuilder("");
        boolean first = true;
        // Builds a comma-separated list of comment ids; for example, comments 5 and 9 give "5,9".
        // The first flag keeps a leading comma out even when earlier messages were skipped.
        for(int i=0;i<quanziMsgs.size();i++){
            try{
                QuanziMsg q = quanziMsgs.get(i);
                // The say value is cast to a Map before mapping, and a value that is not a map
                // throws ClassCastException, which the empty catch skips.
                Comment comment = BeanMapper.toBean(Comment.class, (Map) q.getSay());
                if(comment != null){
                    if(first) {
                        stringBuilder.append(comment.getId());
                        first = false;
                    } else {
                        stringBuilder.append(",").append(comment.getId());
                    }
                }
            }catch (Exception e){}
        }

        // If every message was skipped, the ids parameter is sent with an empty value.
        handle("http://api.example/dushuapi/api.s?h=QueryUpsCommentHandler&ids=" + stringBuilder.toString(), new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                Map map = new HashMap();
                try {
                    // Gson reads untyped JSON numbers as Double, so each value under data is
                    // turned back into an int through its string form; for example, 3.0 becomes 3,
                    // and the cast truncates 2.9 to 2.
                    Map<String, Object> result = GsonHolder.getInstance().getGson().fromJson(content, HashMap.class);
                    result = (Map) result.get("data");
                    if (result != null) {
                        for (Map.Entry<String, Object> entry : result.entrySet()) {
                            String key = entry.getKey();
                            int value = (int) Double.parseDouble(String.valueOf(entry.getValue()));
                            map.put(key, value);
                        }
                    }
                } catch (Exception e) {
                }
                // A parse failure returns whatever entries were converted before it, possibly
                // none, instead of an error.
                return map;
            }
        });
    }

    public void saveHotestQuanziMsg(List<QuanziMsg> quanziMsgs){
        // Stored as a bare JSON array string; getHotestQuanziMsg wraps it before mapping.
        String json = GsonHolder.getInstance().getGson().toJson(quanziMsgs);
        savePref("quanzimsg_hotest_list", json);
    }

    public void saveHighestQuanziMsg(List<QuanziMsg> quanziMsgs){
        String json = GsonHolder.getInstance().getGson().toJson(quanziMsgs);
        savePref("quanzimsg_highest_list", json);
    }

    public List<QuanziMsg> getHotestQuanziMsg(){
        List<QuanziMsg> lastList = new ArrayList<QuanziMsg>();
        try {
            // Wraps the cached array as the datas field of an object before BeanMapper.toList;
            // with nothing cached, the default gives {"datas":[]}.
            String content = "{\"datas\":" + getPref("quanzimsg_hotest_list", "[]") + "}";
            Map<String, Object> result = GsonHolder.getInstance().getGson().fromJson(content, HashMap.class);
            lastList = BeanMapper.toList(QuanziMsg.class, result);
        } catch (Exception e) {
            // Corrupt cached content is logged and an empty list is returned.
            Log.w("cache", e);
        }
        return lastList;
    }

    public List<QuanziMsg> getHighestQuanziMsg(){
        List<QuanziMsg> lastList = new ArrayList<QuanziMsg>();
        try {
            // Same wrapping as getHotestQuanziMsg, but with the highest-list key.
            String content = "{\"datas\":" + getPref("quanzimsg_highest_list", "[]") + "}";
            Map<String, Object> result = GsonHolder.getInstance().getGson().fromJson(content, HashMap.class);
            lastList = BeanMapper.toList(QuanziMsg.class, result);
        } catch (Exception e) {
            Log.w("cache", e);
        }
        return lastList;
    }

    public void pullHotestQuanziMsg(HttpModuleHandleListener l){
        handle("http://api.example/dushuapi/api.s?h=QueryTataQuanziHotestMsgHandler", new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                List<QuanziMsg> lastList = new ArrayList<QuanziMsg>();
                try {
                    Map<String, Object> result = GsonHolder.getInstance().getGson().fromJson(content, HashMap.class);
                    lastList = BeanMapper.toList(QuanziMsg.class, result);
                } catch (Exception e) {
                    // A parse failure returns the empty list and skips caching, so the previously
                    // cached list stays in place.
                    return lastList;
                }
                try {
                    // Caches the fresh list for getHotestQuanziMsg; the list is returned even if
                    // saving fails.
                    saveHotestQuanziMsg(lastList);
                } catch (Exception e) {
                }
                return lastList;
            }
        });
    }

    public void pullHighestQuanziMsg(HttpModuleHandleListener l){
        handle("http://api.example/dushuapi/api.s?h=QueryTataQuanziHighestMsgHandler", new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                List<QuanziMsg> lastList = new ArrayList<QuanziMsg>();
                try {
                    Map<String, Object> result = GsonHolder.getInstance().getGson().fromJson(content, HashMap.class);
                    lastList = BeanMapper.toList(QuanziMsg.class, result);
                } catch (Exception e) {
                    // A parse failure leaves the earlier highest-list cache untouched.
                    return lastList;
                }
                try {
                    saveHighestQuanziMsg(lastList);
                } catch (Exception e) {
                }
                return lastList;
            }
        });
    }

    public void pullMyFriends(String userId, HttpModuleHandleListener l){
        String url = "http://api.example/dushuapi/api.s?h=QueryMyFriendHandler";
        // An empty or null userId leaves out the parameter.
        if(!TextUtils.isEmpty(userId))
            url += "&userId=" + userId;
        handle(url, new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                List<Friend> lastList = new ArrayList<Friend>();
                try {
                    Map<String, Object> result = GsonHolder.getInstance().getGson().fromJson(content, HashMap.class);
                    lastList = BeanMapper.toList(Friend.class, result);
                } catch (Exception e) {
                    // Unlike the message pulls, a parse failure propagates out of convert instead
                    // of yielding an empty list.
                    throw new RuntimeException(e);
                }
                return lastList;
            }
        });
    }

    public void addFriend(String userId, HttpModuleHandleListener l){
        String url = "http://api.example/dushuapi/api.s?h=AddRemoveFriendHandler&method=add&toUserId=" + userId;
        handle(url, new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                // The body is ignored, so convert returns "ok" for any reply that reaches it.
                return "ok";
            }
        });
    }

    public void deleteFriend(String userId, HttpModuleHandleListener l){
        // Same endpoint as addFriend, with method=delete.
        String url = "http://api.example/dushuapi/api.s?h=AddRemoveFriendHandler&method=delete&toUserId=" + userId;
        handle(url, new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                return "ok";
            }
        });
    }

    public void pullHisFriends(String userId, HttpModuleHandleListener l){
        // Same flow as pullMyFriends, only with a different handler name.
        String url = "http://api.example/dushuapi/api.s?h=QueryHisFriendHandler";
        if(!TextUtils.isEmpty(userId))
            url += "&userId=" + userId;
        handle(url, new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                List<Friend> lastList = new ArrayList<Friend>();
                try {
                    Map<String, Object> result = GsonHolder.getInstance().getGson().fromJson(content, HashMap.class);
                    lastList = BeanMapper.toList(Friend.class, result);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return lastList;
            }
        });
    }

    public void pullMyIndex(String userId, HttpModuleHandleListener l){
        String url = "http://api.example/dushuapi/api.s?h=QueryMyIndexHandler&source=audio,read,book,radio,person,baike,followread";
        if(!TextUtils.isEmpty(userId))
            url += "&userId=" + userId;
        handle(url, new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                // Stays null when parsing fails, so convert returns null.
                IndexSummary summary = null;
                try {
                        // Maps the whole parsed body, not a data field as pullProfile does.
                        summary = BeanMapper.toBean(IndexSummary.class, GsonHolder.getInstance().getGson().fromJson(content, HashMap.class));

                } catch (Exception e) {

                }
                return summary;
            }
        });
    }

    public void saveUserProfile(UserProfile userProfile, String userId){
        // Keyed by the id passed in; pullProfile passes an openId, so reads must use that same id.
        String json = GsonHolder.getInstance().getGson().toJson(userProfile);
        savePref("user_profile_" + userId, json);
    }

    public UserProfile getUserProfile(String userId){
        String json = getPref("user_profile_" + userId, "");
        // No cached entry gives null; there is no catch, so malformed JSON throws from Gson.
        if(TextUtils.isEmpty(json)) return null;
        return GsonHolder.getInstance().getGson().fromJson(json, UserProfile.class);
    }

    // 本地的进行一下缓存
    public void pullProfile(final String openId, HttpModuleHandleListener l){
        // openId is not sent with the request; it only names the cache entry.
        String url = "http://api.example/dushuapi/api.s?h=QueryDetailUserCreditHandler&source=audio,read,book,radio,person,baike,followread";
        handle(url, new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                UserProfile profile = null;
                try {
                    Map map = GsonHolder.getInstance().getGson().fromJson(content, HashMap.class);
                    profile = BeanMapper.toBean(UserProfile.class, ((Map) map.get("data")));
                    if(profile != null){
                        // 这里增加一个entity的缓存
                        saveUserProfile(profile, openId);
                    }
                } catch (Exception e) {
                    // Any failure, including one while saving the cache, makes convert return
                    // null.
                    profile = null;
                }
                return profile;
            }
        });
    }

    public void pullQuanziMsg(HttpModuleHandleListener l){
        // Read once, when the request is built; the converter uses this value as the starting
        // maximum.
        final Long lastId = getLastQuanziMsgId();
        final String url = "http://api.example/dushuapi/api.s?h=QueryTataQuanziMsgHandler&lastId=" + lastId;
        // 无用户id拉去最新圈子
        handle(url, new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                List<QuanziMsg> quanziMsgs = new ArrayList<QuanziMsg>();
                try {
                    Map<String, Object> result = GsonHolder.getInstance().getGson().fromJson(content, HashMap.class);
                    quanziMsgs = BeanMapper.toList(QuanziMsg.class, result);
                    // Starting from lastId keeps the stored position from moving backwards; for
                    // example, lastId 40 with ids 38 and 45 stores 45, and an empty reply stores
                    // 40 again.
                    long maxId = lastId;
                    if(quanziMsgs != null){
                        for(QuanziMsg q:quanziMsgs){
                            maxId = Math.max(maxId, q.getId());
                        }
                    }
                    // Inside the try, so a parse failure leaves the stored id unchanged.
                    saveLastQuanziMsgId(maxId);
                } catch (Exception e) {
                }
                return quanziMsgs;
            }
        });
    }

    public void pullQuanziMsg(final String userId, HttpModuleHandleListener l){
        User user = UserManager.getInstance().getUser();
        // Without a logged-in user, the listener gets onFail with the userId and an empty message,
        // a login toast is shown, and no request is made.
        if(user == null) {
            l.onFail(userId, "");
            ToastUtil.show("请先登录");
            return;
        }
        final String openId = user.getOpenId();
        // Reads the position stored for this userId and openId pair.
        final Long lastId = getLastQuanziMsgId(userId, openId);
        String url = "http://api.example/dushuapi/api.s?h=QueryTataQuanziMyMsgHandler&lastId=" + lastId;
        // The text "null" in any letter case is treated like an empty id, so the parameter is left
        // out, but the last-id key still uses the given value.
        if(!TextUtils.isEmpty(userId) && !"null".equalsIgnoreCase(userId))
            url += "&userId=" + userId;
        handle(url, new HashMap(), l, new IHttpJsonConvert() {
            @Override
            public Object convert(String content) {
                List<QuanziMsg> quanziMsgs = new ArrayList<QuanziMsg>();
                try {
                    Map<String, Object> result = GsonHolder.getInstance().getGson().fromJson(content, HashMap.class);
                    quanziMsgs = BeanMapper.toList(QuanziMsg.class, result);
                    long maxId = lastId;
                    if(quanziMsgs != null){
                        for(QuanziMsg q:quanziMsgs){
                            maxId = Math.max(maxId, q.getId());
                        }
                    }
                    // Saves under the same per-user key that was read above.
                    saveLastQuanziMsgId(maxId, userId, openId);
                } catch (Exception e) {
                }
                return quanziMsgs;
            }
        });
    }

}
