/*
 * Stand-in for part of Google's User Messaging Platform (not served; an ad-consent service, not
 * rebuilt): a consent form that the user answers at once when it is shown.
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation mInformation;

    ConsentForm(ConsentInformation information) {
        mInformation = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        mInformation.formAnswered();
        listener.onConsentFormDismissed(null);
    }
}
