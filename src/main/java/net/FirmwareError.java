package net;

/** An error from the update server: no answer, or an answer that can't be read. */
public class FirmwareError extends Exception {
	public FirmwareError(String message) {
		super(message);
	}

	public FirmwareError(String message, Throwable cause) {
		super(message, cause);
	}
}
