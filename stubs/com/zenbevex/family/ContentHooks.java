package com.zenbevex.family;

/**
 * STAND-IN: the content and ad hooks. The app's screens tell them when their content is ready and
 * when they restart, for the ad service to fill the screens' ad areas; ad services are not part of
 * this build, so these hooks do nothing.
 */
final class ContentHooks {
    private ContentHooks() {
    }

    /** A screen's content, with its ad area, is on screen. */
    static void onContentReady() {
    }

    /** A screen comes back to the front. */
    static void onRestart() {
    }
}
