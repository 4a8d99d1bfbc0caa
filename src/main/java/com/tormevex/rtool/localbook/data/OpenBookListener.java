package com.tormevex.rtool.localbook.data;

/** Told on the main thread when LocalBookMgr has opened a file; book is null when the result is not 200. */
public interface OpenBookListener {
    void open(OpenBookResult result, LocalBook book);
}
