/*
 * Wires BillingServiceStandIn into Robolectric so that a bind to Google Play's billing service
 * reaches it, and supplies RSA keys and a polling wait. Tests call install first, then give the
 * store the private key and pass the Base64 public key to initializeIAB. They call await after
 * each asynchronous request.
 */
package jp.obririx.android.common.iab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.function.BooleanSupplier;

/** Puts the billing stand-in on the Robolectric device where IabHelper looks for Google Play's service. */
final class PlayStoreOnDevice {

    static BillingServiceStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        BillingServiceStandIn store = new BillingServiceStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", service.serviceInfo.name), store);
        return store;
    }

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    static String publicKey(KeyPair keys) {
        // Gives the X.509-encoded public key as a single Base64 line, with no line breaks.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The store's purchase screen answers the flow that the activity started, as Android hands it back. */
    static void answerPurchaseFlow(Activity activity, BillingServiceStandIn store) throws Exception {
        ActivityResult answer = store.finishPurchaseFlow();
        ShadowActivity shadow = shadowOf(activity);
        // The result goes back against the intent the activity started for a result, so that its
        // result handler sees the request it made.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, answer.getResultCode(), answer.getResultData());
    }

    /** Runs the main looper until done holds, for the helper's calls off the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of about 10 ms each, roughly five seconds, and then the
        // assertion fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Idling runs work posted to the main looper, and the sleep gives the helper's
            // background thread time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
