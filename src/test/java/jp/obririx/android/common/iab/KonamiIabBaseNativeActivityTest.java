package jp.obririx.android.common.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;
import jp.obririx.android.common.iab.util.SkuDetails;

@RunWith(RobolectricTestRunner.class)
public class KonamiIabBaseNativeActivityTest {

    /** Stands in for the game's native side, which receives the results. */
    public static class GameNativeActivity extends KonamiIabBaseNativeActivity {
        /**
         * Each callback appends one entry here, and the test counts entries to tell when an
         * asynchronous step has finished.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Kept so the consume step uses the same purchase that the buy callback delivered.
         */
        Purchase bought;

        @Override
        public void nativeOnBuyFinished(IabResult result, Purchase purchase) {
            bought = purchase;
            calls.add("buy " + result.isSuccess() + " " + purchase.getSku());
        }

        @Override
        public void nativeOnConsumeFinished(IabResult result, Purchase purchase) {
            calls.add("consume " + result.isSuccess() + " " + purchase.getSku());
        }

        @Override
        public void nativeOnGetInventoryFinished(IabResult result, List<Purchase> purchaseList) {
            calls.add("inventory " + result.isSuccess() + " " + purchaseList.size());
        }

        @Override
        public void nativeOnGetItemDetailsFinished(IabResult result, List<SkuDetails> itemList) {
            // Reads only the first entry, so a details answer with an empty list would throw here
            // instead of recording a line.
            calls.add("details " + result.isSuccess() + " " + itemList.get(0).getPrice());
        }
    }

    @Test
    public void resultsReachTheNativeSide() throws Exception {
        KeyPair storeKey = PlayStoreOnDevice.keyPair();
        BillingServiceStandIn store = PlayStoreOnDevice.install();
        store.addProduct("coins", "$4.99", "Coins");
        store.setSigningKey(storeKey.getPrivate());
        // NativeActivity.onCreate loads the game's native library, so the activity is built, not created.
        GameNativeActivity game = Robolectric.buildActivity(GameNativeActivity.class).get();
        List<Boolean> heard = new ArrayList<Boolean>();
        game.initializeIAB(PlayStoreOnDevice.publicKey(storeKey), false, heard::add);
        PlayStoreOnDevice.await(() -> !heard.isEmpty());
        assertTrue(game.canMakePayment());

        game.getItemDetails(new String[] {"coins"});
        PlayStoreOnDevice.await(() -> game.calls.size() == 1);
        store.markPaid("coins");
        game.buyItem("coins", "p");
        PlayStoreOnDevice.answerPurchaseFlow(game, store);
        game.getInventory();
        // Waiting for three entries covers both the buy callback and the inventory answer, so no
        // separate wait follows the purchase flow.
        PlayStoreOnDevice.await(() -> game.calls.size() == 3);
        game.consumeItem(game.bought);
        PlayStoreOnDevice.await(() -> game.calls.size() == 4);
        assertEquals(List.of("details true $4.99", "buy true coins", "inventory true 1", "consume true coins"), game.calls);
    }
}
