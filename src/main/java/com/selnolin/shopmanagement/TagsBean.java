/*
 * Parsed category reply: each Result pairs a numeric id with a display name, and both are read
 * only through getters.
 */
package com.selnolin.shopmanagement;

import java.util.List;

/**
 * The category list.
 */
public class TagsBean {
    private List<Result> result;

    public List<Result> getResult() {
        return result;
    }

    public static class Result {
        private int id;
        private String tagName;

        public int getId() {
            return id;
        }

        public String getTagName() {
            return tagName;
        }
    }
}
