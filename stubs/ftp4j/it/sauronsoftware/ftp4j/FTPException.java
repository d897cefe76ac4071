// Stand-in for ftp4j, which cannot be had here: only what Device.FtpUtils uses.
package it.sauronsoftware.ftp4j;

/** A reply of the server that refuses the command. */
public class FTPException extends Exception {
	private final int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
