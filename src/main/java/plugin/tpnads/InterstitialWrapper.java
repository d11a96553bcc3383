/*
 * Bridges an interstitial-ad network and Lua. showInterstitial, cacheInterstitial and
 * hasInterstitialReady take an optional location, passing null when Lua gives none. Five callbacks
 * carry events back to Lua. notifyClosed, notifyClicked and notifyAvailabilityChanged are the
 * current notify paths. The deprecated loaded and invalidated methods map older signatures onto
 * the loaded and availability callbacks. addFunctions exposes all eight functions, and
 * discardReferences releases every callback.
 */
package plugin.tpnads;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnlibrarybase.CallbackFunction;

public final class InterstitialWrapper implements WrapperBase, AvailabilityListener {
    //The AdNetwork instance
    private TPNInterstitialNetwork network;

    private CallbackFunction loadedCallback = new CallbackFunction("registerInterstitialLoadedCallback");
    private CallbackFunction closedCallback = new CallbackFunction("registerInterstitialClosedCallback");
    private CallbackFunction invalidatedCallback = new CallbackFunction("registerInterstitialInvalidatedCallback");
    private CallbackFunction clickedCallback = new CallbackFunction("registerInterstitialClickedCallback");
    private CallbackFunction availabilityChangedCallback = new CallbackFunction("registerInterstitialAvailabilityChanged");


    public InterstitialWrapper(TPNInterstitialNetwork network) {
        this.network = network;
    }

    @Deprecated
    public void notifyLoaded(String location, boolean isLoaded) {
        // The callback gets isLoaded first and location second, the reverse of this method's
        // parameter order.
        loadedCallback.callFunctionWith(isLoaded, location);
    }

    @Deprecated
    public void notifyInterstitialLoaded(boolean isLoaded, String location) {
        // The location is forwarded only on success; a failed load reports a null location. For
        // example, (false, "menu") becomes notifyLoaded(null, false).
        notifyLoaded(isLoaded ? location : null, isLoaded);
    }

    @Deprecated
    public void notifyInterstitialLoaded(boolean isLoaded) {
        notifyLoaded(null, isLoaded);
    }

    public void notifyClosed(String location) {
        closedCallback.callFunctionWith(location);
    }

    @Deprecated
    public void notifyInterstitialClosed() {
        notifyClosed(null);
    }

    public void notifyClicked() {
        // Remember that the impression has been clicked.
        final SharedPreferences.Editor editor = plugin.tpnlibrarybase.tpnpersistence.LuaLoader.getPreferences().edit();
        editor.putBoolean("impressionClicked", true);
        editor.apply();

        // Unlike the incentivized click, no location is passed to Lua.
        clickedCallback.callFunctionWith();
    }

    @Override
    public void notifyAvailabilityChanged(@NonNull String zoneId, boolean isAvailable) {
        availabilityChangedCallback.callFunctionWith(zoneId, isAvailable);
    }

    @Deprecated
    public void notifyInterstitialInvalidated(String location) {
        // Invalidation is reported through the availability callback as not available, with the
        // location passed unchanged, even when it is null.
        availabilityChangedCallback.callFunctionWith(location, false);
    }

    @Deprecated
    public void notifyInterstitialInvalidated() {
        notifyInterstitialInvalidated(null);
    }

    @Override
    public void addFunctions(ArrayList<NamedJavaFunction> functionList) {
        functionList.add(new showInterstitialFunction());
        functionList.add(new cacheInterstitialFunction());
        functionList.add(new hasInterstitialReadyFunction());

        functionList.add(loadedCallback);
        functionList.add(closedCallback);
        functionList.add(clickedCallback);
        functionList.add(invalidatedCallback);
        functionList.add(availabilityChangedCallback);
    }

    @Override
    public void discardReferences() {
        loadedCallback.discard();
        closedCallback.discard();
        clickedCallback.discard();
        invalidatedCallback.discard();
        availabilityChangedCallback.discard();
    }


    private class hasInterstitialReadyFunction implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            String location = null;
            // isNone is true when Lua passed no first argument. The location then stays null,
            // while a non-string argument raises a Lua error.
            if ( !L.isNone(1) ) {
                location = L.checkString(1);
            }

            // The readiness flag is pushed as the single Lua return value, matching the return of
            // 1.
            L.pushBoolean( network.hasInterstitialReady(location) );

            return 1;
        }

        @Override
        public String getName() {
            return "hasInterstitialReady";
        }
    }


    private class cacheInterstitialFunction implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            String location = null;
            if ( !L.isNone(1) ) {
                location = L.checkString(1);
            }

            network.cacheInterstitial(location);
            return 0;
        }

        @Override
        public String getName() {
            return "cacheInterstitial";
        }
    }

    private class showInterstitialFunction implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            String location = null;
            if ( !L.isNone(1) ) {
                location = L.checkString(1);
            }

            network.showInterstitial(location);
            return 0;
        }

        @Override
        public String getName() {
            return "showInterstitial";
        }
    }
}
