/*
 * Runs the Firebase performance plugin's Lua module under Robolectric and follows one named trace
 * from start to stop. A repeated start or a repeated stop must return a Lua error, while
 * stopTraceIfExists on a trace that is already stopped must pass quietly. The trace's summary is
 * then read back as the first log line under the FirebasePerformance tag.
 */
package plugin.firebase_performance_monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.naef.jnlua.LuaRuntimeException;

import engine.LuaEngine;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void aTraceRunsOnceAtATimeWithItsAttributesAndMetrics() throws Exception {
        LuaEngine.Module performance = new LuaEngine().require("plugin.firebase_performance_monitoring");
        performance.call("startTrace", "load");
        assertTrue(performance.call("startTrace", "load") instanceof LuaRuntimeException);
        performance.call("setAttribute", "load", "level", "3");
        performance.call("setAttribute", "load", "mode", "easy");
        // A nil value is expected to remove the attribute, which is why only level=3 is left in
        // the summary.
        performance.call("setAttribute", "load", "mode", null);
        performance.call("incrementMetric", "load", "assets", 2);
        performance.call("incrementMetric", "load", "assets", 3);
        // Advancing Robolectric's clock fixes the measured duration at exactly 40 ms, and the two
        // increments of 2 and 3 add up to assets=5.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        performance.call("stopTrace", "load");
        assertTrue(performance.call("stopTrace", "load") instanceof LuaRuntimeException);
        performance.call("stopTraceIfExists", "load");
        assertEquals("trace load: 40 ms, attributes {level=3}, metrics {assets=5}",
                ShadowLog.getLogsForTag("FirebasePerformance").get(0).msg);
    }
}
