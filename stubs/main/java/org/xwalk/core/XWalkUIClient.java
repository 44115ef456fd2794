/*
 * Stand-in for the Crosswalk web view runtime (org.xwalk.core), a renderer that no registry
 * serves. It hands on to android.webkit.WebView, which does that work: the page-load and UI callbacks of an
 * XWalkView.
 */
package org.xwalk.core;

public class XWalkUIClient {
    public enum LoadStatus { FINISHED, FAILED, CANCELLED }

    public XWalkUIClient(XWalkView view) {
    }

    /**
     * Empty here, while Crosswalk's default toggles the fullscreen flag of the activity window.
     */
    public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
