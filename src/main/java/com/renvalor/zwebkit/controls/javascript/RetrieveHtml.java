/*
 * Fetches a page's full markup. getScript gives the JavaScript to pass to
 * WebView.evaluateJavascript, and a ValueCallback subclass receives the result as plain HTML.
 */
package com.renvalor.zwebkit.controls.javascript;

import org.json.JSONException;
import org.json.JSONTokener;

public class RetrieveHtml {
    public static String getScript() {
        return "(function() { return document.documentElement.outerHTML; })();";
    }

    // The WebView hands the script's result over as JSON: a quoted string, or null.
    public abstract static class ValueCallback implements android.webkit.ValueCallback<String> {
        @Override
        public void onReceiveValue(String value) {
            Object html = null;
            try {
                // nextValue unquotes and unescapes the JSON string. A JSON null or any result that
                // is not a string gives null, and a parse error is printed and also gives null.
                html = new JSONTokener(value).nextValue();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onHtmlRetrieved(html instanceof String ? (String) html : null);
        }

        public abstract void onHtmlRetrieved(String html);
    }
}
