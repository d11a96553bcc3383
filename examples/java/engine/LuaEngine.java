/*
 * Plays Lua's side for the plugins: require creates a plugin's LuaLoader and keeps the module
 * table it returns in the registry, Module.call pushes a function and its arguments and converts
 * the results back to Java, and callback makes Java functions that record how Lua called them.
 * Every printed line goes through print into log, which waitFor scans while it turns the main
 * looper, so results posted from other threads are seen. printLogs keeps its own place in the
 * device log so each call prints only new lines.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.robolectric.shadows.ShadowLog;

/**
 * The engine's part, played from Java on the stand-in Lua state: Lua's require of a plugin, calls
 * of a module's functions with Lua values, and Lua callbacks that print and record how they were
 * called. Each line that is printed is also kept in log.
 */
public final class LuaEngine {
    public final LuaState L = new LuaState();
    public final List<String> log = new ArrayList<>();
    /**
     * Index into ShadowLog's list up to which lines have been looked at; it assumes that list only
     * grows.
     */
    private int logsShown;

    /** A loaded module, kept in the registry as Lua keeps it in package.loaded. */
    public final class Module {
        public final String name;
        /**
         * Registry reference made by L.ref, through which every call finds the module table again.
         */
        final int reference;

        Module(String name, int reference) {
            this.name = name;
            this.reference = reference;
        }

        /** Calls the module's function and returns its results (one, or a list), or the Lua error. */
        public Object call(String function, Object... args) {
            // push leaves the module table at top+1 and the function at top+2; the call replaces
            // the function and its arguments with the results, so they start at top+2. With top 0
            // and two results, they sit at 2 and 3.
            int top = L.getTop();
            List<Object> results = new ArrayList<>();
            try {
                push(function, args);
                L.call(args.length, LuaState.MULTRET);
                for (int i = top + 2; i <= L.getTop(); i++) {
                    results.add(L.toJavaObject(i, Object.class));
                }
            } catch (LuaRuntimeException e) {
                // A Lua error becomes the single result, printed as "error: ..." and returned
                // instead of thrown, so the example goes on.
                results.add(e);
            }
            // Resetting to the saved top also pops the module table that push left below the
            // results.
            L.setTop(top);
            print(name + "." + function + "(" + showAll(Arrays.asList(args)) + ") -> " + (results.isEmpty() ? "nothing" : showAll(results)));
            // One result is returned bare; none gives an empty list and several give the list.
            return results.size() == 1 ? results.get(0) : results;
        }

        /** Calls the module's function, and keeps the module table that it returns under the label. */
        public Module module(String label, String function, Object... args) {
            push(function, args);
            L.call(args.length, 1);
            print(label + " = " + name + "." + function + "(" + showAll(Arrays.asList(args)) + ")");
            // L.ref pops the returned table from the top of the stack into the registry.
            return new Module(label, L.ref(LuaState.REGISTRYINDEX));
        }

        private void push(String function, Object[] args) {
            // Pushes the module table, then getField at -1 pushes its function above it, and the
            // arguments follow.
            L.rawGet(LuaState.REGISTRYINDEX, reference);
            L.getField(-1, function);
            for (Object arg : args) {
                LuaEngine.this.push(arg);
            }
        }
    }

