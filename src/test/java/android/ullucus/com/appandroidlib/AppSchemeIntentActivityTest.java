/*
 * Follows a custom-scheme link end to end: the manifest routes a browsable VIEW intent to
 * AppSchemeIntentActivity, which sends the URL to Unity's UrlReceiver.OnOpenUrl, keeps it for
 * GetSchemeData, then, once the main looper runs, brings the player activity forward and finishes.
 */
package android.ullucus.com.appandroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppSchemeIntentActivityTest {

    @Test
    public void urlReachesUnityThenThePlayerComesForward() {
        String url = "appandroidlib://open?item=42";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager tests the manifest's intent filter, not just the
        // class.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(AppSchemeIntentActivity.class.getName(), handler.activityInfo.name);

        AppSchemeIntentActivity scheme = Robolectric.buildActivity(AppSchemeIntentActivity.class, view).setup().get();
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(log -> log.msg.equals("UnitySendMessage UrlReceiver.OnOpenUrl: " + url)));
        assertEquals(url, AppSchemeIntentActivity.GetSchemeData());

        // Running the main looper for 10 ms lets what the activity queued happen before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent next = shadowOf(scheme).getNextStartedActivity();
        assertEquals(AppSpUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        // REORDER_TO_FRONT is the only flag, so a running player instance comes forward rather
        // than a new one starting.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.getFlags());
        assertTrue(scheme.isFinishing());

        // The URL stays until cleared, and clearing leaves an empty string, not null.
        AppSchemeIntentActivity.ClearSchemeData();
        assertEquals("", AppSchemeIntentActivity.GetSchemeData());
    }
}
