/*
 * Stand-in for part of Samsung IAP (not served; a billing service, not rebuilt): the helper's
 * operation modes.
 */
package com.samsung.android.sdk.iap.lib.constants;

public class HelperDefine {
    public enum OperationMode {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST,
        OPERATION_MODE_TEST_FAILURE
    }
}
