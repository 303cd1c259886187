/*
 * Stand-in for Samsung IAP's helper (not served; a billing service, not rebuilt). No payment is
 * ever made here: the catalogue and the owned list are empty, startPayment answers that the
 * payment was not made, and consuming an item that is not owned fails. In the test-failure mode
 * every request fails. Listeners are called before each request returns true.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.constants.HelperDefine;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

public class IapHelper {
    public interface OnGetOwnedListListener {
        void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedList);
    }

    public interface OnConsumePurchasedItemsListener {
        void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<OwnedProductVo> consumedList);
    }

    public interface OnPaymentListener {
        void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
    }

    public interface OnGetProductsDetailsListener {
        void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList);
    }

    private static IapHelper mInstance;
    private HelperDefine.OperationMode mMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    public static synchronized IapHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new IapHelper();
        }
        return mInstance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        mMode = mode;
    }

    private ErrorVo result(int errorCode, String message) {
        if (mMode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE) {
            return new ErrorVo(-1, "Failed in the test-failure mode.");
        }
        return new ErrorVo(errorCode, message);
    }

    public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
        listener.onGetOwnedProducts(result(0, "Success"), new ArrayList<>());
        return true;
    }

    public boolean consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        boolean any = !purchaseIds.replace(",", "").trim().isEmpty();
        listener.onConsumePurchasedItems(any ? result(1, "The item is not owned.") : result(0, "Success"), new ArrayList<>());
        return true;
    }

    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        listener.onPayment(result(1, "The payment was not made."), null);
        return true;
    }

    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        listener.onGetProducts(result(0, "Success"), new ArrayList<>());
    }
}
