package engine;

import com.king.admem.AsyncMemoryStatsRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for the natives of AsyncMemoryStatsRetriever. */
@Implements(AsyncMemoryStatsRetriever.class)
public class ShadowAsyncMemoryStatsRetriever {
    @Implementation
    protected void onResponse(long returnAddress, long totalMem, long availMem, long totalPss, long maxMem) {
        Engine.record("onResponse", returnAddress, totalMem, availMem, totalPss, maxMem);
    }
}
