/*
 * Stand-in for part of Google's User Messaging Platform (not served; an ad-consent service, not
 * rebuilt): an error reported by a consent request or form.
 */
package com.google.android.ump;

public class FormError {
    private final String mMessage;

    public FormError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
