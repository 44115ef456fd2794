/*
 * Stand-in for the Crosswalk web view runtime (org.xwalk.core), a renderer that no registry
 * serves. It hands on to android.webkit.WebView, which does that work: marks the methods a page may call
 * on an object added with XWalkView.addJavascriptInterface.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
