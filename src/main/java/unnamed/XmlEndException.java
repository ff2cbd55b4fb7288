package unnamed;

/**
 * Thrown when an XML stream ends too early.
 */
public final class XmlEndException extends Exception {

	public final String getMessage() {
		// The message is fixed and does not depend on how the exception was constructed.
		return "Unexcepted end of XML stream";
	}

}
