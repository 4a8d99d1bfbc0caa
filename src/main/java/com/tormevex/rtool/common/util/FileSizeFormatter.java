package com.tormevex.rtool.common.util;

import java.util.Locale;

public class FileSizeFormatter {

    /** 512 -> "512B", 1536 -> "1.5KB", then MB and GB with one decimal. */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int i = 0;
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.ENGLISH, "%.1f%s", size, units[i]);
    }
}
