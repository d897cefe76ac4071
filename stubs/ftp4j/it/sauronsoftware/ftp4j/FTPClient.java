// Stand-in for ftp4j, which cannot be had here: only what Device.FtpUtils uses, with the
// protocol work handed to commons-net's FTPClient. Binary type, passive mode.
package it.sauronsoftware.ftp4j;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {
	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	private String host;
	private String username;
	private volatile boolean abort;

	/**
	 * Unlike ftp4j, whose connect returns the server's welcome message lines, this returns
	 * nothing.
	 */
	public void connect(String host, int port) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		if (ftp.isConnected())
			throw new IllegalStateException("already connected to " + this.host);
		try {
			ftp.connect(host, port);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e);
		}
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			FTPException refused = refused();
			ftp.disconnect();
			throw refused;
		}
		ftp.enterLocalPassiveMode();
		this.host = host;
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	/** A server that answers 230 to USER has logged the user in without the password. */
	public void login(String user, String password, String account) throws IllegalStateException,
			IOException, FTPIllegalReplyException, FTPException {
		// No command here checks for a connection or login first, unlike ftp4j, which throws
		// IllegalStateException when the client is not connected or not logged in.
		check(account == null ? ftp.login(user, password) : ftp.login(user, password, account));
		username = user;
		// The type is always fixed to binary here, while ftp4j starts in its auto type, which
		// picks text or binary by the file's extension.
		check(ftp.setFileType(FTP.BINARY_FILE_TYPE));
	}

	/** commons-net sends the NOOPs on the control connection while a transfer runs. */
	public void setAutoNoopTimeout(long autoNoopTimeout) {
		// Unlike ftp4j, which sends a NOOP whenever the client stays idle that long, no NOOP goes
		// out between commands.
		ftp.setControlKeepAliveTimeout(Duration.ofMillis(autoNoopTimeout));
	}

	public String getHost() {
		return host;
	}

	public String getUsername() {
		return username;
	}

	public void changeDirectory(String path) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		check(ftp.changeWorkingDirectory(path));
	}

	public String currentDirectory() throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		String directory = ftp.printWorkingDirectory();
		check(directory != null);
		return directory;
	}

	public void createDirectory(String directoryName) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		check(ftp.makeDirectory(directoryName));
	}

	public void deleteFile(String path) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		check(ftp.deleteFile(path));
	}

	public void rename(String oldPath, String newPath) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		check(ftp.rename(oldPath, newPath));
	}

	public void upload(File file, FTPDataTransferListener listener) throws IllegalStateException,
			FileNotFoundException, IOException, FTPIllegalReplyException, FTPException,
			FTPDataTransferException, FTPAbortedException {
		upload(file, 0, listener);
	}

	/** Stores the file under its own name in the current directory; from restartAt on with REST. */
	public void upload(File file, long restartAt, FTPDataTransferListener listener)
			throws IllegalStateException, FileNotFoundException, IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		try (InputStream in = new FileInputStream(file)) {
			in.skipNBytes(restartAt);
			ftp.setRestartOffset(restartAt);
			OutputStream out = ftp.storeFileStream(file.getName());
			transfer(in, out, out, listener);
		}
	}

	public void download(String remoteFileName, File localFile, FTPDataTransferListener listener)
			throws IllegalStateException, FileNotFoundException, IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		download(remoteFileName, localFile, 0, listener);
	}

	/** With restartAt 0 the local file is written anew; above 0 it goes on from that offset. */
	public void download(String remoteFileName, File localFile, long restartAt,
			FTPDataTransferListener listener) throws IllegalStateException, FileNotFoundException,
			IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException,
			FTPAbortedException {
		try (FileOutputStream out = new FileOutputStream(localFile, restartAt > 0)) {
			out.getChannel().truncate(restartAt);
			ftp.setRestartOffset(restartAt);
			InputStream in = ftp.retrieveFileStream(remoteFileName);
			transfer(in, out, in, listener);
		}
	}

	/**
	 * Stops a running transfer before its next block and closes its data connection, which ends
	 * the transfer on the server too; no ABOR is sent.
	 */
	public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException,
			FTPIllegalReplyException {
		// sendAborCommand is ignored, while ftp4j sends ABOR to the server when it is true.
		abort = true;
	}

	public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		if (!ftp.isConnected())
			throw new IllegalStateException("not connected");
		try {
			if (sendQuitCommand)
				ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}

	private void transfer(InputStream in, OutputStream out, Closeable data,
			FTPDataTransferListener listener) throws IOException, FTPException,
			FTPDataTransferException, FTPAbortedException {
		check(data != null);
		abort = false;
		boolean stopped = false;
		try (Closeable connection = data) {
			// A null listener throws NullPointerException here, while ftp4j accepts null for no
			// listener.
			listener.started();
			byte[] buffer = new byte[8192];
			for (int n; !(stopped = abort) && (n = in.read(buffer)) >= 0;) {
				out.write(buffer, 0, n);
				listener.transferred(n);
			}
		} catch (IOException e) {
			listener.failed();
			throw new FTPDataTransferException(e);
		}
		boolean completed = ftp.completePendingCommand();
		if (stopped) {
			listener.aborted();
			throw new FTPAbortedException();
		}
		if (!completed) {
			listener.failed();
			throw refused();
		}
		listener.completed();
	}

	private void check(boolean accepted) throws FTPException {
		if (!accepted)
			throw refused();
	}

	private FTPException refused() {
		return new FTPException(ftp.getReplyCode(), String.valueOf(ftp.getReplyString()).trim());
	}
}
