package com.tormevex.rtool.book.data;

import com.google.gson.reflect.TypeToken;
import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.common.dta.SuperDataMan;

import java.util.ArrayList;
import java.util.List;

/** Search keywords typed by the user, newest first, kept in prefs. */
public class HistoryDataMan extends SuperDataMan {
    private static final String KEY = "history_book_query_keywords";
    private static final int MAX = 20;
    private static HistoryDataMan historyDataMan;

    public synchronized static HistoryDataMan getHistoryDataMan() {
        if (historyDataMan == null)
            historyDataMan = new HistoryDataMan();
        return historyDataMan;
    }

    public List<String> getHistoryBookQueryKeywords() {
        List<String> words = GsonHolder.getInstance().getGson().fromJson(getPref(KEY, "[]"),
                new TypeToken<List<String>>() {}.getType());
        return words == null ? new ArrayList<String>() : words;
    }

    public void addHistoryBookQueryKeyword(String keyword) {
        String word = keyword.trim();
        List<String> words = getHistoryBookQueryKeywords();
        words.remove(word);
        words.add(0, word);
        while (words.size() > MAX) words.remove(words.size() - 1);
        savePref(KEY, GsonHolder.getInstance().getGson().toJson(words));
    }

    public void clearHistoryBookQueryKeyword() {
        savePref(KEY, "[]");
    }
}
