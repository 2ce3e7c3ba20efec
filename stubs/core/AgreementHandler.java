// Stand-in for the plug-in API of the app that loads these plug-ins: not that app's code.
package core;

import android.content.Context;

/**
 * What the host app calls before its page loads: showDialog asks for consent, and complete tells
 * the plug-in how the host's own consent flow ended.
 */
public interface AgreementHandler {

    void showDialog(Context context, ResultCallback<Boolean> callback);

    void complete(boolean ok);
}
