/*
 * Tests the Firebase messaging plugin. Pushes go through MessageListenerService: a silent push
 * must log a data notification, a plain push must not, and a push without an id must log an
 * exception. In-app button actions must start an activity for their URL and call Lua's callback
 * with a flag. The callback must still be called when no app can handle the action. The activity
 * field is built and set up for every test, before anything else runs.
 */
package plugin.firebase_messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import engine.LuaEngine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

    /**
     * Extras come as key, value pairs; an odd count would read past the array's end.
     */
    private static void push(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Builds the service with the intent, creates it and delivers the intent through
        // onStartCommand.
        Robolectric.buildService(MessageListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void onlyASilentPushMakesADataNotificationAndAPushWithoutIdIsAnException() {
        push("_sp", "s1", "_s.SilentPayload", "{}");
        push("_p", "v1", "_s.JsonPayload", "{}");
        push("text", "no id");
        List<ShadowLog.LogItem> game = ShadowLog.getLogsForTag("TPNEnvironment");
        // Only the silent push and the push without an id log to TPNEnvironment, so two entries
        // are expected.
        assertEquals(2, game.size());
        assertEquals("data notification 1 push s1: {}", game.get(0).msg);
        assertTrue(game.get(1).throwable.getMessage().startsWith("Missing push_id"));
        // FirebaseAnalytics receives two log entries across the three pushes.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    @Test
    public void anInAppButtonOpensItsUrlAndTellsLua() throws Exception {
        LuaEngine lua = new LuaEngine();
        lua.require("plugin.firebase_messaging").call("setInAppMessageCallback", lua.callback("button"));
        new InAppMessageButtonListener().onAction("{\"url\":\"https://game.example/a\"}");
        new InAppMessageButtonListener().onAction("https://game.example/b");
        lua.frame();
        // getNextStartedActivity takes the most recently started intent, so the second button's
        // URL comes out first.
        assertEquals("https://game.example/b", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://game.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
        // An action given as JSON with a url calls back with true; a plain string calls back with
        // false.
        assertTrue(lua.log.contains("  callback button(\"{\"url\":\"https://game.example/a\"}\", true)"));
        assertTrue(lua.log.contains("  callback button(\"https://game.example/b\", false)"));
    }

    @Test
    public void anInAppButtonWhoseActionNoAppOpensStillTellsLua() throws Exception {
        LuaEngine lua = new LuaEngine();
        lua.require("plugin.firebase_messaging").call("setInAppMessageCallback", lua.callback("button"));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves the intent, so the "reward" action cannot open anything.
        shadowOf(activity.getApplication()).checkActivities(true);
        new InAppMessageButtonListener().onAction("reward");
        lua.frame();
        assertTrue(lua.log.contains("  callback button(\"reward\", false)"));
    }
}
