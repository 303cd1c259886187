/*
 * Runs the User Messaging Platform consent flow for a Unity game and reads the stored IAB consent
 * strings from the default shared preferences. requestConsentInfoUpdate records the Unity target
 * object and method, then refreshes consent info on the UI thread. It then shows the privacy
 * options form or the consent form, or reports the status at once. Every path ends by sending one
 * status string back to Unity, with "-1" on errors. The cached ConsentInformation is shared by the
 * status getter, the form callbacks and reset, so until a request has run these return -1 or do
 * nothing.
 */
package com.lanrano.libump

import android.app.Activity
import android.preference.PreferenceManager
import android.util.Log

import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.lanrano.android.Common.Platform.PlatformManager

class UMPManager {
    companion object {
        private enum class CcpaConsentStatus(val code: Int) {
            NotApplicable(0),  // 미적용
            ImpliedConsent(1), // 묵시적 동의
            Consented(2),      // 명시적 동의
            Denied(3)          // 거부
        }

        private const val TAG = "UMPManager"

        /**
         * This is assigned on the UI thread inside requestConsentInfoUpdate and stays null until
         * the first request gets there.
         */
        private var consentInformation: ConsentInformation? = null
        /**
         * The form callbacks read this target when they fire, not when the form opens, so a later
         * request redirects the result of a form that is still open.
         */
        private var unityGameObject: String = ""
        private var unityCallbackMethod: String = ""

        // 동의 폼 표시
        private fun loadAndShowConsentForm(activity: Activity) {
            activity.runOnUiThread {
                UserMessagingPlatform.loadConsentForm(
                    activity,
                    { consentForm ->
                        consentForm.show(activity) { formError ->
                            val finalStatus = if (formError != null) -1 else consentInformation?.consentStatus ?: -1
                            unitySendMessage(unityGameObject, unityCallbackMethod, finalStatus.toString())
                            Log.d(TAG, "Consent form closed. Final status: $finalStatus")
                        }
                    },
                    { formError ->
                        Log.e(TAG, "Consent form load error: ${formError.message}")
                        unitySendMessage(unityGameObject, unityCallbackMethod, "-1")
                    }
                )
            }
        }

        // GDPR Consent 설정 폼 표시
        private fun loadAndShowPrivacyOptionsForm(activity: Activity) {
            activity.runOnUiThread {
                UserMessagingPlatform.showPrivacyOptionsForm(
                    activity
                ) { formError ->
                    val finalStatus = if (formError != null) -1 else consentInformation?.consentStatus ?: -1
                    unitySendMessage(unityGameObject, unityCallbackMethod, finalStatus.toString())
                    Log.d(TAG, "PrivacyOptionsForm closed. Final status: $finalStatus")
                }
            }
        }

        /**
         * UnityPlayer is looked up by reflection, so this class has no compile-time reference to
         * Unity; if the class or method is absent, the error is only logged and Unity receives
         * nothing.
         */
        private fun unitySendMessage(gameObject: String, methodName: String, message: String) {
            try {
                val unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
                val method = unityPlayerClass.getMethod(
                    "UnitySendMessage",
                    String::class.java,
                    String::class.java,
                    String::class.java
                )
                method.invoke(null, gameObject, methodName, message)
            } catch (e: Exception) {
                Log.e(TAG, "UnitySendMessage reflection failed: ${e.message}")
            }
        }

        @JvmStatic
        fun getConsentStatus(): Int {
            return consentInformation?.consentStatus ?: -1
        }

        @JvmStatic
        fun requestConsentInfoUpdate(gameObject: String, callbackMethod: String, isChild: Boolean, forceShowPopup: Boolean) {
            unityGameObject = gameObject
            unityCallbackMethod = callbackMethod

            val activity = PlatformManager.getMainActivity()

            activity.runOnUiThread {
                // isChild tags the request as coming from a user under the age of consent.
                val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(isChild).build()
                val info = UserMessagingPlatform.getConsentInformation(activity)
                consentInformation = info

                info.requestConsentInfoUpdate(
                    activity,
                    params,
                    {
                        val status = info.consentStatus
                        Log.e(TAG, "consentStatus success: ${status}")

                        // With forceShowPopup, a required privacy options form is shown and the
                        // normal status check is skipped. If the form is not required, the flow
                        // falls through to the status check below.
                        if (forceShowPopup) {
                            Log.e(TAG, "privacyOptionsRequirementStatus success: ${consentInformation?.privacyOptionsRequirementStatus.toString()}")
                            // 개인정보 옵션 폼이 필요한 경우 설정 폼 표시
                            if (consentInformation?.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                                loadAndShowPrivacyOptionsForm(activity)
                                return@requestConsentInfoUpdate
                            }
                        }

                        if (status == ConsentInformation.ConsentStatus.REQUIRED) {
                            loadAndShowConsentForm(activity)
                        } else {
                            // Any status other than REQUIRED is sent as its integer text without
                            // showing a form.
                            unitySendMessage(gameObject, callbackMethod, status.toString())
                        }
                    },
                    { error ->
                        Log.e(TAG, "requestConsentInfoUpdate error: ${error.message}")
                        unitySendMessage(gameObject, callbackMethod, "-1")
                    }
                )
            }
        }

        @JvmStatic
        fun reset() {
            // Before any request has run there is no cached info, so this does nothing.
            consentInformation?.reset()
        }

        @JvmStatic
        fun umpGdprIsPersonalizedConsentGranted(): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(PlatformManager.getMainActivity())
            val purposeConsents = preferences.getString("IABTCF_PurposeConsents", null)

            // Personalized ads need purposes 1 (storage), 3 and 4 (ad profile and selection), so
            // "1011" gives true while "0111" and "1000" give false; a missing or empty value gives
            // false.
            if (!purposeConsents.isNullOrEmpty()) {
                return intArrayOf(0, 2, 3).all { purposeConsents.getOrNull(it) == '1' }
            } else {
                Log.e(TAG, "purposeConsents.isNullOrEmpty")
                return false
            }
        }

        @JvmStatic
        fun umpUsIsPersonalizedConsentGranted(): Int {
            val preferences = PreferenceManager.getDefaultSharedPreferences(PlatformManager.getMainActivity())
            val gppString = preferences.getString("IABGPP_HDR_GppString", null)

            if (!gppString.isNullOrEmpty()) {
                Log.w(TAG, "GPP string: $gppString")
                // Only these three exact strings are recognised. Any other non-empty string counts
                // as implied consent (1), and a missing or empty one counts as not applicable (0).
                when (gppString) {
                    "DBABL~BVQVAAAAAg" -> return CcpaConsentStatus.Denied.code
                    "DBABL~BAAAAAAAAg" -> return CcpaConsentStatus.ImpliedConsent.code
                    "DBABL~BVQqAAAAAg" -> return CcpaConsentStatus.Consented.code
                    else -> {
                        Log.w(TAG, "Unknown GPP string: $gppString")
                        return CcpaConsentStatus.ImpliedConsent.code
                    }
                }
            } else {
                Log.e(TAG, "gppString.isNullOrEmpty")
                return CcpaConsentStatus.NotApplicable.code
            }
        }
    }
}