    /** Lua's require "plugin.<name>": the engine creates plugin.<name>.LuaLoader and calls it with the name. */
    public Module require(String name) throws ReflectiveOperationException {
        // For "plugin.tpnhyprmx" the class loaded is plugin.tpnhyprmx.LuaLoader; it needs a public
        // no-argument constructor and must be a JavaFunction.
        JavaFunction loader = (JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance();
        L.pushJavaFunction(loader);
        L.pushString(name);
        // One argument, the module name, and one result, the module table, which L.ref then pops
        // into the registry.
        L.call(1, 1);
        print("require \"" + name + "\"");
        return new Module(name, L.ref(LuaState.REGISTRYINDEX));
    }

    /** A Lua function that prints and records each call, with its arguments. */
    public JavaFunction callback(final String label) {
        return new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                List<Object> args = new ArrayList<>();
                for (int i = 1; i <= L.getTop(); i++) {
                    args.add(L.toJavaObject(i, Object.class));
                }
                print("  callback " + label + "(" + showAll(args) + ")");
                // Returning 0 gives Lua no results back.
                return 0;
            }
        };
    }

    /** The game registers a Lua function with each callback registrar of an ad network. */
    public void registerCallbacks(Module network) {
        for (String registrar : new String[]{"registerInterstitialClosedCallback", "registerInterstitialClickedCallback",
                "registerInterstitialAvailabilityChanged", "registerIncentivizedClosed", "registerIncentivizedClicked",
                "registerIncentivizedAvailabilityChanged"}) {
            // The label drops "register" from the registrar's name, so
            // "registerIncentivizedClosed" on appLovin prints as "appLovin IncentivizedClosed".
            network.call(registrar, callback(network.name + " " + registrar.replace("register", "")));
        }
        network.call("registerVideoCallbacks", callback(network.name + " videoStarted"), callback(network.name + " videoEnded"));
    }

    /** Runs turns of the game loop until a printed line holds every fragment, for at most ten seconds. */
    public void waitFor(String... fragments) throws InterruptedException {
        // Each turn runs the main looper, scans the whole log, then sleeps 20 ms, until ten
        // seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            frame();
            // Lines printed before this wait also count, so each awaited callback needs a label no
            // earlier line has.
            for (String line : log) {
                if (Arrays.stream(fragments).allMatch(line::contains)) {
                    return;
                }
            }
        }
        // The AssertionError fails the test.
        throw new AssertionError("no line with " + Arrays.toString(fragments));
    }

    /** Prints what the services' stand-ins wrote to the device log under these tags since the last time. */
    public void printLogs(String... tags) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
            if (Arrays.asList(tags).contains(item.tag)) {
                print("  log " + item.tag + ": " + item.msg);
            }
        }
        // Moves past every line seen, matched or not, so lines under other tags are not printed by
        // later calls.
        logsShown = logs.size();
    }

    /** One turn of the game loop: runs what was posted to the main thread, Lua callbacks included. */
    public void frame() {
        // Runs every task posted to the main looper that is due at the current Robolectric time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Lua table of the keys and values that alternate in the arguments. */
    public static Map<String, Object> table(Object... keysAndValues) {
        Map<String, Object> table = new HashMap<>();
        // Keys must be Strings and come in key-value pairs; an odd count throws on the last key,
        // and a repeated key keeps its last value. Being a HashMap, fields are pushed and printed
        // in no fixed order.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            table.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return table;
    }

    private void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    private void push(Object value) {
        if (value instanceof JavaFunction) {
            L.pushJavaFunction((JavaFunction) value);
        } else if (value instanceof Map) {
            L.newTable();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // The value is pushed above the table, so the table is at -2 when setField pops
                // the value into it; nested maps and lists become nested tables.
                push(entry.getValue());
                L.setField(-2, (String) entry.getKey());
            }
        } else if (value instanceof List) {
            L.newTable();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                push(list.get(i));
                // Lua arrays start at 1, so list element 0 is stored under key 1.
                L.rawSet(-2, i + 1);
            }
        } else {
            L.pushJavaObject(value);
        }
    }

    private static String showAll(List<?> values) {
        StringJoiner joined = new StringJoiner(", ");
        for (Object value : values) {
            joined.add(show(value));
        }
        return joined.toString();
    }

    private static String show(Object value) {
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        // Lua numbers come back as Double, so whole numbers print without a fraction: 42.0 prints
        // as "42", while 4.99 stays "4.99".
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        if (value instanceof List) {
            return "{" + showAll((List<?>) value) + "}";
        }
        if (value instanceof Map) {
            StringJoiner joined = new StringJoiner(", ", "{", "}");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                joined.add(entry.getKey() + "=" + show(entry.getValue()));
            }
            return joined.toString();
        }
        if (value instanceof JavaFunction) {
            return "function";
        }
        if (value instanceof LuaRuntimeException) {
            return "error: " + ((LuaRuntimeException) value).getMessage();
        }
        return value == null ? "nil" : String.valueOf(value);
    }
}
