/*
 * Stand-in for the Crosswalk web view runtime (org.xwalk.core), a renderer that no registry
 * serves. It hands on to android.webkit.WebView, which does that work: the resource callbacks of an XWalkView.
 */
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
