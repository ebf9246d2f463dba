/*
 * Tests the billing activity against the BillingServiceStandIn that PlayStoreOnDevice installs:
 * setup with and without a billing service, disposal on destroy, each purchase path (paid and
 * verified, unpaid, unknown product, wrongly signed) and product details. Each test gets a fresh
 * activity; setUpWithStore adds two products and waits for the initialization listener, so billing
 * calls come only after setup.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.android.common.iab.util.IabHelper;
import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

@RunWith(RobolectricTestRunner.class)
public class KonamiIabBaseActivityTest {
    /**
     * setup() brings the activity to resumed; the controller is kept so a test can destroy it.
     */
    private final ActivityController<KonamiIabBaseActivity> controller =
            Robolectric.buildActivity(KonamiIabBaseActivity.class).setup();
    private final KonamiIabBaseActivity activity = controller.get();
    private final List<Boolean> heard = new ArrayList<Boolean>();
    private final List<Object[]> bought = new ArrayList<Object[]>();

    /**
     * The activity gets appKey's public half; the store signs with whatever key a test sets, so a
     * different pair makes verification fail.
     */
    private BillingServiceStandIn setUpWithStore(KeyPair appKey) throws Exception {
        BillingServiceStandIn store = PlayStoreOnDevice.install();
        store.addProduct("gem_10", "$0.99", "10 gems");
        store.addProduct("gem_50", "$3.99", "50 gems");
        activity.initializeIAB(PlayStoreOnDevice.publicKey(appKey), true, heard::add);
        PlayStoreOnDevice.await(() -> !heard.isEmpty());
        return store;
    }

    private void buy(String sku) {
        // Records result and purchase as a pair; the payload is payload- plus the sku.
        activity.buyItem(sku, (result, purchase) -> bought.add(new Object[] {result, purchase}), "payload-" + sku);
    }

    @Test
    public void withoutBillingServiceSetupFailsOnce() {
        // No store is installed, so setup fails and the key goes unused; the listener hears false
        // exactly once when the main looper runs.
        activity.initializeIAB("unused", false, heard::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false), heard);
        assertFalse(activity.canMakePayment());
    }

    @Test
    public void setupFindsTheStoreAndDestroyDisposesIt() throws Exception {
        setUpWithStore(PlayStoreOnDevice.keyPair());
        assertEquals(Arrays.asList(true), heard);
        assertTrue(activity.canMakePayment());
        assertTrue(activity.isSubscriptionsSupported());

        // Subscriptions reading false after destroy shows the helper was disposed.
        controller.destroy();
        assertFalse(activity.isSubscriptionsSupported());
    }

    @Test
    public void paidVerifiedBuyGivesThePurchase() throws Exception {
        KeyPair storeKey = PlayStoreOnDevice.keyPair();
        BillingServiceStandIn store = setUpWithStore(storeKey);
        // Signed with the private half of the pair whose public half the activity holds, so the
        // signature verifies.
        store.setSigningKey(storeKey.getPrivate());
        // Without markPaid the store answers as if the user had backed out.
        store.markPaid("gem_50");
        buy("gem_50");
        PlayStoreOnDevice.answerPurchaseFlow(activity, store);

        IabResult result = (IabResult) bought.get(0)[0];
        Purchase purchase = (Purchase) bought.get(0)[1];
        assertTrue(result.isSuccess());
        assertEquals("gem_50", purchase.getSku());
        assertEquals("payload-gem_50", new JSONObject(purchase.getOriginalJson()).getString("developerPayload"));
    }

    @Test
    public void unpaidUnknownAndForgedBuysFail() throws Exception {
        BillingServiceStandIn store = setUpWithStore(PlayStoreOnDevice.keyPair());
        // The signing key comes from a fresh pair unlike the app's, so even a paid purchase fails
        // to verify.
        store.setSigningKey(PlayStoreOnDevice.keyPair().getPrivate());

        buy("gem_10");
        PlayStoreOnDevice.answerPurchaseFlow(activity, store);
        // The store refuses the buy intent for an unknown product, so the callback hears at once
        // and there is no flow to answer.
        buy("no_such_item");
        store.markPaid("gem_10");
        buy("gem_10");
        PlayStoreOnDevice.answerPurchaseFlow(activity, store);

        assertEquals(3, bought.size());
        // Unpaid gives USER_CANCELED (1), the unknown product gives 4 and the paid but wrongly
        // signed buy gives IABHELPER_VERIFICATION_FAILED (-1); none carries a purchase.
        int[] expected = {IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, 4 /* item unavailable */, IabHelper.IABHELPER_VERIFICATION_FAILED};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((IabResult) bought.get(i)[0]).getResponse());
            assertNull(bought.get(i)[1]);
        }
    }

    @Test
    public void itemDetailsKeepTheAskedOrderAndLeaveUnknownOut() throws Exception {
        setUpWithStore(PlayStoreOnDevice.keyPair());
        List<String> skus = new ArrayList<String>();
        // Details come back in the order asked, with the unknown product left out rather than
        // given as null.
        activity.getItemDetails(new String[] {"gem_50", "no_such_item", "gem_10"}, (result, details) -> {
            for (SkuDetails d : details) skus.add(d.getSku() + " " + d.getPrice() + " " + d.getTitle());
        });
        PlayStoreOnDevice.await(() -> !skus.isEmpty());
        assertEquals(Arrays.asList("gem_50 $3.99 50 gems", "gem_10 $0.99 10 gems"), skus);
    }
}
