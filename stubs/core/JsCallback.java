// Stand-in for the plug-in API of the app that loads these plug-ins: not that app's code.
package core;

/**
 * Handed in by the host with each call from its page; carries one reply back to the page.
 */
public interface JsCallback {

    /**
     * @param result a JSONObject, a String or a Boolean
     */
    void call(Object result);
}
