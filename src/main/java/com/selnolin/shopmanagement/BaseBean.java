/*
 * Holds a parsed server reply; with no setters or constructor, its fields can only be filled
 * reflectively, such as by a JSON parser, and otherwise stay null or zero. A reply has two status
 * codes at different levels, the outer one and the one inside Result, and a coupon check carries
 * its coupon inside Result.
 */
package com.selnolin.shopmanagement;

/**
 * The server's answer: code, and for a coupon check the inner result with its coupon.
 */
public class BaseBean {
    private String code;
    private Result result;

    public String getCode() {
        return code;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Result keeps its own code next to the outer one, so a caller checks two levels to read a
     * coupon check.
     */
    public static class Result {
        private String code;
        private ShopCoupon shopCoupon;

        public String getCode() {
            return code;
        }

        public ShopCoupon getShopCoupon() {
            return shopCoupon;
        }
    }

    /** Dates are in seconds. */
    public static class ShopCoupon {
        private int type;
        private String name;
        private String consume;
        private String amount;
        /**
         * useDate, effectDate and expireDate are int seconds, so the largest date they can hold is
         * 2147483647.
         */
        private int useDate;
        private int effectDate;
        private int expireDate;
        private String shopName;

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getConsume() {
            return consume;
        }

        public String getAmount() {
            return amount;
        }

        public int getUseDate() {
            return useDate;
        }

        public int getEffectDate() {
            return effectDate;
        }

        public int getExpireDate() {
            return expireDate;
        }

        public String getShopName() {
            return shopName;
        }
    }
}
