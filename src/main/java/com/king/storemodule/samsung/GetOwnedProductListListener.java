package com.king.storemodule.samsung;

import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;

import java.util.ArrayList;

public class GetOwnedProductListListener implements OnGetOwnedListListener
{
    private boolean mHasOwnedList;
    private ArrayList<OwnedProductVo> mOwnedList;
    private ErrorVo mErrorVo;

    public GetOwnedProductListListener()
    {
        clearOwnedItems();
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedList)
    {
        mErrorVo = errorVo;
        mOwnedList = ownedList;
        // Set regardless of error; a true flag only means the callback ran.
        mHasOwnedList = true;
    }

    public ErrorVo getError()
    {
        return mErrorVo;
    }

    /**
     * Restores the constructor state before the next request.
     */
    public void clearOwnedItems()
    {
        mHasOwnedList = false;
        mErrorVo = null;
        mOwnedList = null;
    }

    public boolean hasOwnedItems()
    {
        return mHasOwnedList;
    }

    public OwnedProductVo[] getOwnedItems()
    {
        // mOwnedList is null until a callback arrives and after clearOwnedItems, so poll
        // hasOwnedItems first.
        OwnedProductVo[] items = new OwnedProductVo[mOwnedList.size()];
        return mOwnedList.toArray(items);
    }
}
