package android.ullucus.com.appandroidlib;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device's per-process memory figures, which Robolectric does not give
 * (getProcessMemoryInfo answers null there): each pid's PSS in kilobytes, 0 until set.
 * robolectric.properties registers it for the tests and the example.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
    private static final Map<Integer, Integer> totalPssKb = new HashMap<>();

    public static void setTotalPss(int pid, int kb) {
        totalPssKb.put(pid, kb);
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPss = totalPssKb.getOrDefault(pids[i], 0);
        }
        return infos;
    }
}
