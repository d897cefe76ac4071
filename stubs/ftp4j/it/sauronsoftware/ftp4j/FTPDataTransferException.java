// Stand-in for ftp4j, which cannot be had here: only what Device.FtpUtils uses.
package it.sauronsoftware.ftp4j;

/** The data connection broke during a transfer. */
public class FTPDataTransferException extends Exception {
	public FTPDataTransferException(Throwable cause) {
		super(cause);
	}
}
