package com.unity3d.ironsourceads;

/** Stand-in for the ironSource SDK's banner sizes, in dp (not the real SDK). */
public final class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize banner() {
        return new AdSize(320, 50);
    }

    public static AdSize leaderboard() {
        return new AdSize(728, 90);
    }

    public static AdSize mediumRectangle() {
        return new AdSize(300, 250);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
