/*
 * Stand-in for part of Google's User Messaging Platform (not served; an ad-consent service, not
 * rebuilt). It keeps the consent status in memory: unknown until a request, required after one
 * until a consent form is answered, obtained after that (when the privacy options form is
 * required), and unknown again after reset.
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private int mConsentStatus = ConsentStatus.UNKNOWN;

    public int getConsentStatus() {
        return mConsentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (mConsentStatus == ConsentStatus.UNKNOWN) {
            return PrivacyOptionsRequirementStatus.UNKNOWN;
        }
        return mConsentStatus == ConsentStatus.OBTAINED ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        if (mConsentStatus != ConsentStatus.OBTAINED) {
            mConsentStatus = ConsentStatus.REQUIRED;
        }
        successListener.onConsentInfoUpdateSuccess();
    }

    void formAnswered() {
        mConsentStatus = ConsentStatus.OBTAINED;
    }

    public void reset() {
        mConsentStatus = ConsentStatus.UNKNOWN;
    }
}
