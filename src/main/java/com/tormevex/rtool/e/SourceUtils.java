/*
 * Turns a comment source code into its Chinese display label. Each code is matched exactly and
 * case-sensitively, and an unknown code is shown as it is.
 */
package com.tormevex.rtool.e;

/**
 * Chinese label of a comment source code.
 */
public class SourceUtils {

    public static String getSourceText(String source) {
        if ("book".equals(source)) {
            return "图书";
        } else if ("person".equals(source)) {
            return "个人";
        } else if ("followread".equals(source)) {
            return "跟读";
        } else if ("read".equals(source)) {
            return "阅读";
        } else if ("audio".equals(source)) {
            return "听力";
        } else if ("radio".equals(source)) {
            return "电台";
        } else if ("baike".equals(source)) {
            return "百科";
        }
        // A null source gives an empty string, and any other code such as "Book" is returned
        // unchanged.
        return source == null ? "" : source;
    }
}
