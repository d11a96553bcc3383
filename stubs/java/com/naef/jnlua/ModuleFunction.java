package com.naef.jnlua;

/**
 * Stand-in for the game engine's addition to JNLua (see LuaState): a function of a module table
 * that LuaState.pushModuleTable builds, under its name.
 */
public class ModuleFunction implements NamedJavaFunction {
    private final String name;
    private final JavaFunction function;

    public ModuleFunction(String name, JavaFunction function) {
        this.name = name;
        this.function = function;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int invoke(LuaState luaState) {
        return function.invoke(luaState);
    }
}
