package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK (see Tapjoy): a placement. A request gets content when Tapjoy is
 * connected; shown content plays its video to the end and is dismissed, except that of a placement
 * whose name begins with "skipped", which the user dismisses before its video ends.
 */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void requestContent() {
        Tapjoy.mainThread.post(() -> {
            if (!Tapjoy.isConnected()) {
                listener.onRequestFailure(this, new TJError("Tapjoy is not connected"));
                return;
            }
            contentReady = true;
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        });
    }

    /**
     * This returns the same flag as isContentReady; in the real SDK, content can be available
     * before it is ready to show.
     */
    public boolean isContentAvailable() {
        return contentReady;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentReady = false;
        Tapjoy.mainThread.post(() -> {
            listener.onContentShow(this);
            videoListener.onVideoStart(this);
            if (!name.startsWith("skipped")) {
                videoListener.onVideoComplete(this);
            }
            listener.onContentDismiss(this);
        });
    }
}
