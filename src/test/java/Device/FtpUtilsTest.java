/*
 * Runs an Apache FtpServer on loopback with one user whose home is a temporary folder, and checks
 * FtpUtils' uploads, downloads and deletes by reading that folder directly. Each test builds its
 * FtpUtils from a small Ftp XML element and sends files of seeded random bytes, so any byte
 * changed in transit fails the byte-for-byte comparisons.
 */
package Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** FtpUtils against a real FTP server (Apache FtpServer) on loopback. */
public class FtpUtilsTest {
	private static FtpServer server;
	private static File home;
	private static int port;

	@Rule
	public TemporaryFolder local = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	@BeforeClass
	public static void startServer() throws Exception {
		home = Files.createTempDirectory("ftp-home").toFile();
		// Port 0 lets the system pick a free port, which is released again for the FTP listener.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets the user create folders and store and delete files; without it the
		// server would refuse uploads and deletes.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void reset() {
		// ResetFtp runs after every test, so each test's getDefaultFtp call starts from a reset
		// FtpUtils rather than from what the previous test set up.
		FtpUtils.ResetFtp();
	}

	private static FtpUtils ftp(String password) throws Exception {
		String xml = "<Ftp Addr=\"127.0.0.1\" Port=\"" + port + "\" User=\"u\" Pwd=\"" + password
				+ "\" RetryTimes=\"3\"/>";
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		return FtpUtils.getDefaultFtp(element);
	}

	private File localFile(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeded by the size, so the same size always gives the same bytes; random bytes include
		// CR and LF, which an ASCII-mode transfer would alter.
		new Random(size).nextBytes(bytes);
		File file = local.newFile(name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	@Test
	public void uploadOfAListLandsEachFileUnderItsNameInANewDirectory() throws Exception {
		File a = localFile("a.txt", 100_000);
		File b = localFile("b.txt", 10);
		File missing = new File(local.getRoot(), "missing.txt");

		// The missing file in the middle is expected to be skipped without failing the whole
		// upload.
		assertTrue(ftp("p").UploadFile(Arrays.asList(a, missing, b), new File("/up"), true, 3));

		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(home, "up/a.txt").toPath()));
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(home, "up/b.txt").toPath()));
		assertArrayEquals(new String[] { "a.txt", "b.txt" }, sorted(new File(home, "up").list()));
		// Nothing beyond the two sources may be left in the local folder after the upload.
		assertArrayEquals(new String[] { "a.txt", "b.txt" }, sorted(local.getRoot().list()));
	}

	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	@Test
	public void uploadOfASourceNamedLikeTheCopyKeepsIt() throws Exception {
		File file = localFile("notes.tmp", 10);

		// The upload's result is ignored here; only the survival of the .tmp source is checked.
		ftp("p").UploadFile(file, new File("/kept"), false, 0);

		assertTrue(file.exists());
	}

	@Test
	public void uploadThatSendsNothingOrMissesItsDirectoryFails() throws Exception {
		FtpUtils ftp = ftp("p");
		File file = localFile("d.txt", 10);

		// Fails when the parent /absent is missing, whereas /sent below, whose parent is the root,
		// succeeds with the same false flag.
		assertFalse(ftp.UploadFile(file, new File("/absent/run1"), false, 0));
		assertFalse(new File(home, "d.txt").exists());
		assertTrue(ftp.UploadFile(file, new File("/sent"), false, 0));
		// A missing local source sends nothing, and that must count as failure.
		assertFalse(ftp.UploadFile(new File(local.getRoot(), "absent.tmp"), new File("/sent"), false, 0));
	}

	@Test
	public void twoDownloadsWithRetryOnOneInstanceEachGetTheirBytes() throws Exception {
		byte[] first = Files.readAllBytes(localFile("first.bin", 70_000).toPath());
		byte[] second = Files.readAllBytes(localFile("second.bin", 30_000).toPath());
		Files.write(new File(home, "first.bin").toPath(), first);
		Files.write(new File(home, "second.bin").toPath(), second);
		FtpUtils ftp = ftp("p");
		File copy1 = new File(local.getRoot(), "copy1");
		File copy2 = new File(local.getRoot(), "copy2");

		// Both downloads reuse one instance; the files' different sizes, 70,000 and 30,000 bytes,
		// make a leftover or truncated transfer show in the comparison.
		assertTrue(ftp.DownloadFile(new File("/first.bin"), copy1, true, 3));
		assertTrue(ftp.DownloadFile(new File("/second.bin"), copy2, true, 3));

		assertArrayEquals(first, Files.readAllBytes(copy1.toPath()));
		assertArrayEquals(second, Files.readAllBytes(copy2.toPath()));
	}

	@Test
	public void deleteRemovesTheFileAtItsPathOnly() throws Exception {
		File target = new File(home, "gone.txt");
		Files.write(target.toPath(), new byte[] { 1 });
		FtpUtils ftp = ftp("p");

		// A missing folder holding a file of the same name must not touch /gone.txt at the root.
		ftp.DeleteFile(new File("/absent/gone.txt"));
		assertTrue(target.exists());
		ftp.DeleteFile(new File("/gone.txt"));

		assertFalse(target.exists());
	}

	@Test
	public void uploadWithAWrongPasswordAndNoRetryFails() throws Exception {
		File file = localFile("refused.txt", 10);

		// With retry off, the refused login must give false and leave no file behind.
		assertFalse(ftp("wrong").UploadFile(Collections.singletonList(file), new File("/refused"), false, 3));
		assertFalse(new File(home, "refused/refused.txt").exists());
	}
}
