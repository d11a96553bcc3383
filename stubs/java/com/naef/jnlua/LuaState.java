package com.naef.jnlua;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game engine's Lua state: JNLua 0.9's LuaState with the members the plugins and
 * their base library call, plus the engine's own additions pushModuleTable, checkBundle and
 * checkStringKeysMap. There is no Lua interpreter: the game's side is played by Java (the README's
 * engine example), which pushes values and Java functions and calls them as Lua would.
 * The state holds a real value stack with call frames, tables and a registry. Values are nil
 * (null), Boolean, Double, String, tables, Lua functions (JavaFunction) and other Java objects
 * (userdata). Lua strings hold text, so byte arrays become UTF-8 strings.
 */
public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    public static final int MULTRET = -1;

    /** A Lua table. */
    private static final class Table extends LinkedHashMap<Object, Object> {
    }

    private final ArrayList<Object> stack = new ArrayList<>();
    /** Stack position of argument 1 of the running function. */
    private int base = 0;
    private final Table registry = new Table();
    private int nextReference = 1;
    /** Modules that register made, by name (Lua's package.loaded). */
    private final Map<String, Table> loaded = new HashMap<>();

    // ---- Stack

    public int getTop() {
        return stack.size() - base;
    }

    public void setTop(int index) {
        int size = index >= 0 ? base + index : stack.size() + index + 1;
        while (stack.size() < size) {
            stack.add(null);
        }
        stack.subList(size, stack.size()).clear();
    }

    public void pop(int count) {
        setTop(-count - 1);
    }

    private int position(int index) {
        return index > 0 ? base + index - 1 : stack.size() + index;
    }

    private boolean isValid(int index) {
        int position = position(index);
        return index == REGISTRYINDEX || (position >= base && position < stack.size());
    }

    private Object value(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        return isValid(index) ? stack.get(position(index)) : null;
    }

    private Object popValue() {
        return stack.remove(stack.size() - 1);
    }

    // ---- Push

    public void pushBoolean(boolean value) {
        stack.add(value);
    }

    public void pushString(String value) {
        stack.add(value);
    }

    public void pushJavaFunction(JavaFunction function) {
        stack.add(function);
    }

    /** Converts as JNLua does: null to nil, booleans, numbers and strings to their Lua values. */
    public void pushJavaObject(Object object) {
        if (object instanceof Number) {
            // Numbers of any Java type are pushed as Doubles, so a Lua function never sees a Long
            // or an Integer.
            object = ((Number) object).doubleValue();
        } else if (object instanceof byte[]) {
            // The bytes are decoded as UTF-8, so invalid sequences turn into replacement
            // characters; JNLua pushes a byte array's bytes into the Lua string unchanged.
            object = new String((byte[]) object, java.nio.charset.StandardCharsets.UTF_8);
        }
        stack.add(object);
    }

    public void pushValue(int index) {
        stack.add(value(index));
    }

    public void newTable() {
        stack.add(new Table());
    }

    // ---- Types and conversions

    public LuaType type(int index) {
        return isValid(index) ? typeOf(value(index)) : null;
    }

    private static LuaType typeOf(Object value) {
        if (value == null) return LuaType.NIL;
        if (value instanceof Boolean) return LuaType.BOOLEAN;
        if (value instanceof Double) return LuaType.NUMBER;
        if (value instanceof String) return LuaType.STRING;
        if (value instanceof Table) return LuaType.TABLE;
        if (value instanceof JavaFunction) return LuaType.FUNCTION;
        return LuaType.USERDATA;
    }

    public boolean isNone(int index) {
        return !isValid(index);
    }

    public boolean isNil(int index) {
        return type(index) == LuaType.NIL;
    }

    public boolean isTable(int index) {
        return type(index) == LuaType.TABLE;
    }

    /** A string, or a number turned into one (as Lua's tostring writes it); null for other values. */
    public String toString(int index) {
        return asString(value(index));
    }

    private static String asString(Object value) {
        if (value instanceof Double) {
            double number = (Double) value;
            // Lua 5.1 formats non-integers with "%.14g" while this uses String.valueOf. For
            // example, 0.1 + 0.2 gives "0.3" in Lua but "0.30000000000000004" here, and 1e15 gives
            // "1e+15" in Lua but "1000000000000000" here.
            return number == Math.rint(number) && !Double.isInfinite(number)
                    ? String.valueOf((long) number) : String.valueOf(number);
        }
        return value instanceof String ? (String) value : null;
    }

    /** The value as a Java object of the given type; a table becomes a map of converted values. */
    public <T> T toJavaObject(int index, Class<T> type) {
        // JNLua converts a Lua number to the numeric type asked for, such as Integer. Here the
        // stored Double is only cast, so asking for Integer.class throws ClassCastException.
        return type.cast(toJava(value(index), type));
    }

    private Object toJava(Object value, Class<?> type) {
        if (type == String.class) {
            return asString(value);
        }
        if (value instanceof Table) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<Object, Object> entry : ((Table) value).entrySet()) {
                map.put(toJava(entry.getKey(), Object.class), toJava(entry.getValue(), Object.class));
            }
            return map;
        }
        return value;
    }

    // ---- Checks

    private LuaRuntimeException argumentError(int index, String expected) {
        String got = isValid(index) ? typeOf(value(index)).name().toLowerCase() : "no value";
        // Lua's message also names the function, as in "bad argument #1 to 'f'"; this one gives
        // only the index.
        return new LuaRuntimeException(String.format("bad argument #%d (%s expected, got %s)", index, expected, got), null);
    }

    public void checkType(int index, LuaType type) {
        if (type(index) != type) {
            throw argumentError(index, type.name().toLowerCase());
        }
    }

    public String checkString(int index) {
        String value = toString(index);
        if (value == null) {
            throw argumentError(index, "string");
        }
        return value;
    }

    public double checkNumber(int index) {
        Object value = value(index);
        try {
            // Double.parseDouble also takes strings such as "1d" or "2f", which Lua rejects as
            // numbers, and a non-string value that isn't a number fails the cast here.
            return value instanceof Double ? (Double) value : Double.parseDouble((String) value);
        } catch (RuntimeException e) {
            throw argumentError(index, "number");
        }
    }

    public int checkInteger(int index) {
        return (int) checkNumber(index);
    }

    /** Engine addition: a table's string keys with booleans, numbers, strings and arrays of strings. */
    public Bundle checkBundle(int index) {
        checkType(index, LuaType.TABLE);
        Bundle bundle = new Bundle();
        for (Map.Entry<Object, Object> entry : ((Table) value(index)).entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                continue;
            }
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Table) {
                ArrayList<String> strings = new ArrayList<>();
                for (int i = 1; ((Table) value).containsKey((double) i); i++) {
                    strings.add(asString(((Table) value).get((double) i)));
                }
                bundle.putStringArrayList(key, strings);
            }
        }
        return bundle;
    }

    /** Engine addition: the entries of a table with string keys, their values converted to the type. */
    public <T> HashMap<String, T> checkStringKeysMap(int index, Class<T> type) {
        checkType(index, LuaType.TABLE);
        HashMap<String, T> map = new HashMap<>();
        for (Map.Entry<Object, Object> entry : ((Table) value(index)).entrySet()) {
            if (entry.getKey() instanceof String) {
                map.put((String) entry.getKey(), type.cast(toJava(entry.getValue(), type)));
            }
        }
        return map;
    }

    // ---- Tables

    private Table table(int index) {
        Object value = value(index);
        if (!(value instanceof Table)) {
            throw new LuaRuntimeException("attempt to index a " + (value == null ? "nil" : typeOf(value).name().toLowerCase()) + " value", null);
        }
        return (Table) value;
    }

    public void getField(int index, String key) {
        stack.add(table(index).get(key));
    }

    public void setField(int index, String key) {
        Table table = table(index);
        put(table, key, popValue());
    }

    public void rawGet(int index, int key) {
        stack.add(table(index).get((double) key));
    }

    public void rawSet(int index, int key) {
        Table table = table(index);
        put(table, (double) key, popValue());
    }

    private static void put(Table table, Object key, Object value) {
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    /** Pops the top value into the table at the index under a new integer key, and returns the key. */
    public int ref(int index) {
        Table table = table(index);
        // luaL_ref returns REFNIL for a nil value and counts references per table, reusing freed
        // ones. Here a nil still uses up a number, and one counter serves every table in the
        // state.
        int reference = nextReference++;
        put(table, (double) reference, popValue());
        return reference;
    }

    // ---- Functions and modules

    /**
     * Calls the function below the arguments on top of the stack, and leaves its results in their
     * place (as many as asked, or all of them for MULTRET). An error leaves neither.
     */
    public void call(int argCount, int returnCount) {
        int functionPosition = stack.size() - argCount - 1;
        Object function = stack.get(functionPosition);
        if (!(function instanceof JavaFunction)) {
            stack.subList(functionPosition, stack.size()).clear();
            throw new LuaRuntimeException("attempt to call a " + typeOf(function).name().toLowerCase() + " value", null);
        }
        int callerBase = base;
        base = functionPosition + 1;
        List<Object> results;
        try {
            int count = ((JavaFunction) function).invoke(this);
            results = new ArrayList<>(stack.subList(stack.size() - count, stack.size()));
        } catch (LuaRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new LuaRuntimeException(String.valueOf(e.getMessage()), e);
        } finally {
            stack.subList(functionPosition, stack.size()).clear();
            base = callerBase;
        }
        for (int i = 0; returnCount == MULTRET ? i < results.size() : i < returnCount; i++) {
            stack.add(i < results.size() ? results.get(i) : null);
        }
    }

    /** Fills the module of that name with the functions, by their names, and leaves it on the stack. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        Table module = loaded.get(moduleName);
        if (module == null) {
            // Lua 5.1's luaL_register also sets a global of the module's name; this state has no
            // globals, so the module is reachable only from the stack.
            loaded.put(moduleName, module = new Table());
        }
        for (NamedJavaFunction function : functions) {
            module.put(function.getName(), function);
        }
        stack.add(module);
    }

    /** Engine addition: pushes a new module table with the functions, and returns 1. */
    public int pushModuleTable(ModuleFunction[] functions) {
        Table module = new Table();
        for (ModuleFunction function : functions) {
            module.put(function.getName(), function);
        }
        stack.add(module);
        return 1;
    }
}
