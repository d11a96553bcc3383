/*
 * Lua gets one function, recordError, through a module table that invoke pushes when the plugin is
 * loaded, and the anonymous function passes its state on to recordError. recordError reads a
 * message string and a Lua array of frame tables from the stack. It builds the frames in array
 * order and hands a LuaError to Crashlytics as a non-fatal exception. It returns 0, so Lua gets no
 * results.
 */
package plugin.crashlytics;

import androidx.annotation.Keep;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.ModuleFunction;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {
    @Keep
    public int invoke(LuaState L) {
        return L.pushModuleTable(new ModuleFunction[]{
                new ModuleFunction("recordError", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return LuaLoader.this.recordError(L);
                    }
                })
        });
    }

    /**
     * Takes the error's message and its Lua frames, a list of tables with location, file and line,
     * and records them with Crashlytics as a LuaError.
     */
    private int recordError(LuaState L) {
        String message = L.checkString(1);
        L.checkType(2, LuaType.TABLE);
        List<LuaError.LuaStackTraceElement> frames = new ArrayList<>();
        // Reads indices 1, 2, 3 and so on and stops at the first nil, so a hole in the array ends
        // the trace early and an empty table gives no frames.
        for (int i = 1; ; i++) {
            L.rawGet(2, i);
            if (L.isNil(-1)) {
                L.pop(1);
                break;
            }
            // With the frame table at -1, each getField pushes one more value, so location ends at
            // -3, file at -2 and line at -1 when the element is built.
            L.getField(-1, "location");
            L.getField(-2, "file");
            L.getField(-3, "line");
            frames.add(new LuaError.LuaStackTraceElement(L.checkString(-3), L.checkString(-2), L.checkInteger(-1)));
            // Pops the three fields and the frame table, which leaves the stack as it was before
            // rawGet.
            L.pop(4);
        }
        FirebaseCrashlytics.getInstance().recordException(
                new LuaError(message, frames.toArray(new LuaError.LuaStackTraceElement[0])));
        return 0;
    }
}
