/*
 * Stand-in for part of Google's User Messaging Platform (not served): the parameters of a
 * consent information request; the stand-in's consent does not depend on them.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
