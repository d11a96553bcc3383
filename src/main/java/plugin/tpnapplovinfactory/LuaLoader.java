/*
 * Pushes a module whose only function, new, pushes a fresh module name. A new AdNetwork's invoke
 * then runs with that name on top of the stack.
 */
package plugin.tpnapplovinfactory;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

/**
 * Each Lua "new" call creates an AppLovin network module, named "TPNAppLovin-0", "TPNAppLovin-1"
 * and so on.
 */
public class LuaLoader implements JavaFunction {

	private int currentId = 0;

	@Override
	public int invoke(LuaState luaState) {
		return luaState.pushModuleTable(new ModuleFunction[]{new ModuleFunction("new", new JavaFunction() {
			@Override
			public int invoke(LuaState luaState) {
				// The post-increment uses the current id and then advances it, so the first call
				// gives TPNAppLovin-0. The counter belongs to each loader instance.
				luaState.pushString("TPNAppLovin-" + currentId++);
				return new AdNetwork().invoke(luaState);
			}
		})});
	}
}
