/*
 * GetFreeMemorySize should be available blocks times ShadowStatFs.BLOCK_SIZE: of 5000 total and
 * 1200 free blocks, only the 1000 available count. A null path gives -1.
 */
package android.ullucus.com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageCapacityTest {

    @Test
    public void freeSizeIsTheAvailableBlocksOfThePath() {
        ShadowStatFs.registerStats("/data/game", 5000, 1200, 1000);
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, StorageCapacity.GetFreeMemorySize("/data/game"));
        assertEquals(-1, StorageCapacity.GetFreeMemorySize(null));
    }
}
