/*
 * Exercises GooglePlayIABv3Lib against a test BillingService bound in place of the store's billing
 * service. The lib's results reach the engine only when update() runs. installStore registers that
 * service under the store package with the billing bind action and hands out its binder. readyLib
 * installs it, builds the lib for address 42 with a public key, and runs frames until setup
 * reports 0. Tests cover setup with and without the store, SKU details, owned purchases, the
 * purchase flow through activity results, signature checks, consume, the purchases-updated
 * broadcast and destroy.
 */
package com.king.storemodule.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.king.core.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIABv3LibTest {
    /**
     * In these tests, any purchase checked against this key is reported as error 6. The signing
     * test builds a real key pair instead.
     */
    private static final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnot-a-real-key";
    private static final String COINS = "{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"0.99\",\"title\":\"Coins\"}";
    private static final String PASS = "{\"productId\":\"pass\",\"type\":\"subs\",\"price\":\"4.99\",\"title\":\"Pass\"}";
    /**
     * An owned coins purchase with token tok-1 and payload dp. It is used as store answer data and
     * as input to consume.
     */
    private static final String OWNED = "{\"productId\":\"coins\",\"purchaseToken\":\"tok-1\",\"developerPayload\":\"dp\"}";

    private Application mApp;
    private Activity mActivity;

    @Before
    public void start() {
        Engine.clear();
        mApp = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Puts the store's billing service on the device, as the store app would be. */
    private void installStore() throws Exception {
        // The test service knows only coins and pass, so other SKUs get no details.
        BillingService store = Robolectric.setupService(BillingService.class);
        store.addProduct(COINS);
        store.addProduct(PASS);
        ComponentName name = new ComponentName("com.android.vending", BillingService.class.getName());
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // bindService for that component now returns the service's binder directly.
        shadowOf(mApp).setComponentNameAndServiceForBindService(name, store.onBind(null));
    }

    /** Runs frames (update()) until the engine hears name, for at most 5 s. */
    private static Engine.Call frames(GooglePlayIABv3Lib lib, String name) throws InterruptedException {
        // Each round idles the looper, calls update() and sleeps, because the lib's work runs off
        // the test thread. The loop stops once the engine has heard name, and returns null after
        // about 5 s if it never does.
        for (int i = 0; i < 500 && Engine.last(name) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            lib.update();
            Thread.sleep(10);
        }
        return Engine.last(name);
    }

    private GooglePlayIABv3Lib readyLib(String key) throws Exception {
        installStore();
        GooglePlayIABv3Lib lib = new GooglePlayIABv3Lib(42L, key);
        // A successful setup reports 0, 0; the log is then cleared so each test sees only its own
        // calls.
        assertArrayEquals(new Object[] {0, 0}, frames(lib, "onSetupFinished").args);
        Engine.clear();
        return lib;
    }

    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Engine.Call call : Engine.calls()) {
            names.add(call.name);
        }
        return names;
    }

    /**
     * These are the extras the store returns for a finished purchase; response code 0 means
     * success.
     */
    private static Intent storeAnswer(String data, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void setUpIsOkWithTheStoreAndBillingUnavailableWithout() throws Exception {
        GooglePlayIABv3Lib without = new GooglePlayIABv3Lib(41L, KEY);
        // The constructor reports nothing; the failed setup (3, 3) arrives on the first update.
        assertTrue(Engine.calls().isEmpty());
        without.update();
        assertEquals("[onSetupFinished[3, 3]]", Engine.calls().toString());

        Engine.clear();
        readyLib(KEY);
    }

    @Test
    public void skuDetailsOfTheKnownProductsAmongThoseAsked() throws Exception {
        GooglePlayIABv3Lib lib = readyLib(KEY);
        // unknown has no details, so only two results come back.
        lib.querySkuDetails(new String[] {"coins", "unknown", "pass"});
        Engine.Call call = frames(lib, "onQuerySkuDetailsFinished");
        assertEquals(0, call.arg(0));
        SkuDetails[] details = (SkuDetails[]) call.arg(1);
        assertEquals(2, details.length);
        assertEquals("coins inapp 0.99 Coins", details[0].getSku() + " " + details[0].getItemType() + " " + details[0].getPrice() + " " + details[0].getTitle());
        assertEquals("pass subs 4.99 Pass", details[1].getSku() + " " + details[1].getItemType() + " " + details[1].getPrice() + " " + details[1].getTitle());
    }

    @Test
    public void purchasesQueryIsOkWithNothingOwned() throws Exception {
        GooglePlayIABv3Lib lib = readyLib(KEY);
        lib.queryPurchases();
        Engine.Call call = frames(lib, "onQueryPurchasesFinished");
        assertEquals(0, call.arg(0));
        assertEquals(0, ((Purchase[]) call.arg(1)).length);
    }

    @Test
    public void unpaidPurchasesAreCancelledAndAnUnverifiedOneIsAnError() throws Exception {
        GooglePlayIABv3Lib lib = readyLib(KEY);
        ShadowActivity activity = shadowOf(mActivity);
        for (String[] product : new String[][] {{"coins", "inapp"}, {"pass", "subs"}}) {
            Engine.clear();
            lib.purchase(product[0], product[1], "dp");
            // The lib starts the store's purchase screen through an IntentSender with request code
            // 20001.
            ShadowActivity.IntentSenderRequest request = activity.getLastIntentSenderRequest();
            assertEquals(20001, request.requestCode);
            request.send();
            Intent screenIntent = shadowOf(mApp).getNextStartedActivity();
            assertEquals(product[0], screenIntent.getStringExtra("sku"));
            // The screen is built from the started intent so that its result can be fed back to
            // the activity.
            Activity screen = Robolectric.buildActivity(BillingService.PurchaseScreen.class, screenIntent).setup().get();
            // The screen's result carries no purchase. The lib reports it as 1 with no purchase,
            // but only on the next update.
            activity.callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertTrue(Engine.calls().isEmpty());
            lib.update();
            assertEquals("[onPurchaseFinished[1, null]]", Engine.calls().toString());
        }

        Engine.clear();
        lib.purchase("coins", "inapp", "dp");
        // This signature does not verify against KEY, so the purchase is reported as 6.
        activity.callOnActivityResult(20001, Activity.RESULT_OK, storeAnswer(OWNED, "c2lnbmVk"));
        lib.update();
        assertEquals("[onPurchaseFinished[6, null]]", Engine.calls().toString());
    }

    @Test
    public void consumeGivesTheStoreAnswerForInAppOkForSubscriptionsAndAnErrorForBadJson() throws Exception {
        GooglePlayIABv3Lib lib = readyLib(KEY);
        // The subs consume reports 0 with the parsed purchase, and the bad-JSON inapp consume
        // reports 6 with no purchase. Both arrive on one update without any frames.
        lib.consume(OWNED, "c2lnbmVk", "subs");
        lib.consume("{not json", "c2lnbmVk", "inapp");
        assertTrue(Engine.calls().isEmpty());
        lib.update();
        List<Engine.Call> calls = Engine.calls();
        assertEquals(2, calls.size());
        assertEquals(0, calls.get(0).arg(0));
        assertEquals("subs tok-1", ((Purchase) calls.get(0).arg(1)).getItemType() + " " + ((Purchase) calls.get(0).arg(1)).getToken());
        assertEquals("onConsumeFinished[6, null]", calls.get(1).toString());

        Engine.clear();
        lib.consume(OWNED, "c2lnbmVk", "inapp");
        // An inapp consume goes to the test store, which answers 8; the purchase is still passed
        // back.
        Engine.Call call = frames(lib, "onConsumeFinished");
        assertEquals(8, call.arg(0));
        assertEquals("tok-1", ((Purchase) call.arg(1)).getToken());
    }

    @Test
    public void purchasesUpdatedReachesTheEngineUntilDestroy() throws Exception {
        GooglePlayIABv3Lib lib = readyLib(KEY);
        // The broadcast is held until update, which delivers it with an empty argument list.
        mApp.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Engine.calls().isEmpty());
        lib.update();
        assertEquals("[onPurchasesUpdated[]]", Engine.calls().toString());

        Engine.clear();
        lib.destroy();
        // destroy unbinds the service connection. Afterwards, broadcasts and every request produce
        // no engine call, even after idling, waiting and an update.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        mApp.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        lib.querySkuDetails(new String[] {"coins"});
        lib.queryPurchases();
        lib.purchase("coins", "inapp", "dp");
        lib.consume(OWNED, "c2lnbmVk", "inapp");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        lib.update();
        assertTrue(Engine.calls().isEmpty());
    }

    @Test
    public void onlyAPurchaseSignedWithTheAppsKeyPassesAndOtherRequestCodesAreIgnored() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(OWNED.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        // The lib gets the Base64 public key that matches the private key used to sign OWNED, so
        // this purchase verifies.
        GooglePlayIABv3Lib lib = readyLib(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        ShadowActivity activity = shadowOf(mActivity);

        lib.purchase("coins", "inapp", "dp");
        // A result for request code 7 is ignored; only 20001 produces the single call checked
        // below.
        activity.callOnActivityResult(7, Activity.RESULT_OK, storeAnswer(OWNED, signature));
        activity.callOnActivityResult(20001, Activity.RESULT_OK, storeAnswer(OWNED, signature));
        lib.update();
        assertEquals(1, Engine.calls().size());
        Purchase purchase = (Purchase) Engine.last("onPurchaseFinished").arg(1);
        assertEquals(0, Engine.last("onPurchaseFinished").arg(0));
        assertEquals("inapp coins tok-1 dp", purchase.getItemType() + " " + purchase.getSku() + " " + purchase.getToken() + " " + purchase.getDeveloperPayload());

        Engine.clear();
        lib.purchase("coins", "inapp", "dp");
        // Changing the token after signing breaks the signature, which is reported as 6.
        activity.callOnActivityResult(20001, Activity.RESULT_OK, storeAnswer(OWNED.replace("tok-1", "tok-2"), signature));
        // gems was never given to the store, and purchasing it is reported as 4 with no purchase.
        lib.purchase("gems", "inapp", "dp");
        lib.update();
        assertEquals("[onPurchaseFinished[6, null], onPurchaseFinished[4, null]]", Engine.calls().toString());
    }
}
