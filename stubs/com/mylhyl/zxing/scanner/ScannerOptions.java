/*
 * Stand-in for the scanner library com.mylhyl.zxing.scanner, which no registry serves: how
 * ScannerView draws its frame (sizes in dp, text size in sp).
 */
package com.mylhyl.zxing.scanner;

/**
 * Holds ScannerView's frame and tip settings, set through a chained Builder; build returns the
 * Builder's own instance, so setter calls made after build still change it.
 */
public class ScannerOptions {
    int frameWidth, frameHeight, frameCornerColor, frameCornerWidth, tipTextColor, tipTextSize, frameOutsideColor;
    String tipText = "";
    boolean frameCornerInside;

    public static class Builder {
        private final ScannerOptions options = new ScannerOptions();

        public Builder setFrameSize(int width, int height) {
            options.frameWidth = width;
            options.frameHeight = height;
            return this;
        }

        public Builder setFrameCornerColor(int color) {
            options.frameCornerColor = color;
            return this;
        }

        public Builder setFrameCornerWidth(int width) {
            options.frameCornerWidth = width;
            return this;
        }

        public Builder setTipText(String text) {
            options.tipText = text;
            return this;
        }

        public Builder setTipTextColor(int color) {
            options.tipTextColor = color;
            return this;
        }

        public Builder setTipTextSize(int size) {
            options.tipTextSize = size;
            return this;
        }

        public Builder setFrameCornerInside(boolean inside) {
            options.frameCornerInside = inside;
            return this;
        }

        public Builder setFrameOutsideColor(int color) {
            options.frameOutsideColor = color;
            return this;
        }

        public ScannerOptions build() {
            return options;
        }
    }
}
