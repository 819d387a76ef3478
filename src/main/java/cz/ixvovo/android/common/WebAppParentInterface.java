package cz.ixvovo.android.common;

import android.webkit.JavascriptInterface;

/**
 * Abstract interface class to allow JS and Android implementation with JS to allow communication
 */
public abstract class WebAppParentInterface {

    /**
     * The annotation is what exposes this method to JavaScript in a WebView.
     */
    @JavascriptInterface
    public abstract String getIconBase64Data(String iconName, int iconColor);
}
