package com.lanrano.android.PurchaseAPI

import android.app.Activity

/**
 * Only connect takes an IPurchaseCallback. The other methods return nothing, so their outcomes can
 * reach the caller only through that callback, which means connect has to come first.
 */
interface IBaseNTPurchase {

    // 연결후 초기화
    /**
     * 인앱 결제 서버와 연결 및 초기화 하는 메소드
     */
    fun connect(purchaseCallback: IPurchaseCallback, activity: Activity?)

    // 소모되지 않은 영수증 보유 여부
    /**
     * 영수증 목록 표시 콜백
     */
    fun isExistUnconsumedReceipt()

    // 상품 정보 리프레쉬
    /**
     * 상품 정보 요청 및 표시 콜백
     */
    fun refresh(storeProductIDs: Array<out String>?)


    // 구매
    /**
     * 상품 결제 콜백
     */
    fun purchase(productId: String, developerPayload: String)


    // 옜날 거래 복원
    /**
     * 상품 복원 콜백
     */
    fun restore(productId: String?)


    // 소모품과 영수증 목록 삭제
    /**
     * 상품 소모 콜백
     */
    fun consume(storeProductID: String)

    /**
     * 상품 리스트 소모 콜백
     */
    fun consumeAll()
}
