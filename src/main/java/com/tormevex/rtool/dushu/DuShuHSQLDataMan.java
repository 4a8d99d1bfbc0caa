/*
 * Stores BookMsg articles in the book_msg table of a shared database reached through DbSupport.
 * Each row keeps some fields in their own columns for filtering, plus the whole message as JSON in
 * content. Reads select id and content and turn the JSON back into a BookMsg, silently skipping
 * rows that fail to parse. One instance is created on the first getDbDataManager call and reused.
 */
package com.tormevex.rtool.dushu;

import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.quanzi.DbSupport;

import java.util.ArrayList;
import java.util.List;

public class DuShuHSQLDataMan extends DbSupport {
    private DuShuHSQLDataMan() {
    }

    private static DuShuHSQLDataMan dbDataManager;

    public static DuShuHSQLDataMan getDbDataManager() {
        if (dbDataManager == null) {
            dbDataManager = new DuShuHSQLDataMan();
        }
        return dbDataManager;
    }

    //================ 文章 ==================

    /**
     * 保存所有文章
     */
    public void saveActicles(List<BookMsg> items, String channel) {
        // A null or empty list writes nothing.
        if (items == null || items.size() == 0)
            return;

        // Inserts from the last item to the first, so the list's first item is written last. If
        // ids grow with each insert, listing by id desc returns the original order.
        for (int i = items.size() - 1; i >= 0; i--) {
            saveQuanziMsg(items.get(i), channel);
        }
    }

    /**
     * 保存某一篇文章
     */
    public void saveUniqueQuanziMsg(BookMsg msg, String channel) {
        // Inserts only when no row already has this message's id. Otherwise it does nothing.
        if (!isExistActicle(msg.getId())) {
            String sql = "insert into book_msg(targetId,fromId ,type,updateTime,title,content,channel) values(?,?,?,?,?,?,?)";
            String json = GsonHolder.getInstance().getGson().toJson(msg);
            // Bound in the same order as the column list: updateTime is turned into text, and
            // content holds the full JSON.
            String[] objs = new String[]{
                    msg.getTargetId(),
                    msg.getFromId(),
                    msg.getType(),
                    String.valueOf(msg.getUpdateTime()),
                    msg.getTitle(),
                    json,
                    channel
            };
            getSystemDbContext().executeSQL(sql, objs);
        }
    }

    /**
     * Unlike saveUniqueQuanziMsg there is no existence check, so saving the same message twice
     * adds two rows.
     */
    public void saveQuanziMsg(BookMsg msg, String channel) {
        String sql = "insert into book_msg(targetId,fromId ,type,updateTime,title,content,channel) values(?,?,?,?,?,?,?)";
        String json = GsonHolder.getInstance().getGson().toJson(msg);
        String[] objs = new String[]{
                msg.getTargetId(),
                msg.getFromId(),
                msg.getType(),
                String.valueOf(msg.getUpdateTime()),
                msg.getTitle(),
                json,
                channel
        };
        getSystemDbContext().executeSQL(sql, objs);
    }

    /**
     * 获取某个频道的文章
     */
    public List<BookMsg> listBookMsg(String channel, int start, int cnt) {
        // start and cnt become LIMIT offset,count. For example, start 20 and cnt 10 return the
        // 21st to 30th rows of the channel, highest id first.
        String sql = "select id,content from book_msg where channel = ? " +
                "order by id desc limit " + start + "," + cnt;
        List<String[]> items = getSystemDbContext().queryList(sql, new String[]{channel});
        List<BookMsg> msgs = new ArrayList<BookMsg>();
        for (String[] objs : items) {
            try {
                BookMsg msg = getQuanziMsg(objs);
                msgs.add(msg);
            } catch (Exception e) {
            }
        }
        return msgs;
    }

    public BookMsg getQuanziMsg(String[] objs) {
        // Relies on the query selecting content as the second column, as both list queries do.
        String json = objs[1];
        return GsonHolder.getInstance().getGson().fromJson(json, BookMsg.class);
    }

    /**
     * 文章是否存在
     */
    public boolean isExistActicle(Long id) {
        String sql = "select id,time from book_msg where id = ?";
        // Only the presence of a row matters; the selected columns are never read.
        List<String[]> list = getSystemDbContext().queryList(sql, new String[]{String.valueOf(id)});
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 按 id 获取文章
     */
    public BookMsg listBookMsg(Long id) {
        String sql = "select id,content from  book_msg where id = ? order by id desc";
        List<String[]> items = getSystemDbContext().queryList(sql, new String[]{String.valueOf(id)});
        // Returns the first row that parses. Returns null when there is no row or none parses.
        for (String[] objs : items) {
            try {
                return getQuanziMsg(objs);
            } catch (Exception e) {
            }
        }
        return null;
    }
}
