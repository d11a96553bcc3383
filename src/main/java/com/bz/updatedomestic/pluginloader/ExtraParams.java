/*
 * Holds one game identifier string in a publicly shared static field.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    /**
     * Not final, so any class can reassign it at runtime.
     */
    public static String gameId = "YOUR_GAME_ID";

}
