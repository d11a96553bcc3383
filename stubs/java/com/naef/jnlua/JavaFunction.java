package com.naef.jnlua;

/**
 * Stand-in for the game engine's JNLua (see LuaState): a Java function that Lua calls. It reads
 * its arguments from the state and returns how many results it left on top of the stack.
 */
public interface JavaFunction {
    int invoke(LuaState luaState);
}
