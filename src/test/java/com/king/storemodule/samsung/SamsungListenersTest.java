/*
 * Drives each Samsung IAP listener the way the SDK's callback does, then reads it back as a
 * polling caller would, checking what stays and what is reset. The product-details listener only
 * lowers its flag when it is consumed and keeps its list and error. The owned-item, consumed-item
 * and payment listeners drop the error when cleared, and the payment listener drops the purchase
 * as well. Each test runs its steps on one listener in order, because every assertion depends on
 * the state left by the call before it.
 */
package com.king.storemodule.samsung;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** Each listener is called as the SDK calls it back, then polled as the game polls it. */
public class SamsungListenersTest {
    /**
     * These results are shared and checked with assertSame, so the tests show that each listener
     * hands back the very ErrorVo object it was given.
     */
    private final ErrorVo ok = new ErrorVo(0);
    private final ErrorVo failed = new ErrorVo(-1003);

    @Test
    public void productsDetailsAreHeldUntilTheFlagIsConsumed() {
        GetProductsDetailsListener listener = new GetProductsDetailsListener();
        assertFalse(listener.hasProductsDetails());
        ProductVo first = new ProductVo();
        ProductVo second = new ProductVo();
        listener.onGetProducts(ok, new ArrayList<ProductVo>(Arrays.asList(first, second)));

        assertTrue(listener.hasProductsDetails());
        // The items come back as an array in the order the callback passed them: first, then
        // second.
        assertArrayEquals(new ProductVo[] {first, second}, listener.getProductList());
        assertSame(ok, listener.getError());
        listener.consumeHasProductsDetails();
        assertFalse(listener.hasProductsDetails());
        // Consuming the flag leaves the list and error readable, unlike the clear methods of the
        // other listeners.
        assertArrayEquals(new ProductVo[] {first, second}, listener.getProductList());
        assertSame(ok, listener.getError());
    }

    @Test
    public void ownedProductsAreHeldUntilCleared() {
        GetOwnedProductListListener listener = new GetOwnedProductListListener();
        assertFalse(listener.hasOwnedItems());
        OwnedProductVo first = new OwnedProductVo();
        OwnedProductVo second = new OwnedProductVo();
        // A failing error arrives together with items, and the listener still reports them as
        // owned, so hasOwnedItems alone says nothing about success.
        listener.onGetOwnedProducts(failed, new ArrayList<OwnedProductVo>(Arrays.asList(first, second)));

        assertTrue(listener.hasOwnedItems());
        assertArrayEquals(new OwnedProductVo[] {first, second}, listener.getOwnedItems());
        assertSame(failed, listener.getError());
        listener.clearOwnedItems();
        assertFalse(listener.hasOwnedItems());
        assertNull(listener.getError());
    }

    @Test
    public void consumedItemsAreHeldUntilCleared() {
        ConsumePurchasedItemListener listener = new ConsumePurchasedItemListener();
        assertFalse(listener.hasConsumedPurchaseItems());
        ConsumeVo first = new ConsumeVo();
        ConsumeVo second = new ConsumeVo();
        listener.onConsumePurchasedItems(ok, new ArrayList<ConsumeVo>(Arrays.asList(first, second)));

        assertTrue(listener.hasConsumedPurchaseItems());
        assertArrayEquals(new ConsumeVo[] {first, second}, listener.getConsumedPurchaseItems());
        assertSame(ok, listener.getError());
        listener.clearConsumedPurchaseItems();
        assertFalse(listener.hasConsumedPurchaseItems());
        assertNull(listener.getError());
    }

    @Test
    public void paymentAndFailedPaymentAreHeldUntilCleared() {
        PaymentListener listener = new PaymentListener();
        assertFalse(listener.hasPayment());
        PurchaseVo purchase = new PurchaseVo();
        listener.onPayment(ok, purchase);
        assertTrue(listener.hasPayment());
        assertSame(purchase, listener.getPurchase());
        assertSame(ok, listener.getError());
        // The result code follows the error: ok, built with 0, gives 0 here, and failed gives
        // -1003 further down.
        assertEquals(0, listener.getResultCode());

        listener.clearPayment();
        assertFalse(listener.hasPayment());
        assertNull(listener.getPurchase());
        assertNull(listener.getError());

        // A failed payment with no purchase still raises hasPayment, so the flag marks a finished
        // attempt and the error tells the outcome.
        listener.onPayment(failed, null);
        assertTrue(listener.hasPayment());
        assertNull(listener.getPurchase());
        assertSame(failed, listener.getError());
        assertEquals(-1003, listener.getResultCode());
    }
}
