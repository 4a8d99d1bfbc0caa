// Chapter-text transport of the server: Base64 of UTF-8 text whose characters come in reverse order.
package com.tormevex.rtool.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class TextCodec {

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), Charset.forName("UTF-8"));
    }

    public static String decrypt(String text) {
        return new StringBuilder(text).reverse().toString();
    }
}
