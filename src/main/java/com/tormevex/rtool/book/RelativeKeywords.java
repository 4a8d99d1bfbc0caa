/*
 * Gson target for the related-keywords reply. datas stays null when the reply lacks it.
 */
package com.tormevex.rtool.book;

import java.util.List;

/** Related keywords reply: {"datas":["w1","w2",...]}. */
public class RelativeKeywords {
    private List<String> datas;

    public List<String> getDatas() {
        return datas;
    }
}
