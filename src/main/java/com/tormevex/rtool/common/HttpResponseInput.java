package com.tormevex.rtool.common;

import org.apache.http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of an HttpResponse as a stream (empty when the response has none).
 */
public class HttpResponseInput {
    private final HttpResponse response;

    public HttpResponseInput(HttpResponse response) {
        this.response = response;
    }

    public InputStream getInputStream() throws IOException {
        return response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent();
    }
}
