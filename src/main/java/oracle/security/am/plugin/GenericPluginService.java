package oracle.security.am.plugin;

/**
 * Implemented by every plugin class. A plugin bundle registers the class
 * itself as a service under java.lang.Class, with one service property per
 * {@link QueryKey}; the provider creates instances through the public no-arg
 * constructor.
 */
public interface GenericPluginService {

	/**
	 * Service properties a plugin is registered and queried by. The constant
	 * names are the property names.
	 */
	enum QueryKey {
		PLUGIN_NAME, PLUGIN_REVISION
	}

	String getPluginName();

	int getRevision();
}
