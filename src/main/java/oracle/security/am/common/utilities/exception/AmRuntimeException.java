/*
 * Unchecked exception for failed plugin operations; each constructor hands its message, cause or
 * both to RuntimeException unchanged.
 */
package oracle.security.am.common.utilities.exception;

/**
 * Unchecked exception thrown when a plugin operation fails.
 */
public class AmRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AmRuntimeException(String message) {
		super(message);
	}

	public AmRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public AmRuntimeException(Throwable cause) {
		super(cause);
	}
}
