package com.selnolin.shopmanagement;

/**
 * Server addresses. The base is the system property "shop.server", by default the server stand-in
 * from stubs/ on this machine.
 */
public class AppUrl {
    public static final String BASE = System.getProperty("shop.server", "http://127.0.0.1:8091/");
    public static final String couponCheck = BASE + "coupon/check";
    public static final String getKinds = BASE + "shop/kinds";
    public static final String getRegisterUptoken = BASE + "qiniu/uptoken";
    public static final String Register = BASE + "shop/register";
    public static final String searchPlace = BASE + "place/search?keyword=";
    /** Where Qiniu uploads are sent instead of Qiniu's own upload hosts. */
    public static final String upload = BASE + "upload";
}
