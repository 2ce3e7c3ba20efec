// Stand-in for the plug-in API of the app that loads these plug-ins: not that app's code.
package core;

/**
 * Marks a plug-in that the host app keeps as a component of its activity.
 */
public interface PluginComponent {
}
