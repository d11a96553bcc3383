package com.ironsource.mediationsdk;

/** Stand-in for the ironSource SDK's demand-only banner size, in dp (not the real SDK). */
public class ISBannerSize {
    private final int width;
    private final int height;

    public ISBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
