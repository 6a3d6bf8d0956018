/*
 * Carries one of six failure codes out of the signer, so the process can exit with that code's
 * number, 10 to 15; the message is the constant's name.
 */
package br.com.belnevio.topaz.signer;

/**
 * A failure of the signing process; its code is the exit code of the program.
 */
public class TopazSignerException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Code {
		LIBRARY_ERROR(10),
		SIGNING_ERROR(11),
		IMAGE_CREATE_ERROR(12),
		PARAMETER_MISSING(13),
		PAD_NOT_FOUND(14),
		CANCELED(15);

		private final int value;

		Code(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private final Code code;

	public TopazSignerException(Code code) {
		this(code, null);
	}

	public TopazSignerException(Code code, Throwable cause) {
		// code must not be null, since name() is called on it; the cause may be null, which is
		// what the one-argument constructor passes.
		super(code.name(), cause);
		this.code = code;
	}

	public Code getCode() {
		return code;
	}
}
