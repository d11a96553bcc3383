/*
 * Exposes five Singular SDK operations to Lua as module functions: init, setting and clearing a
 * custom user id, logging a named event, and logging a purchase. Each function reads its Lua
 * arguments, makes one Singular call, writes a log line under the "SINGULAR" tag, and returns no
 * values to Lua. `init` takes the current game activity from TPNEnvironment. Success flags from
 * the SDK are logged only and never passed back to Lua.
 */
package plugin.tpnsingular;

import android.util.Log;

import br.com.tapps.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import java.util.HashMap;

import org.json.JSONObject;
import org.love2d.android.GameActivity;

/**
 * Implements the Lua interface for the Singular plugin.
 */
public class LuaLoader implements JavaFunction {

    private static final String TAG = "SINGULAR";

    /**
     * Called when this class's Lua interface is loaded.
     *
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters
     *          as well as to push return values on to the Lua stack.
     * @return Returns the result of pushing the module table on to the Lua stack.
     */
    @Override
    public int invoke(LuaState L) {

        return L.pushModuleTable(new ModuleFunction[] {
                new ModuleFunction("init", new JavaFunction() {
                    public int invoke(final LuaState L) {
                        return init(L);
                    }
                }),
                new ModuleFunction("setUserId", new JavaFunction() {
                    public int invoke(final LuaState L) {
                        return setCustomUserId(L);
                    }
                }),
                new ModuleFunction("unsetUserId", new JavaFunction() {
                    public int invoke(final LuaState L) {
                        return unsetCustomUserId();
                    }
                }),
                new ModuleFunction("logEvent", new JavaFunction() {
                    public int invoke(final LuaState L) {
                        return logEvent(L);
                    }
                }),
                new ModuleFunction("logPurchase", new JavaFunction() {
                    public int invoke(final LuaState L) {
                        return logPurchase(L);
                    }
                })
        });
    }

    private int init(LuaState L) {

        // Lua: `init(apiKey, secret)`; both must be strings, or `checkString` raises a Lua error.
        final String apiKey = L.checkString(1);
        final String secret = L.checkString(2);

        final GameActivity activity = TPNEnvironment.getActivity();
        final SingularConfig config = new SingularConfig(apiKey, secret);

        Log.i(TAG, "Initializing SDK");
        Singular.init(activity, config);

        return 0;
    }

    private int setCustomUserId(LuaState L) {

        // Lua: `setUserId(userId)`; the id is also written to the log.
        final String userId = L.checkString(1);

        Log.i(TAG, "Setting CustomUserId: " + userId);
        Singular.setCustomUserId(userId);

        return 0;
    }

    private int unsetCustomUserId() {

        Singular.unsetCustomUserId();
        Log.i(TAG, "Unset CustomUserId");

        return 0;
    }

    private int logEvent(LuaState L) {

        final String eventName = L.checkString(1);
        // The second argument must be a table with string keys; its values may be of any type and
        // are converted into a JSONObject.
        HashMap<String, Object> argsMap = L.checkStringKeysMap(2, Object.class);

        final JSONObject args = new JSONObject(argsMap);
        final boolean success = Singular.eventJSON(eventName, args);
        // Logs the event name, the number of converted arguments, and whether the SDK accepted the
        // event.
        Log.i(TAG, String.format("Logging event: %s (%d args). Successful sent: %s", eventName, args.length(), success));

        return 0;
    }

    private int logPurchase(LuaState L) {

        String productId = L.checkString(1);
        // Lua: `logPurchase(productId, value, currency)`.
        double value = L.checkNumber(2);
        final String currency = L.checkString(3);

        // `productId` and `value` are each passed twice, with the category "iap" and a quantity of
        // 1.
        boolean success = Singular.revenue(currency, value, productId, productId, "iap", 1, value);
        // `%.2f` rounds the value only in the log line; for example, 4.999 logs as 5.00.
        Log.i(TAG, String.format("Logging purchase: %s (%s %.2f). Successful sent: %s", productId, currency, value, success));

        return 0;
    }
}
