package oracle.security.am.plugin.sample;

import oracle.security.am.plugin.GenericPluginService;

/**
 * A plugin as a user of the library writes one.
 */
public class SamplePlugin implements GenericPluginService {

	@Override
	public String getPluginName() {
		return "SamplePlugin";
	}

	@Override
	public int getRevision() {
		return 1;
	}
}
