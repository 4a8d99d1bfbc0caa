/*
 * Single shared access point for comment data: it builds request URLs for listing, counting,
 * adding and deleting comments and for liking them, passing each to the inherited handle method
 * with a listener and a converter that turns the response text into a result object. Like state
 * lives in preferences under "comment_ups_" plus the comment id, read by isUps and written by the
 * like requests' completion callbacks. It also keeps a string-keyed registry of CommentHandler
 * callbacks. Obtain it through getCommentDataMan, since the constructor is private.
 */
package com.tormevex.rtool.comment;

import android.text.TextUtils;

import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.IHttpJsonConvert;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.BeanMapper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentDataMan extends SuperDataMan {

    /**
     * Created lazily on the first getCommentDataMan call.
     */
    private static CommentDataMan commentDataMan;

    /**
     * Registry of click callbacks; a repeated key replaces the earlier handler and an unknown key
     * yields null.
     */
    private Map<String, CommentHandler> commentHandlers = new HashMap<String, CommentHandler>();


    private CommentDataMan(){

    }

    /**
     * Synchronized so two threads making the first call still get one shared instance.
     */
    public static synchronized CommentDataMan getCommentDataMan(){
        if(null == commentDataMan){
            commentDataMan = new CommentDataMan();
        }

        return commentDataMan;
    }

    public void registerCommentHandler(String key,CommentHandler handler){
        commentHandlers.put(key,handler);
    }

    public CommentHandler getCommentHandler(String key){
        return  commentHandlers.get(key);
    }

    /**
     * True only when the stored value is exactly 1; a comment never liked reads the default 0 and
     * gives false.
     */
    public boolean isUps(String commentId){
        int ups = getPref("comment_ups_"+commentId,0);
        if(1==ups){
            return true;
        }else {
            return false;
        }
    }

    public void cancelUps(String commentId){
        savePref("comment_ups_"+commentId,0);
    }

    public void setUps(String commentId){
        savePref("comment_ups_"+commentId,1);
    }

    /**
     * Sends the unlike request with type=minus; the converter ignores the body, and only
     * onComplete resets the flag to 0, so a failed request leaves the comment marked as liked.
     */
    public void cancelUpComment(final String commentId){
        String url  = "http://api.example/readapi/api.s?h=UpsBookMsgHandler&id="+commentId+"&type=minus";
        Map params =new HashMap();
        handle(url,params, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object handler, Object obj) {
                getCommentDataMan().cancelUps(commentId);
            }

            @Override
            public void onFail(Object handler, String msg) {

            }
        }, new IHttpJsonConvert() {
            @Override
            public Object convert(String paramString) {
                return "ok";
            }
        });
    }

    /**
     * Mirror of cancelUpComment with type=add; the flag becomes 1 only after the request
     * completes.
     */
    public void addUpComment(final String commentId){
        String url  = "http://api.example/readapi/api.s?h=UpsBookMsgHandler&id="+commentId+"&type=add";
        Map params =new HashMap();
        handle(url,params, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object handler, Object obj) {
                getCommentDataMan().setUps(commentId);
            }

            @Override
            public void onFail(Object handler, String msg) {

            }
        }, new IHttpJsonConvert() {
            @Override
            public Object convert(String paramString) {
                return "ok";
            }
        });
    }

    /**
     * The listener receives the string "ok" as the converted result whatever the response body
     * holds.
     */
    public void deleteComment(String commentId,HttpModuleHandleListener listener) {
        String url = "http://api.example/readapi/api.s?h=DeleteCommentHandler&id=" + commentId;
        Map params = new HashMap();
        handle(url, params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String paramString) {
                return "ok";
            }
        });
    }

    /**
     * A userId that is non-empty and not the literal "null" switches to the other user's comment
     * query keyed by userId, dropping openId and loginType; otherwise the caller's own comments
     * are fetched by openId; both read the first 100 entries.
     */
    public void listMyComment(String openId, String loginType, String source, HttpModuleHandleListener listener,String userId) {
        String url = "http://api.example/readapi/api.s?h=QueryMyCommentHandler&openId=" + openId + "&source=" + source + "&loginType=" + loginType + "&from=0&size=100";
        if(!TextUtils.isEmpty(userId)&&!("null".equals(userId))){
            url = "http://api.example/readapi/api.s?h=QueryHisCommentHandler&userId=" + userId + "&source=" + source + "&from=0&size=100";
        }
        Map params = new HashMap();
        handle(url, params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String paramString) {
                // The body is parsed by Gson into a map, then BeanMapper turns it into Comment
                // objects; any exception along the way makes the result null.
                List<Comment> list = new ArrayList<Comment>();
                try {
                    Map data = GsonHolder.getInstance().getGson().fromJson(paramString, HashMap.class);
                    list = BeanMapper.toList(Comment.class, data);
                } catch (Exception e) {
                    // null: the screen keeps the rows it shows
                    list = null;
                }

                return list;
            }
        });
    }

    /**
     * Fetches comments addressed to the caller, first 100 entries, with the same parsing and
     * null-on-failure rule as listMyComment.
     */
    public void listToMyComment(String openId, String loginType, String source, HttpModuleHandleListener listener) {
        String url = "http://api.example/readapi/api.s?h=QueryToMyCommentHandler&openId=" + openId + "&source=" + source + "&loginType=" + loginType + "&from=0&size=100";

        Map params = new HashMap();
        handle(url, params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String paramString) {
                List<Comment> list = new ArrayList<Comment>();
                try {
                    Map data = GsonHolder.getInstance().getGson().fromJson(paramString, HashMap.class);
                    list = BeanMapper.toList(Comment.class, data);
                } catch (Exception e) {
                    // null: the screen keeps the rows it shows
                    list = null;
                }
                return list;
            }
        });
    }

    /**
     * Same parsing as the other list queries, but the page covers 200 entries for the given
     * target.
     */
    public void listComment(Long targetId,String source, HttpModuleHandleListener listener) {
        String url = "http://api.example/readapi/api.s?h=QueryCommentHandler&targetId=" + targetId + "&source=" + source + "&from=0&size=200";

        Map params = new HashMap();
        handle(url, params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String paramString) {
                List<Comment> list = new ArrayList<Comment>();
                try {
                    Map data = GsonHolder.getInstance().getGson().fromJson(paramString, HashMap.class);
                    list = BeanMapper.toList(Comment.class, data);
                } catch (Exception e) {
                    // null: the screen keeps the rows it shows
                    list = null;
                }

                return list;
            }
        });
    }

    /**
     * Fetches only the first 5 entries; on a parse failure the initial empty list is returned, not
     * null as in the other list calls.
     */
    public void listLastestComment(Long targetId,String source,HttpModuleHandleListener listener){
        String url = "http://api.example/readapi/api.s?h=QueryLastestCommentHandler&targetId=" + targetId + "&source=" + source + "&from=0&size=5";

        Map params = new HashMap();
        handle(url, params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String paramString) {
                List<Comment> list = new ArrayList<Comment>();
                try {
                    Map data = GsonHolder.getInstance().getGson().fromJson(paramString, HashMap.class);
                    list = BeanMapper.toList(Comment.class, data);
                } catch (Exception e) {
                }

                return list;
            }
        });
    }

    /**
     * The converter reads the integer "count" and returns it as a string; a bad body or missing
     * field leaves "0".
     */
    public void listCommentSummary(Long targetId, String source, HttpModuleHandleListener listener) {
        String url = "http://api.example/readapi/api.s?h=QueryCommentSummaryHandler&targetId=" + targetId + "&source=" + source;

        Map params = new HashMap();
        handle(url, params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String paramString) {
                String count = "0";
                try {
                    JSONObject object = new JSONObject(paramString);
                    count = object.getInt("count") + "";
                } catch (Exception e) {
                }
                return count;
            }
        });
    }

    /**
     * The comment object itself is passed where the other calls pass an empty map; the converter
     * returns the parsed response map, or an empty map if parsing throws.
     */
    public void addComment(Comment comment, HttpModuleHandleListener listener) {

        String url = "http://api.example/readapi/api.s?h=InsertCommentHandler";

        handle(url, comment, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String paramString) {
                Map data = new HashMap();
                try {
                    data = GsonHolder.getInstance().getGson().fromJson(paramString, HashMap.class);
                } catch (Exception e) {
                }

                return data;
            }
        });
    }


}
