/*
 * fromLua pins a Lua value in the registry and remembers the looper of the thread that called it.
 * invokeWithLove posts a task to that looper, and invokeWith only delegates to it. The task
 * fetches the function back by its reference, pushes each argument and calls the function,
 * expecting no results.
 */
package plugin.tpnlibrarybase;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

import java.util.Map;

/**
 * A Lua function kept for a later call. The call is handed to the thread that runs Lua (the one
 * that took the function), so plugins may invoke it from any thread. Arguments are pushed as Java
 * objects, and maps become Lua tables.
 */
public class LuaCallback {
    private final LuaState luaState;
    private final int reference;
    private final Handler luaThread;

    private LuaCallback(LuaState luaState, int reference) {
        this.luaState = luaState;
        this.reference = reference;
        // Falls back to the main looper when the creating thread has no looper, so calls then run
        // on the main thread.
        Looper looper = Looper.myLooper();
        this.luaThread = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static LuaCallback fromLua(LuaState L, int index) {
        // Copies the value to the top of the stack because ref pops it. The original stays at
        // index for the caller.
        L.pushValue(index);
        return new LuaCallback(L, L.ref(LuaState.REGISTRYINDEX));
    }

    public void invokeWith(Object... args) {
        invokeWithLove(args);
    }

    public void invokeWithLove(final Object... args) {
        luaThread.post(new Runnable() {
            @Override
            public void run() {
                luaState.rawGet(LuaState.REGISTRYINDEX, reference);
                for (Object arg : args) {
                    push(arg);
                }
                // The argument count matches the pushes above because each argument pushes exactly
                // one value, and a map becomes a single table.
                luaState.call(args.length, 0);
            }
        });
    }

    private void push(Object value) {
        if (value instanceof Map) {
            luaState.newTable();
            // The value is pushed before setField, which pops it into the table at -2. Keys are
            // made strings with String.valueOf, so a null key becomes "null", and nested maps
            // become nested tables.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                push(entry.getValue());
                luaState.setField(-2, String.valueOf(entry.getKey()));
            }
        } else {
            luaState.pushJavaObject(value);
        }
    }
}
