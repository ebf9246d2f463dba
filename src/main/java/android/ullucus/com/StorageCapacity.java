/*
 * Reports free bytes on the filesystem holding a path, using StatFs; the public method only
 * forwards to the private calculation.
 */
package android.ullucus.com;

import android.os.Build;
import android.os.StatFs;

public class StorageCapacity {

    public static long GetFreeMemorySize(String rootPath) {
        return GetTotalAvailableSize(rootPath);
    }

    /**
     * Returns -1 for a null path, else block size times available blocks, e.g. 4096 × 250000 =
     * 1,024,000,000 bytes.
     */
    private static long GetTotalAvailableSize(String path) {
        long availableSize = -1;
        if (null != path) {
            long blockSize;
            long availableBlocks;
            StatFs statFs = new StatFs(path);
            // API 17 and older lack the long getters, so their int results are widened to long
            // before multiplying.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                blockSize = statFs.getBlockSize();
                availableBlocks = statFs.getAvailableBlocks();
                availableSize = blockSize * availableBlocks;
            } else {
                blockSize = statFs.getBlockSizeLong();
                availableBlocks = statFs.getAvailableBlocksLong();
                availableSize = blockSize * availableBlocks;
            }
        }
        return availableSize;
    }
}
