// Stand-in for ftp4j, which cannot be had here: only what Device.FtpUtils uses.
package it.sauronsoftware.ftp4j;

/** The transfer was stopped by abortCurrentDataTransfer. */
public class FTPAbortedException extends Exception {
	public FTPAbortedException() {
		super("data transfer aborted");
	}
}
