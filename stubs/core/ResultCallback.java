// Stand-in for the plug-in API of the app that loads these plug-ins: not that app's code.
package core;

public interface ResultCallback<T> {

    void onResult(T result);
}
