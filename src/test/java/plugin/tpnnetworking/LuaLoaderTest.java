/*
 * Drives the networking plugin's request and cancel calls against a LocalHttpServer, which each
 * test instance starts and stopServer closes after the test. Results come back to Lua callbacks,
 * and the tests wait on the callback log lines with lua.waitFor before asserting.
 */
package plugin.tpnnetworking;

import static engine.LuaEngine.table;
import static org.junit.Assert.assertEquals;

import engine.LocalHttpServer;
import engine.LuaEngine;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    private final LuaEngine lua = new LuaEngine();
    private final LocalHttpServer server;

    public LuaLoaderTest() throws Exception {
        server = new LocalHttpServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void aDownloadLandsInAFileWithItsProgress() throws Exception {
        File file = new File(activity.getCacheDir(), "file.bin");
        // The options table names the callback that gets progress events and gives a file path for
        // the response body. The test then expects exactly 20000 bytes in that file.
        lua.require("plugin.tpnnetworking").call("request", server.url("/file"), "GET", lua.callback("download"),
                table("progress", "download", "response", table("filename", file.getPath())));
        lua.waitFor("callback download(", "phase=\"progress\"", "bytesTransferred=20000");
        lua.waitFor("callback download(", "phase=\"ended\"", "status=200");
        assertEquals(20000, file.length());
    }

    @Test
    public void aRedirectedPostKeepsItsBodyAndACancelledRequestEndsAsAnError() throws Exception {
        LuaEngine.Module networking = lua.require("plugin.tpnnetworking");
        networking.call("request", server.url("/moved"), "POST", lua.callback("post"), table("body", "score=42"));
        // The server's reply to /moved is expected to echo the method, an absent X-Game header and
        // the body, which shows that the POST kept its body across the redirect.
        lua.waitFor("callback post(", "response=\"POST X-Game=null body=score=42\"");
        // The value returned by request is what cancel takes. The cancelled request must end with
        // isError=true, status -1 and a Canceled message.
        networking.call("cancel", networking.call("request", server.url("/slow"), "GET", lua.callback("slow")));
        lua.waitFor("callback slow(", "isError=true", "status=-1", "Canceled");
    }
}
