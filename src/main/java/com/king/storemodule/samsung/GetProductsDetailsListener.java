package com.king.storemodule.samsung;

import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

public class GetProductsDetailsListener implements OnGetProductsDetailsListener
{
    private boolean mHasDetails;
    ArrayList<ProductVo> mProductList;
    private ErrorVo mErrorVo;

    public GetProductsDetailsListener()
    {
        mHasDetails = false;
    }

    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList)
    {
        mErrorVo = errorVo;
        // True even when errorVo reports a failure.
        mHasDetails = true;
        mProductList = productList;
    }

    public ErrorVo getError()
    {
        return mErrorVo;
    }

    public boolean hasProductsDetails()
    {
        return mHasDetails;
    }

    public ProductVo[] getProductList()
    {
        // mProductList is null before the first callback, so check hasProductsDetails first.
        ProductVo[] products = new ProductVo[mProductList.size()];
        return mProductList.toArray(products);
    }

    /**
     * Lowers only the flag; mErrorVo and mProductList keep the last result until the next
     * callback.
     */
    public void consumeHasProductsDetails()
    {
        mHasDetails = false;
    }


}
