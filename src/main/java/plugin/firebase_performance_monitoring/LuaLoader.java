/*
 * Gives Lua named Firebase Performance traces, kept in a static map from name to running Trace
 * that every loader instance and the public static helpers share. startTrace creates a trace,
 * starts it and stores it. setAttribute and incrementMetric look the trace up by name. stopTrace
 * stops it and removes the entry, after which the name can be reused. Looking up a name with no
 * running trace throws a RuntimeException; stopTraceIfExists avoids this by checking the map
 * first.
 */
package plugin.firebase_performance_monitoring;

import androidx.annotation.NonNull;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {
    /**
     * Holds only traces that have been started; an entry is removed when its trace stops.
     */
    private static Map<String, Trace> performanceTraces = new HashMap<>();

    /**
     * Does nothing for a name that is already running, unlike startTrace, which throws; Java code
     * can use it to start a trace that Lua later stops by name.
     */
    public static void startNewTrace(@NonNull String traceName) {
        if (!performanceTraces.containsKey(traceName)) {
            Trace myTrace = FirebasePerformance.getInstance().newTrace(traceName);
            myTrace.start();
            performanceTraces.put(traceName, myTrace);
        }
    }

    public static void setPerformanceCollectionEnabled(boolean enabled) {
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(enabled);
    }

    @NonNull
    private Trace getTrace(@NonNull String traceName) {
        Trace trace = performanceTraces.get(traceName);
        if (trace == null) {
            // For example, calling setAttribute for "load" before startTrace("load") ends here
            // with "No trace named load is running".
            throw new RuntimeException(String.format("No trace named %s is running", traceName));
        }
        return trace;
    }

    private int startTrace(LuaState L){
        String traceName = L.checkString(1);
        if (performanceTraces.containsKey(traceName)) {
            throw new RuntimeException(String.format("A trace named %s is already running", traceName));
        }

        startNewTrace(traceName);

        return 0;
    }

    private int setAttribute(LuaState L){
        String traceName = L.checkString(1);
        String attribute = L.checkString(2);
        // Uses toString rather than checkString, so a nil or missing third argument is allowed and
        // selects removal below.
        String value = L.toString(3);

        Trace trace = getTrace(traceName);

        if (value != null) {
            trace.putAttribute(attribute, value);
        } else {
            trace.removeAttribute(attribute);
        }

        return 0;
    }

    private int incrementMetric(LuaState L){
        String traceName = L.checkString(1);
        String metric = L.checkString(2);
        // For example, incrementMetric("load", "hits", 3) adds 3 to the hits counter of the
        // running trace named load.
        int incrementBy = L.checkInteger(3);

        Trace trace = getTrace(traceName);
        trace.incrementMetric(metric, incrementBy);

        return 0;
    }

    private int stopTrace(LuaState L, boolean silentIfNotExists){
        String traceName = L.checkString(1);

        // When silentIfNotExists is false the lookup always runs, so an unknown name throws; when
        // it is true an unknown name is skipped and the call returns normally.
        if (!silentIfNotExists || performanceTraces.containsKey(traceName)) {
            Trace trace = getTrace(traceName);
            trace.stop();
            // Removing the entry lets a later startTrace reuse the same name.
            performanceTraces.remove(traceName);
        }

        return 0;
    }

    public int invoke(LuaState L) {
        // stopTrace and stopTraceIfExists share one method and differ only in the flag they pass.
        return L.pushModuleTable(new ModuleFunction[]{
                new ModuleFunction("startTrace", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return LuaLoader.this.startTrace(L);
                    }
                }),
                new ModuleFunction("setAttribute", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return LuaLoader.this.setAttribute(L);
                    }
                }),
                new ModuleFunction("incrementMetric", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return LuaLoader.this.incrementMetric(L);
                    }
                }),
                new ModuleFunction("stopTrace", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return LuaLoader.this.stopTrace(L, false);
                    }
                }),
                new ModuleFunction("stopTraceIfExists", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return LuaLoader.this.stopTrace(L, true);
                    }
                }),
        });
    }
}
