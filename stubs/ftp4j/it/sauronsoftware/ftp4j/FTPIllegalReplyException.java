// Stand-in for ftp4j, which cannot be had here: only what Device.FtpUtils uses.
package it.sauronsoftware.ftp4j;

/** A reply the client cannot read as FTP. */
public class FTPIllegalReplyException extends Exception {
	public FTPIllegalReplyException(Throwable cause) {
		super(cause);
	}
}
