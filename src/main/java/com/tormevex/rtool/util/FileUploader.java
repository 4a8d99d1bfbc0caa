/*
 * Builds a browser-compatible UTF-8 multipart POST from text fields plus file parts and sends it
 * with SuperDataMan's shared HTTP client. It returns the response body as a string and leaves
 * parsing to the caller. Failures surface as thrown exceptions.
 */
package com.tormevex.rtool.util;

import com.tormevex.rtool.common.dta.SuperDataMan;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Multipart upload to the file service; the files go as parts file0, file1, ... (null entries skipped).
 * The server answers {"code":"200","file0":url,...}.
 */
public class FileUploader {

    public static String upload(String url, Map params, File[] files) throws Exception {
        Charset utf8 = Charset.forName("UTF-8");
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(utf8);
        if (params != null) {
            for (Object o : params.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // Every value is sent through String.valueOf, so a null value goes as the text
                // "null".
                builder.addTextBody(String.valueOf(e.getKey()), String.valueOf(e.getValue()), ContentType.create("text/plain", utf8));
            }
        }
        int n = 0;
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    // n only counts non-null files, so the names stay consecutive: for {a, null,
                    // b} the parts are file0 and file1.
                    builder.addBinaryBody("file" + n++, file, ContentType.DEFAULT_BINARY, file.getName());
                }
            }
        }
        HttpPost post = new HttpPost(SuperDataMan.serverUrl(url));
        post.setEntity(builder.build());
        // The status code is not checked; whatever the body holds is read as UTF-8 text.
        HttpResponse response = SuperDataMan.getHttpClient().execute(post);
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
