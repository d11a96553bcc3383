/*
 * Tests that the Crashlytics plugin, loaded as a Lua module, turns a Lua error and its stack
 * frames into one non-fatal report. Each frame is rendered as "at Lua.location(file:line)", in the
 * order given, and the result is read back from the FirebaseCrashlytics log tag.
 */
package plugin.crashlytics;

import static engine.LuaEngine.table;
import static org.junit.Assert.assertEquals;

import engine.LuaEngine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void aLuaErrorReachesCrashlyticsWithItsLuaFramesInOrder() throws Exception {
        LuaEngine.Module crashlytics = new LuaEngine().require("plugin.crashlytics");
        crashlytics.call("recordError", "attempt to call a nil value", Arrays.asList(
                table("location", "function 'spawn'", "file", "level.lua", "line", 12),
                table("location", "main chunk", "file", "main.lua", "line", 3)));
        // The frames keep their order: the innermost frame, level.lua:12, comes first, and the
        // main chunk at main.lua:3 comes last.
        assertEquals("non-fatal: attempt to call a nil value\n  at Lua.function 'spawn'(level.lua:12)\n  at Lua.main chunk(main.lua:3)",
                ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).msg);
    }
}
