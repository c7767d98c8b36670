package oracle.security.am.plugin.sample;

import java.util.Hashtable;

import oracle.security.am.plugin.GenericPluginService.QueryKey;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the SamplePlugin class as a java.lang.Class service, with its
 * name and revision as service properties, so that the provider finds it.
 */
public class SamplePluginActivator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		SamplePlugin plugin = new SamplePlugin();
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(QueryKey.PLUGIN_NAME.name(), plugin.getPluginName());
		properties.put(QueryKey.PLUGIN_REVISION.name(), plugin.getRevision());
		context.registerService(Class.class.getName(), SamplePlugin.class,
				properties);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
