package com.tormevex.rtool.dushu;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.IOException;

/**
 * Guesses a file's text encoding with juniversalchardet; detectEncoding answers an index into javaname.
 */
public class BytesEncodingDetect {
    public static final String[] javaname = {"UTF-8", "GB18030", "BIG5", "EUC-TW", "UTF-16BE", "UTF-16LE",
            "UTF-32BE", "UTF-32LE", "US-ASCII", "EUC-JP", "SHIFT_JIS", "ISO-2022-JP", "EUC-KR", "ISO-2022-KR",
            "ISO-2022-CN", "WINDOWS-1252", "WINDOWS-1251", "KOI8-R"};

    /** The index of the detected charset; 0 (UTF-8) when none is found or the file cannot be read. */
    public int detectEncoding(File file) {
        try {
            String name = UniversalDetector.detectCharset(file);
            for (int i = 0; i < javaname.length; i++) {
                if (javaname[i].equalsIgnoreCase(name)) {
                    return i;
                }
            }
        } catch (IOException e) {
        }
        return 0;
    }
}
