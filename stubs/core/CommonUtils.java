// Stand-in for the plug-in API of the app that loads these plug-ins: not that app's code.
package core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;

public class CommonUtils {

    private static final Gson GSON = new Gson();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /**
     * Gives null for null JSON.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return json == null ? null : GSON.fromJson(json, type);
    }

    /**
     * The app's launch intent, with uri as its data when one is given.
     */
    public static Intent getLaunchIntent(Context context, Uri uri) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null && uri != null) {
            intent.setData(uri);
        }
        return intent;
    }
}
