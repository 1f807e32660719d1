/*
 * Pauses Parse's eventually queue if one exists and clears it. It then resets the core plugin
 * registry and the ParsePlugins statics.
 */
package com.parse;

/**
 * Parse keeps its state in statics while Robolectric makes a new Application (which initializes
 * Parse) for every test: this lets the next test initialize it again.
 */
public class ParseTestSupport {

    public static void reset() {
        ParseEventuallyQueue queue = Parse.eventuallyQueue;
        if (queue != null) {
            queue.pause();
        }
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
