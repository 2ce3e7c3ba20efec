// Stand-in for the plug-in API of the app that loads these plug-ins: not that app's code.
package core;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.function.BiConsumer;

/**
 * The host's activity, which shows the page and asks for permissions on the plug-ins' behalf.
 */
public class PluginActivity extends Activity {

    private static final int PERMISSION_REQUEST = 1;

    private BiConsumer<Boolean, Boolean> permissionCallback;

    /**
     * Answers (granted, isFromSetting) at once when every permission is already granted, else
     * after the user answers the system's request.
     */
    public void askPermissions(BiConsumer<Boolean, Boolean> callback, String[] permissions) {
        if (allGranted(permissions)) {
            callback.accept(true, false);
            return;
        }
        permissionCallback = callback;
        requestPermissions(permissions, PERMISSION_REQUEST);
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST || permissionCallback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        BiConsumer<Boolean, Boolean> callback = permissionCallback;
        permissionCallback = null;
        callback.accept(granted, false);
    }
}
