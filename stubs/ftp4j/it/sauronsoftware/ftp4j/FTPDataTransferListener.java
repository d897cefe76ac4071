// Stand-in for ftp4j, which cannot be had here: only what Device.FtpUtils uses.
package it.sauronsoftware.ftp4j;

/** Told by FTPClient's transfers as the bytes move. */
public interface FTPDataTransferListener {
	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
