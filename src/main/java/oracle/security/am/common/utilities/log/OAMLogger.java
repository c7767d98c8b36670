package oracle.security.am.common.utilities.log;

import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;

/**
 * Hands out the java.util.logging logger of a component.
 */
public final class OAMLogger {

	private OAMLogger() {
	}

	/**
	 * Returns the logger named after the given component, for example "PLGN".
	 */
	public static Logger getLogger(Component component) {
		return Logger.getLogger(component.name());
	}
}
