// Stand-in for the plug-in API of the app that loads these plug-ins: not that app's code.
package core;

/**
 * Marks a class that the host app exposes to its page.
 */
public interface Plugin {
}
