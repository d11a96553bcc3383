/*
 * Lazily created, process-wide registry of AdNetwork instances, which the Vungle auto-cache
 * callback walks to route availability to the instance that owns each placement.
 */
package plugin.tpnvunglefactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VungleAutoCacheProxy {

	private static VungleAutoCacheProxy vungleProxyInstance;
	/**
	 * Copy-on-write list, so iterating it in the callback is not disturbed by a registration made
	 * meanwhile; getInstances hands out the list itself.
	 */
	private List<AdNetwork> instances = new CopyOnWriteArrayList<>();

	public static VungleAutoCacheProxy getInstance() {
		if (vungleProxyInstance == null) {
			vungleProxyInstance = new VungleAutoCacheProxy();
		}

		return vungleProxyInstance;
	}

	public void registerVungleZoneInstance(AdNetwork instance) {
		instances.add(instance);
	}

	public List<AdNetwork> getInstances() {
		return instances;
	}

}
