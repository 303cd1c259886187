/*
 * Stand-in for Google's User Messaging Platform entry point (not served; an ad-consent service,
 * not rebuilt): one consent information for the app, its consent form and privacy options form.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final ConsentInformation mInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return mInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        if (mInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN) {
            failureListener.onConsentFormLoadFailure(new FormError("Consent information is not updated."));
        } else {
            successListener.onConsentFormLoadSuccess(new ConsentForm(mInformation));
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new ConsentForm(mInformation).show(activity, listener);
    }
}
