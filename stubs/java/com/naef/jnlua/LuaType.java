package com.naef.jnlua;

/**
 * Stand-in for the game engine's JNLua (see LuaState): the types of Lua values.
 */
public enum LuaType {
    /**
     * JNLua's enum also has LIGHTUSERDATA and THREAD, which are missing here.
     */
    NIL, BOOLEAN, NUMBER, STRING, TABLE, FUNCTION, USERDATA
}
