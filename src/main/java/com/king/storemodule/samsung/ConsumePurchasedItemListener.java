package com.king.storemodule.samsung;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

/**
 * Holds the latest consume result so callers can poll for it.
 */
public class ConsumePurchasedItemListener implements OnConsumePurchasedItemsListener
{
    private boolean mConsumedPurchasedItems;
    private ErrorVo mErrorVo;
    private ArrayList<ConsumeVo> mConsumeList;

    public ConsumePurchasedItemListener()
    {
        clearConsumedPurchaseItems();
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeList)
    {
        mErrorVo = errorVo;
        mConsumeList = consumeList;
        // The flag is set even when errorVo reports a failure, so callers must inspect getError.
        mConsumedPurchasedItems = true;
    }

    public ErrorVo getError()
    {
        return mErrorVo;
    }

    public boolean hasConsumedPurchaseItems()
    {
        return mConsumedPurchasedItems;
    }

    public ConsumeVo[] getConsumedPurchaseItems()
    {
        // mConsumeList is null before the first callback and after clearing, so check
        // hasConsumedPurchaseItems first.
        ConsumeVo[] items = new ConsumeVo[mConsumeList.size()];
        return mConsumeList.toArray(items);
    }

    public void clearConsumedPurchaseItems()
    {
        mConsumedPurchasedItems = false;
        mErrorVo = null;
        mConsumeList = null;
    }
}
