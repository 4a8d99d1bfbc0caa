/*
 * Wraps a URL in a web page message, attaches a shrunken JPEG thumbnail and sends it through the
 * given IWXAPI to a chat or the timeline. The thumb must be non-null.
 */
package com.tormevex.rtool.util;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/** Sends a web page link with a small thumbnail to a WeChat chat or to the moments timeline. */
public class WeChatShareUtil {

    public static void shareToWeChat(IWXAPI api, Bitmap thumb, boolean timeline, String title, String url) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(page);
        msg.title = title;
        // The title is used as the description too.
        msg.description = title;
        // WeChat refuses thumbnails over 32 KB
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Forces 100x100 whatever the aspect ratio, then writes JPEG at quality 80 to keep the
        // bytes small.
        Bitmap.createScaledBitmap(thumb, 100, 100, true).compress(Bitmap.CompressFormat.JPEG, 80, out);
        msg.thumbData = out.toByteArray();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A millisecond timestamp makes the transaction id differ from one call to the next.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
