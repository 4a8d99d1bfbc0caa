// Stands in for Umeng analytics: keeps the page and session calls in memory instead of sending them.
package com.umeng.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    public static final Map<String, Integer> pageStarts = new HashMap<String, Integer>();
    public static String currentPage;
    public static int resumes, pauses;

    public static void onPageStart(String page) {
        currentPage = page;
        Integer n = pageStarts.get(page);
        pageStarts.put(page, n == null ? 1 : n + 1);
    }

    public static void onPageEnd(String page) {
        if (page != null && page.equals(currentPage)) {
            currentPage = null;
        }
    }

    public static void onResume(Context context) {
        resumes++;
    }

    public static void onPause(Context context) {
        pauses++;
    }
}
