package com.naef.jnlua;

/**
 * Stand-in for the game engine's JNLua (see LuaState): a Java function with the name that
 * LuaState.register gives it in a module table.
 */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
