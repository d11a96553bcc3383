/*
 * Lua module exposing a single "new" function that builds a Vungle AdNetwork, registers it with
 * the shared auto-cache proxy and passes the Lua state to it.
 */
package plugin.tpnvunglefactory;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

public class LuaLoader implements JavaFunction {

	private int currentId = 0;

	@Override
	public int invoke(LuaState luaState) {
		return luaState.pushModuleTable(new ModuleFunction[]{new ModuleFunction("new", new JavaFunction() {
			@Override
			public int invoke(LuaState luaState) {
				return newInstance(luaState);
			}
		})});
	}

	private int newInstance(LuaState state) {

		// Ids count up per loader, for example "TPNVungle-0" and then "TPNVungle-1".
		final String instanceId = "TPNVungle-" + currentId;
		currentId++;

		VungleAutoCacheProxy proxyInstance = VungleAutoCacheProxy.getInstance();
		AdNetwork adNetwork = new AdNetwork();
		adNetwork.setVungleAutoCacheProxyInstance(proxyInstance);
		proxyInstance.registerVungleZoneInstance(adNetwork);

		// The id is pushed onto the stack just before adNetwork.invoke is given the same state.
		state.pushString(instanceId);
		adNetwork.invoke(state);

		return 1;

	}

}
