package engine;

import com.king.storemodule.google.GooglePlayIABv3Lib;
import com.king.storemodule.google.Purchase;
import com.king.storemodule.google.SkuDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for the natives of GooglePlayIABv3Lib. */
@Implements(GooglePlayIABv3Lib.class)
public class ShadowGooglePlayIABv3Lib {
    @Implementation
    protected void onSetupFinished(int resultCode, int responseCode) {
        Engine.record("onSetupFinished", resultCode, responseCode);
    }

    @Implementation
    protected void onQuerySkuDetailsFinished(int resultCode, SkuDetails[] skuDetails) {
        Engine.record("onQuerySkuDetailsFinished", resultCode, skuDetails);
    }

    @Implementation
    protected void onPurchasesUpdated() {
        Engine.record("onPurchasesUpdated");
    }

    @Implementation
    protected void onQueryPurchasesFinished(int resultCode, Purchase[] itemPurchases) {
        Engine.record("onQueryPurchasesFinished", resultCode, itemPurchases);
    }

    @Implementation
    protected void onPurchaseFinished(int resultCode, Purchase purchase) {
        Engine.record("onPurchaseFinished", resultCode, purchase);
    }

    @Implementation
    protected void onConsumeFinished(int resultCode, Purchase purchase) {
        Engine.record("onConsumeFinished", resultCode, purchase);
    }
}
