/*
 * Exposes a Lua module that reads the Firebase Dynamic Link carried by the current activity's
 * intent and hands its text to a Lua function. init must run first to store that function in
 * fetchCallback. fetchDeeplink then starts the asynchronous lookup. On success the listener passes
 * the link string, which is empty when no link is found, to the callback once and then clears it.
 * A second fetch without a new init logs the link but calls nothing.
 */
package plugin.firebase_dynamiclinks;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import br.com.tapps.tpnlibrary.TPNEnvironment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.ModuleFunction;

import plugin.tpnlibrarybase.LuaCallback;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {
    /**
     * Lua function registered by init; it is set back to null after one successful lookup, so each
     * init covers one delivery.
     */
    private LuaCallback fetchCallback;

    @Keep
    public int invoke(LuaState L) {
        // Builds the module table that Lua receives; each entry forwards to a private method on
        // this same instance, so the callback stored by init is the one fetchDeeplink later uses.
        return L.pushModuleTable(new ModuleFunction[]{
                new ModuleFunction("init", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return LuaLoader.this.init(L);
                    }
                }),
                new ModuleFunction("fetchDeeplink", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return LuaLoader.this.fetchDeeplink(L);
                    }
                })
        });
    }

    private void fetchDeepLink() {
        // The listeners are registered with the activity, so the Tasks library removes them if
        // that activity stops before the lookup completes.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(TPNEnvironment.getActivity().getIntent())
                .addOnSuccessListener(TPNEnvironment.getActivity(), new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        // A missing link becomes the empty string, so Lua always receives a
                        // string, for example "" when the app was opened without a link.
                        String deepLinkText = deepLink != null ? deepLink.toString() : "";
                        Log.d("DynamicLinks", deepLinkText);

                        // Null when init was never called or when an earlier fetch already used
                        // the callback.
                        if(LuaLoader.this.fetchCallback != null){
                            LuaLoader.this.fetchCallback.invokeWithLove(deepLinkText);
                            LuaLoader.this.fetchCallback = null;
                        }
                    }
                })
                .addOnFailureListener(TPNEnvironment.getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the callback is neither called nor cleared, so it stays ready
                        // for a later fetch.
                        Log.d("DynamicLinks", "getInvitation: no deep link found.");
                    }
                });
    }

    private int init(LuaState L){
        // Trims the stack to one slot, so extra arguments are dropped and a missing argument
        // becomes nil, which checkType then rejects.
        L.setTop(1);
        L.checkType(1, LuaType.FUNCTION);
        this.fetchCallback = LuaCallback.fromLua(L, 1);

        return 0;
    }

    private int fetchDeeplink(LuaState L){
        // Returns no values to Lua; the result arrives later through the callback.
        this.fetchDeepLink();

        return 0;
    }
}
