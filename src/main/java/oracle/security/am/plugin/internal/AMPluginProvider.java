package oracle.security.am.plugin.internal;

import java.util.Map;
import java.util.logging.Level;

import oracle.security.am.plugin.GenericPluginService;
import oracle.security.am.plugin.GenericPluginService.QueryKey;

import org.osgi.framework.BundleContext;

/**
 * Gives access to the plugins that run in an OSGi runtime: the runtime's life
 * cycle, plugin queries, and restarting, stopping and unloading a plugin.
 */
public interface AMPluginProvider {

	/**
	 * Configures the runtime; each value names a plugin jar, as
	 * "N:/path/to/plugin.jar" or a plain path.
	 */
	void initialize(Map<String, String> pluginJarsPath);

	void start();

	void stop();

	BundleContext getBundleContext();

	/** Every plugin, keyed "name-revision". */
	Map<String, GenericPluginService> getAllPlugins();

	/** The plugins whose service properties match all the given ones. */
	GenericPluginService[] getPlugins(Map<QueryKey, String> properties);

	GenericPluginService getPlugin(String pluginName);

	boolean isPlugInEnabled();

	void restartPlugin(String pluginName);

	void stopPlugin(String pluginName);

	void unloadPlugin(String pluginName);

	void setLogLevel(Level level);

	void setStatus(boolean plugInStatus);
}
