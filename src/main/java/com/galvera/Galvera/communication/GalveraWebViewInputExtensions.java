package com.galvera.Galvera.communication;

import org.json.JSONObject;

/**
 * Scripts that help a page's form fields in the web view.
 */
public final class GalveraWebViewInputExtensions {

    /**
     * For web views without a date picker: date fields become text fields that take YYYY-MM-DD.
     */
    public static final String DATE_PICKER_JS_SNIPPET = "(function () { var l = document.querySelectorAll('input[type=date]');"
        + " for (var i = 0; i < l.length; i++) { l[i].type = 'text'; l[i].placeholder = 'YYYY-MM-DD'; l[i].pattern = '\\\\d{4}-\\\\d{2}-\\\\d{2}'; } })();";

    /**
     * Adds a button with the given text that shows while a text field has focus and takes the
     * focus away, closing the keyboard. It is added once per page.
     */
    public static String textInputJsSnippet(String doneText) {
        // The window.galveraDoneButton check makes a second injection on the same page do nothing,
        // so each page gets one button. doneText is JSON-quoted, so quotes or backslashes in it
        // stay inside the string literal. Acting on mousedown with preventDefault keeps the focus
        // until blur, and blur fires focusout, which hides the button.
        return "(function () { if (window.galveraDoneButton) return;"
            + " var b = document.createElement('button'); b.textContent = " + JSONObject.quote(doneText) + ";"
            + " b.style.cssText = 'position:fixed;right:8px;bottom:8px;z-index:99999;display:none';"
            + " b.onmousedown = function (e) { e.preventDefault(); document.activeElement.blur(); };"
            + " document.body.appendChild(b); window.galveraDoneButton = b;"
            + " document.addEventListener('focusin', function (e) { var t = e.target.tagName; if (t === 'INPUT' || t === 'TEXTAREA') b.style.display = 'block'; });"
            + " document.addEventListener('focusout', function () { b.style.display = 'none'; }); })();";
    }
}
