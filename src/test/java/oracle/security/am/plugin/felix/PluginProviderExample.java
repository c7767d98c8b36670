/*
 * Command-line demo of the provider: it maps each argument to a numbered jar entry, initializes
 * and starts the framework, then installs and starts each jar. It then runs each provider job in
 * turn and prints the result. The run expects exactly one argument bundle to register
 * SamplePlugin. The tests show that restartPlugin and unloadPlugin throw when two bundles share
 * that name.
 */
package oracle.security.am.plugin.felix;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import oracle.security.am.plugin.GenericPluginService;
import oracle.security.am.plugin.GenericPluginService.QueryKey;

/**
 * The README's example: runs the plugin bundles named on the command line and
 * prints the result of each job of the provider.
 */
public class PluginProviderExample {

	public static void main(String[] args) throws Exception {
		Map<String, String> jars = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			// For example, arguments a.jar and b.jar give {"1": "1:a.jar", "2": "2:b.jar"}.
			jars.put(String.valueOf(i + 1), (i + 1) + ":" + args[i]);
		}
		FelixPluginProviderImpl provider = new FelixPluginProviderImpl();
		// initialize comes before start, the same order as the test helper.
		provider.initialize(jars);
		provider.start();
		for (String jar : args) {
			provider.getBundleContext()
					.installBundle(new File(jar).toURI().toString()).start();
		}

		System.out.println("plugins: " + provider.getAllPlugins().keySet());
		GenericPluginService plugin = provider.getPlugin("SamplePlugin");
		System.out.println("getPlugin: " + plugin.getPluginName()
				+ " revision " + plugin.getRevision());
		Map<QueryKey, String> properties = new HashMap<QueryKey, String>();
		properties.put(QueryKey.PLUGIN_NAME, "SamplePlugin");
		properties.put(QueryKey.PLUGIN_REVISION, "1");
		System.out.println("getPlugins by name and revision: "
				+ provider.getPlugins(properties).length);
		provider.restartPlugin("SamplePlugin");
		System.out.println("after restartPlugin: "
				+ provider.getAllPlugins().keySet());
		// stopPlugin runs before unloadPlugin, so unload acts on a stopped bundle.
		provider.stopPlugin("SamplePlugin");
		System.out.println("after stopPlugin: "
				+ provider.getAllPlugins().keySet());
		provider.unloadPlugin("SamplePlugin");
		System.out.println("after unloadPlugin: "
				+ provider.getAllPlugins().keySet());
		provider.stop();
	}
}
