/*
 * Bridges a rewarded-ad network and Lua. The Lua functions cacheIncentivized and showIncentivized
 * forward a required zone id string to the network. Three registration callbacks are the channels
 * through which the network's notify methods reach Lua with the zone id and result flags.
 * addFunctions must add all five functions to the module list before Lua can register callbacks,
 * and discardReferences releases the three callbacks when the host is torn down.
 */
package plugin.tpnads;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnlibrarybase.CallbackFunction;

public final class IncentivizedWrapper implements WrapperBase, AvailabilityListener {
    //The AdNetwork instance
    private TPNIncentivizedNetwork network;

    //Callback functions' references
    private CallbackFunction closedCallback = new CallbackFunction("registerIncentivizedClosed");
    /**
     * Called with the zone id only, when an ad in that zone is clicked.
     */
    private CallbackFunction clickedCallback = new CallbackFunction("registerIncentivizedClicked");
    /**
     * Called with the zone id and whether an ad for that zone is now ready to show.
     */
    private CallbackFunction availabilityChangedCallback = new CallbackFunction("registerIncentivizedAvailabilityChanged");

    public IncentivizedWrapper(TPNIncentivizedNetwork network) {
        this.network = network;
    }

    public void notifyFailed(@NonNull String zoneId) {
        // A failure goes through the closed callback with no reward and false as the third
        // argument, where notifyClosed passes true, so Lua can tell a failed show from a real
        // close.
        closedCallback.callFunctionWith(zoneId, false, false);
    }

    /**
     * @param didComplete - Means the user saw the Ad until the end and should get reward
     */
    public void notifyClosed(@NonNull String zoneId, boolean didComplete) {
        closedCallback.callFunctionWith(zoneId, didComplete, true);
    }

    public void notifyClicked(@NonNull String zoneId) {
        // Remember that the impression has been clicked.
        final SharedPreferences.Editor editor = plugin.tpnlibrarybase.tpnpersistence.LuaLoader.getPreferences().edit();
        editor.putBoolean("impressionClicked", true);
        editor.apply();

        clickedCallback.callFunctionWith(zoneId);
    }

    @Override
    public void notifyAvailabilityChanged(@NonNull String zoneId, boolean isAvailable) {
        availabilityChangedCallback.callFunctionWith(zoneId, isAvailable);
    }

    @Override
    public void addFunctions(ArrayList<NamedJavaFunction> functionList) {
        // The same callback objects added here are discarded in discardReferences, so they must
        // stay single shared fields rather than new instances per call.
        functionList.add(new cacheIncentivizedFunction());
        functionList.add(new showIncentivizedFunction());
        functionList.add(closedCallback);
        functionList.add(clickedCallback);
        functionList.add(availabilityChangedCallback);
    }

    @Override
    public void discardReferences() {
        closedCallback.discard();
        clickedCallback.discard();
        availabilityChangedCallback.discard();
    }

    private class showIncentivizedFunction implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            // checkString raises a Lua error when argument 1 is missing or not a string, so the
            // network never gets a null zone id from here.
            network.showIncentivized(L.checkString(1));
            return 0;
        }

        @Override
        public String getName() {
            return "showIncentivized";
        }
    }

    private class cacheIncentivizedFunction implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            network.cacheIncentivized(L.checkString(1));
            return 0;
        }

        @Override
        public String getName() {
            return "cacheIncentivized";
        }
    }
}
