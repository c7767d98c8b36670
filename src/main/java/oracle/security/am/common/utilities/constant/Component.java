package oracle.security.am.common.utilities.constant;

/**
 * Components that log under their own logger.
 */
public enum Component {
	/** The plugin provider. */
	PLGN
}
