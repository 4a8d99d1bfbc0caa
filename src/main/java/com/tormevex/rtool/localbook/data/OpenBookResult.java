package com.tormevex.rtool.localbook.data;

/** Outcome of opening a local book file: code 200 when it opened, else the reason in msg. */
public class OpenBookResult {
    public static final int OK = 200;

    private final int code;
    private final String msg;

    public OpenBookResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
