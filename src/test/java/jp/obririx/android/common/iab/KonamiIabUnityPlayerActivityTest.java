package jp.obririx.android.common.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.ullucus.com.appandroidlib.AppSpUnityPlayerActivity;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class KonamiIabUnityPlayerActivityTest {

    @Test
    public void ownedPurchaseIsListedUntilConsumed() throws Exception {
        KeyPair storeKey = PlayStoreOnDevice.keyPair();
        BillingServiceStandIn store = PlayStoreOnDevice.install();
        store.addProduct("stamina", "$1.99", "Stamina refill");
        store.setSigningKey(storeKey.getPrivate());
        // Here setup runs the full creation lifecycle, which the native activity test avoids
        // because its onCreate loads a native library.
        AppSpUnityPlayerActivity player = Robolectric.buildActivity(AppSpUnityPlayerActivity.class).setup().get();
        player.initializeIAB(PlayStoreOnDevice.publicKey(storeKey), false);
        PlayStoreOnDevice.await(player::canMakePayment);

        List<String> titles = new ArrayList<String>();
        player.getItemDetail("stamina", (result, details) -> titles.add(details.get(0).getTitle()));
        PlayStoreOnDevice.await(() -> !titles.isEmpty());
        assertEquals("Stamina refill", titles.get(0));

        List<Purchase> bought = new ArrayList<Purchase>();
        store.markPaid("stamina");
        player.buyItem("stamina", (result, purchase) -> bought.add(purchase), "");
        PlayStoreOnDevice.answerPurchaseFlow(player, store);

        List<List<Purchase>> inventories = new ArrayList<List<Purchase>>();
        player.getInventory((result, purchases) -> inventories.add(purchases));
        PlayStoreOnDevice.await(() -> inventories.size() == 1);
        assertEquals(bought.get(0).getToken(), inventories.get(0).get(0).getToken());

        List<IabResult> consumed = new ArrayList<IabResult>();
        player.consumeItem(bought.get(0), (result, purchase) -> consumed.add(result));
        PlayStoreOnDevice.await(() -> !consumed.isEmpty());
        assertTrue(consumed.get(0).isSuccess());
        player.getInventory((result, purchases) -> inventories.add(purchases));
        PlayStoreOnDevice.await(() -> inventories.size() == 2);
        assertEquals(Collections.emptyList(), inventories.get(1));
    }
}
