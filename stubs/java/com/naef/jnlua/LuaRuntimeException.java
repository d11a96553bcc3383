package com.naef.jnlua;

/**
 * Stand-in for the game engine's JNLua (see LuaState): a Lua error, raised by the check functions
 * and by any exception thrown in a Java function that Lua called.
 */
public class LuaRuntimeException extends RuntimeException {
    public LuaRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
