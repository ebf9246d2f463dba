/*
 * Runs each Unity-facing call once and prints its result, as a walkthrough rather than a check:
 * device identifiers, storage and memory figures, the URL scheme hand-off, then in-app billing on
 * the player activity against the BillingServiceStandIn that PlayStoreOnDevice installs. The
 * player activity is started first, since the identifiers and billing go through it. Each billing
 * step waits for its asynchronous answer before the next one, so results arrive in order: details,
 * purchase, inventory.
 */
package jp.obririx.android.common.iab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.ullucus.com.StorageCapacity;
import android.ullucus.com.appandroidlib.AppAndroidDevice;
import android.ullucus.com.appandroidlib.AppGetHeap;
import android.ullucus.com.appandroidlib.AppSchemeIntentActivity;
import android.ullucus.com.appandroidlib.AppSpUnityPlayerActivity;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.obririx.android.common.iab.util.IabResult;
import jp.obririx.android.common.iab.util.SkuDetails;

/**
 * The example: what the game's Unity scripts do, on Robolectric, printing each result.
 * `mvn -q test -Dtest=Example` runs it; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void print(String call, Object value) {
        System.out.println(call + " -> " + value);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out; // shows what the stand-in Unity player is sent
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent makes this the activity the manifest starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppSpUnityPlayerActivity player = Robolectric.buildActivity(AppSpUnityPlayerActivity.class, launch).setup().get();

        print("GetUUID", AppAndroidDevice.GetUUID());
        print("GetAndroidID", AppAndroidDevice.GetAndroidID());
        print("GetHashAndroidId(salt)", AppAndroidDevice.GetHashAndroidId("salt"));
        print("GetMacAddressStringOS6", AppAndroidDevice.GetMacAddressStringOS6());
        print("GetHashMacAddress(salt)", AppAndroidDevice.GetHashMacAddress("salt"));
        String files = player.getFilesDir().getPath();
        // Free space of the app's own files directory, in bytes.
        print("GetFreeMemorySize(" + files + ")", StorageCapacity.GetFreeMemorySize(files));
        print("GetLinuxHeapAvailMem", AppGetHeap.GetLinuxHeapAvailMem());
        print("GetLinuxHeapTotalMem", AppGetHeap.GetLinuxHeapTotalMem());
        print("IsLinuxHeapLowMemory", AppGetHeap.IsLinuxHeapLowMemory());
        print("GetLinuxHeapLowMemoryThreshold", AppGetHeap.GetLinuxHeapLowMemoryThreshold());
        print("GetNativeUsedHeap", AppGetHeap.GetNativeUsedHeap());
        print("GetJavaHeap", AppGetHeap.GetJavaHeap());
        print("GetMaxJavaHeap", AppGetHeap.GetMaxJavaHeap());
        print("GetAppUsedMemorySize (kB)", AppGetHeap.GetAppUsedMemorySize());
        print("GetAllUsedMemorySize (kB)", AppGetHeap.GetAllUsedMemorySize());

        Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse("appandroidlib://open?from=example"));
        AppSchemeIntentActivity scheme = Robolectric.buildActivity(AppSchemeIntentActivity.class, url).setup().get();
        print("GetSchemeData", AppSchemeIntentActivity.GetSchemeData());
        // Runs the hand-off the scheme activity queued, so the next started activity is the
        // player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        print("then started", shadowOf(scheme).getNextStartedActivity());

        // In-app billing against the stand-in store, which is never paid here.
        BillingServiceStandIn store = PlayStoreOnDevice.install();
        // The store knows only coin_pack, so no_such_item below is missing from the details.
        store.addProduct("coin_pack", "$0.99", "Coin pack");
        // Setup is asynchronous; the next line waits until canMakePayment turns true before
        // reading it.
        player.initializeIAB(PlayStoreOnDevice.publicKey(PlayStoreOnDevice.keyPair()), true);
        PlayStoreOnDevice.await(player::canMakePayment);
        print("canMakePayment", player.canMakePayment());
        print("isSubscriptionsSupported", player.isSubscriptionsSupported());

        List<IabResult> results = new ArrayList<IabResult>();
        // Both skus are asked for, but only known products reach the loop; the callback fires
        // once.
        player.getItemDetails(new String[] {"coin_pack", "no_such_item"}, (result, items) -> {
            for (SkuDetails item : items) print("getItemDetails", item.getSku() + " " + item.getTitle() + " " + item.getPrice());
            results.add(result);
        });
        PlayStoreOnDevice.await(() -> results.size() == 1);
        // The store was never told the item is paid, so this comes back canceled with no purchase;
        // the third argument becomes the purchase's developerPayload.
        player.buyItem("coin_pack", (result, purchase) -> {
            print("buyItem", result + ", purchase " + purchase);
            results.add(result);
        }, "example");
        // Gives the activity the store's reply to the pending flow, which reaches the buyItem
        // callback.
        PlayStoreOnDevice.answerPurchaseFlow(player, store);
        player.getInventory((result, purchases) -> {
            print("getInventory", result + ", " + purchases.size() + " owned");
            results.add(result);
        });
        // Waiting for the third result keeps the test from ending before the inventory callback.
        PlayStoreOnDevice.await(() -> results.size() == 3);
    }
}
