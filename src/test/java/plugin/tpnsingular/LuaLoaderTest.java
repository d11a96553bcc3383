/*
 * Calls the Singular plugin's init, setUserId, logEvent and logPurchase in that order. It then
 * compares every message logged under the Singular tag with the expected list.
 */
package plugin.tpnsingular;

import static engine.LuaEngine.table;
import static org.junit.Assert.assertEquals;

import engine.LuaEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void eventsAndPurchasesReachSingularWithTheUserId() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        LuaEngine.Module singular = new LuaEngine().require("plugin.tpnsingular");
        singular.call("init", "key", "secret");
        singular.call("setUserId", "p1");
        singular.call("logEvent", "level_up", table("level", 3));
        singular.call("logPurchase", "gems", 4.99, "USD");
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Singular")) {
            sent.add(item.msg);
        }
        // Init logs only the key. The event's params appear as JSON, and the purchase becomes
        // revenue of 4.99 USD for one gems iap item. Both lines carry user p1, which was set
        // before them.
        assertEquals(List.of("init key", "event level_up {\"level\":3} user=p1",
                "revenue 4.99 USD gems (gems, iap, 1 x 4.99) user=p1"), sent);
    }
}
