/*
 * Checks that an AsyncMemoryStatsRetriever request reaches the engine's onResponse call with the
 * address it was built with, followed by memory figures in KiB. The figures are total and
 * available memory from the shadowed ActivityManager, then total PSS from Debug.MemoryInfo, then
 * the runtime's max heap.
 */
package com.king.admem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.king.core.MainActivity;
import com.king.core.activityhelper.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class AsyncMemoryStatsRetrieverTest {

    @Test
    public void requestSendsTheAddressAndTheMemoryFiguresInKibToTheEngine() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 2147483648 bytes / 1024 = 2097152 KiB and 1073741824 bytes / 1024 = 1048576 KiB, which
        // are the two figures expected below.
        memoryInfo.totalMem = 2147483648L;
        memoryInfo.availMem = 1073741824L;
        ActivityManager am = (ActivityManager) ActivityHelper.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(memoryInfo);
        // Empties the recorded engine calls so that the await below can only match the onResponse
        // caused by this request.
        Engine.clear();

        new AsyncMemoryStatsRetriever(0x1234L).request();

        // The retrieval runs asynchronously, so the test waits up to 5000 ms for the call instead
        // of reading it straight away.
        Engine.Call call = Engine.await("onResponse", 5000);
        assertNotNull(call);
        android.os.Debug.MemoryInfo debugMemInfo = new android.os.Debug.MemoryInfo();
        android.os.Debug.getMemoryInfo(debugMemInfo);
        long maxKib = Runtime.getRuntime().maxMemory() / 1024;
        assertArrayEquals(new Object[] {0x1234L, 2097152L, 1048576L, (long) debugMemInfo.getTotalPss(), maxKib}, call.args);
    }
}
