// Stand-in for the plug-in API of the app that loads these plug-ins: not that app's code.
package core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginHelper {

    private static final String PREFS = "core.plugin";
    private static final String KEY_AGREED = "agreed";

    /**
     * Replies {"code": code, "msg": msg}; a null msg is left out.
     */
    public static void sendResult(int code, String msg, JsCallback callback) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.call(result);
    }

    public static void sendString(String value, JsCallback callback) {
        callback.call(value);
    }

    public static void sendBoolean(boolean value, JsCallback callback) {
        callback.call(value);
    }

    public static void setAgreed(Context context, boolean agreed) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, agreed).apply();
    }

    public static boolean isAgreed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }
}
