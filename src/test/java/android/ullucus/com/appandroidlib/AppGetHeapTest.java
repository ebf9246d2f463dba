/*
 * Checks that AppGetHeap reports what ActivityManager gives once the player activity runs: device
 * memory info set on the shadow comes back field by field, and the PSS totals come from
 * ShadowProcessMemory's per-pid table in kilobytes.
 */
package android.ullucus.com.appandroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppGetHeapTest {

    @Test
    public void figuresComeFromTheDevice() {
        AppSpUnityPlayerActivity player = Robolectric.buildActivity(AppSpUnityPlayerActivity.class).setup().get();
        ActivityManager am = (ActivityManager) player.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo device = new ActivityManager.MemoryInfo();
        device.availMem = 300_000_000L;
        device.totalMem = 2_000_000_000L;
        device.threshold = 150_000_000L;
        device.lowMemory = true;
        // The figures are set on the player's ActivityManager shadow, after the player has
        // started.
        shadowOf(am).setMemoryInfo(device);
        assertEquals(300_000_000L, AppGetHeap.GetLinuxHeapAvailMem());
        assertEquals(2_000_000_000L, AppGetHeap.GetLinuxHeapTotalMem());
        assertEquals(150_000_000L, AppGetHeap.GetLinuxHeapLowMemoryThreshold());
        assertTrue(AppGetHeap.IsLinuxHeapLowMemory());
        // Only the ordering is checked, as both come from the host runtime.
        assertTrue(AppGetHeap.GetJavaHeap() <= AppGetHeap.GetMaxJavaHeap());

        ShadowProcessMemory.setTotalPss(Process.myPid(), 4000);
        ShadowProcessMemory.setTotalPss(7001, 100);
        ShadowProcessMemory.setTotalPss(7002, 50);
        // Only this process counts here: 4000, not the 100 and 50 of the other pids.
        assertEquals(4000, AppGetHeap.GetAppUsedMemorySize());

        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.pid = 7001;
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.pid = 7002;
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.pid = 7002;
        // Worked sum: processes 7001 (100) and 7002 (50), plus the service in 7002 (50 again),
        // gives 200; this process's 4000 is not in the list and is not added.
        shadowOf(am).setProcesses(Arrays.asList(game, other));
        shadowOf(am).setServices(Arrays.asList(service));
        // a service in an app's process counts that process again
        assertEquals(100 + 50 + 50, AppGetHeap.GetAllUsedMemorySize());
    }
}
