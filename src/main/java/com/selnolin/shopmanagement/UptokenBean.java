package com.selnolin.shopmanagement;

/**
 * The Qiniu upload token.
 */
public class UptokenBean {
    private String result;

    public String getResult() {
        return result;
    }
}
