/*
 * Handles a custom button action from an in-app message. If the action is a JSON object with a
 * non-null url field, that URL is opened; if the action is not JSON at all, the whole string is
 * opened as a URI; a JSON object without url opens nothing. Afterwards the Lua function in the
 * static inAppMessageCallback receives the raw action and a flag saying whether it parsed as JSON.
 */
package plugin.firebase_messaging;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import br.com.tapps.tpnlibrary.TPNEnvironment;

import com.swrve.sdk.messaging.SwrveCustomButtonListener;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.tpnlibrarybase.LuaCallback;

public class InAppMessageButtonListener implements SwrveCustomButtonListener {

  /**
   * Static slot written by the messaging Lua module; while it is null, button actions are not
   * reported to Lua.
   */
  public static LuaCallback inAppMessageCallback;
  private static final String URL_NAME = "url";

  public void onAction(String action) {
    String url = getURLFromJSON(action);

    boolean hasURL = (url != null);
    boolean isJSON = isJSON(action);

    if (hasURL) {
      openBrowser(Uri.parse(url));
    } else if (!isJSON) {
      openBrowser(Uri.parse(action));
    }

    if (InAppMessageButtonListener.inAppMessageCallback != null) {
      // The second argument is true for any JSON object action, for example {"url":"…"} or {}, and
      // false for a plain URI string.
      InAppMessageButtonListener.inAppMessageCallback.invokeWithLove(action, hasURL || isJSON);

      Log.d("SWRVE", "IAM callback successfully invoked.");
    }
  }

  private static void openBrowser(Uri uri){
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
    try {
      TPNEnvironment.getActivity().startActivity(browserIntent);
    } catch (ActivityNotFoundException ex) {
      TPNEnvironment.logException(ex);
    }
  }

  private static String getURLFromJSON(String json) {
    try {
      JSONObject jsonObj = new JSONObject(json);
      // isNull is true both for an absent key and for an explicit JSON null, so either case yields
      // null here.
      if (!jsonObj.isNull(URL_NAME)) {
        return jsonObj.getString(URL_NAME);
      }
    } catch (JSONException ex) {
      TPNEnvironment.logException(ex);
    }

    return null;
  }

  private static boolean isJSON(String json) {
    boolean isJson = false;

    try {
      new JSONObject(json);
      isJson = true;
    } catch (JSONException ex) {
      TPNEnvironment.logException(ex);
    }

    return isJson;
  }

}
