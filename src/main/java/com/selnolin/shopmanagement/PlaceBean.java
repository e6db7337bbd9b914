package com.selnolin.shopmanagement;

import java.util.List;

/**
 * The places found by a place search.
 */
public class PlaceBean {
    List<Result> result;

    public static class Result {
        String uid;
        String name;
        double lat;
        double lng;
        String province;
        String city;
        String area;
        String address;
    }
}
