package com.drabenex.xmediator.core.api

/**
 * A banner ad. Only its sizes are built yet: the banner itself comes with the banner job.
 */
public class Banner private constructor() {
    /**
     * The sizes a banner is requested in, in dp.
     */
    public sealed class Size(public val width: Int, public val height: Int) {
        public object Phone : Size(320, 50)
        public object Tablet : Size(728, 90)
        public object Mrec : Size(300, 250)
    }
}
