package com.king.storemodule.samsung;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public class PaymentListener implements OnPaymentListener
{
    private boolean mHasPayment;
    private ErrorVo mErrorVo;
    private PurchaseVo mPurchaseVo;

    public PaymentListener()
    {
        clearPayment();
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo)
    {
        // Set even on failure; callers read getResultCode or getError to tell the outcomes apart.
        mHasPayment = true;
        mErrorVo = errorVo;
        mPurchaseVo = purchaseVo;
    }

    public boolean hasPayment()
    {
        return mHasPayment;
    }

    public PurchaseVo getPurchase()
    {
        return mPurchaseVo;
    }

    public ErrorVo getError()
    {
        return mErrorVo;
    }

    public int getResultCode()
    {
        // Throws if called before onPayment or after clearPayment, since mErrorVo is then null.
        return mErrorVo.getErrorCode();
    }

    public void clearPayment()
    {
        mHasPayment = false;
        mErrorVo = null;
        mPurchaseVo = null;
    }
}
