/*
 * Memory probes for Unity callers: each method takes a fresh snapshot from ActivityManager
 * (through UnityPlayer.currentActivity), Debug or Runtime and returns one figure. No state is kept
 * between calls, so figures from separate calls may describe different moments.
 */
package android.ullucus.com.appandroidlib;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class AppGetHeap
{
    /**
     * System-wide memory still available to apps, in bytes.
     */
    public static long GetLinuxHeapAvailMem() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = ( ActivityManager ) UnityPlayer.currentActivity.getSystemService( Context.ACTIVITY_SERVICE );
        am.getMemoryInfo( info );
        return info.availMem;
    }

    /**
     * totalMem exists only from API 16, hence the target annotation.
     */
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN ) 
    public static long GetLinuxHeapTotalMem() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = ( ActivityManager ) UnityPlayer.currentActivity.getSystemService( Context.ACTIVITY_SERVICE );
        am.getMemoryInfo( info );
        return info.totalMem;
    }

    public static long GetNativeUsedHeap() {
        return Debug.getNativeHeapAllocatedSize();
    }

    public static long GetJavaHeap() {
        Runtime runtime = Runtime.getRuntime();
        // Used Java heap is reserved minus free, e.g. 64 MB reserved with 20 MB free gives 44 MB;
        // maxMemory below is the ceiling the heap may grow to.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static long GetMaxJavaHeap() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory();
    }
    /**
     * Sums total PSS for this process alone; unlike the byte figures above, getTotalPss reports
     * kilobytes.
     */
    public static long GetAppUsedMemorySize() {
    	
        ActivityManager activityManager = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);

        int pids[] = new int[1];
        pids[0] = android.os.Process.myPid();
        Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);
        long sumMemories = 0;
        for (Debug.MemoryInfo memoryInfo : memoryInfos) {
            sumMemories += memoryInfo.getTotalPss();
        }
        return sumMemories;
    }
    /**
     * Sums PSS, in kilobytes, across the running app processes plus up to 100 running services.
     */
    public static long GetAllUsedMemorySize() {

        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);

        // 全プロセス
        List<ActivityManager.RunningAppProcessInfo> runningAppList = activityManager.getRunningAppProcesses();
        // 全サービス
        List<ActivityManager.RunningServiceInfo> runningServiceList = activityManager.getRunningServices(100);
        // すべてのプロセスのpidが必要
        int[] pids = new int[runningAppList.size() + runningServiceList.size()  ];
        // One index runs through both loops, so service pids are stored after the process pids and
        // the array is filled exactly.
        int i = 0;
        // プロセスから集める
        for (ActivityManager.RunningAppProcessInfo process : runningAppList) {
            pids[i] = process.pid;
            i++;
        }
        // サービスから集める
        for (ActivityManager.RunningServiceInfo service : runningServiceList) {
            pids[i] = service.pid;
            i++;
        }

        // MemoryInfo::getTotalPss()で使用メモリを取得する
        Debug.MemoryInfo[] memInfos = activityManager.getProcessMemoryInfo(pids);
        long totalPss = 0;
        for (Debug.MemoryInfo memoryInfo : memInfos) {
            totalPss += memoryInfo.getTotalPss();
        }

        return totalPss;
    }

    /**
     * True when the system reports itself low on memory, that is, available memory has fallen to
     * the threshold returned below.
     */
    public static boolean IsLinuxHeapLowMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = ( ActivityManager ) UnityPlayer.currentActivity.getSystemService( Context.ACTIVITY_SERVICE );
        am.getMemoryInfo( info );
        return info.lowMemory;
    }

    /**
     * Available-memory level, in bytes, at which the system starts treating memory as low.
     */
    public static long GetLinuxHeapLowMemoryThreshold() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = ( ActivityManager ) UnityPlayer.currentActivity.getSystemService( Context.ACTIVITY_SERVICE );
        am.getMemoryInfo( info );
        return info.threshold;
    }
}
