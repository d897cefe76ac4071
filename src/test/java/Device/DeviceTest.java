package Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The program's jobs against the stand-in device (stubs/device), attached to the real adb
 * server with `adb connect` and reached through ddmlib, as Main joins them.
 */
public class DeviceTest {
	private static Process standIn;
	private static String serial;
	private static Main.MyFrame frame;

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void attachStandIn() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + "/bin/java";
		File source = new File(System.getProperty("basedir", ".."), "stubs/device/StandInDevice.java");
		standIn = new ProcessBuilder(java, source.getPath(), String.valueOf(port)).start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		assertTrue("stand-in did not start: " + line, line != null && line.contains("listening"));
		serial = "127.0.0.1:" + port;
		adb("connect", serial);
		adb("-s", serial, "wait-for-device");

		Main.main(new String[] { "0" });
		for (Frame shown : Frame.getFrames())
			if (shown instanceof Main.MyFrame)
				frame = (Main.MyFrame) shown;
	}

	@AfterClass
	public static void detachStandIn() throws Exception {
		if (frame != null)
			SwingUtilities.invokeAndWait(frame::dispose);
		if (serial != null)
			adb("disconnect", serial);
		standIn.destroy();
	}

	/**
	 * Only checks that adb finishes within 60 seconds, not its exit code; its output goes to the
	 * test console through inheritIO.
	 */
	private static void adb(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "adb";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).inheritIO().start();
		assertTrue("adb " + String.join(" ", args), p.waitFor(60, TimeUnit.SECONDS));
	}

	private static String reply() {
		return Ctrl.ShellOutputReceiver.getLastReturnBuffer();
	}

	private static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	private static void mouse(int id, int x, int y) throws Exception {
		onEdt(() -> frame.ImagePane.dispatchEvent(new MouseEvent(frame.ImagePane, id,
				System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/**
	 * A press and a release with no drag events between; the tests expect one point to give a tap
	 * and two points to give a swipe.
	 */
	private static void drag(int x1, int y1, int x2, int y2) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
	}

	/**
	 * Scales by integer division: with a 240-pixel-wide pane and a 480-wide framebuffer, pane x
	 * 100 becomes 100 * 480 / 240 = 200.
	 */
	private static int deviceX(int paneX) {
		return paneX * Main.fb_width / frame.ImagePane.getWidth();
	}

	private static int deviceY(int paneY) {
		return paneY * Main.fb_height / frame.ImagePane.getHeight();
	}

	@Test
	public void ctrlFindsTheDeviceRunsTheHelperAndPullsTheScreen() throws Exception {
		assertEquals(serial, Main.ctrl.getDevice(0).getSerialNumber());
		assertEquals("480x800\r\n", Main.ctrl.executeShellCommand(Main.msdCtrl + " get Display.Resolution"));

		Main.ctrl.screenshot("/mnt/sdcard/ctrltest.png");
		File local = new File("ctrltest.png");
		Main.ctrl.pullFile("/mnt/sdcard/ctrltest.png", local.getPath());
		BufferedImage screen = ImageIO.read(local);
		assertEquals(480, screen.getWidth());
		assertEquals(800, screen.getHeight());
	}

	@Test
	public void buttonsAndMouseSendKeysTapsAndSwipes() throws Exception {
		// Each reply is read right after invokeAndWait returns, so these asserts need the click to
		// have finished its shell command on the event thread.
		onEdt(frame.btn_menu::doClick);
		assertTrue(reply(), reply().startsWith("MENU: menu "));
		onEdt(frame.btn_home::doClick);
		assertTrue(reply(), reply().startsWith("HOME: cleared "));

		drag(100, 200, 100, 200);
		assertEquals("tap " + deviceX(100) + " " + deviceY(200) + "\r\n", reply());
		onEdt(frame::Refresh);
		BufferedImage mirror = (BufferedImage) frame.ImagePane.getBackgroundImage();
		// The mirror holds device pixels, so the tap's red dot is sampled at device coordinates,
		// not pane ones.
		assertEquals(Color.RED.getRGB(), mirror.getRGB(deviceX(100), deviceY(200)));

		onEdt(frame.btn_back::doClick);
		assertEquals("RETURN: took back the dot\r\n", reply());

		drag(100, 200, 200, 300);
		assertEquals("swipe " + deviceX(100) + " " + deviceY(200) + " " + deviceX(200) + " "
				+ deviceY(300) + " 50ms\r\n", reply());

		// The long-click box is ticked only around this one drag and then unticked, so later drags
		// in the class send plain taps and swipes.
		onEdt(frame.chk_longclick::doClick);
		drag(150, 150, 150, 150);
		onEdt(frame.chk_longclick::doClick);
		assertEquals("long press " + deviceX(150) + " " + deviceY(150) + " 1500ms\r\n", reply());
	}

	@Test
	public void captureCompareLandscapeAndViewWindow() throws Exception {
		Main.lastcapturefile = null;
		onEdt(frame.btn_choose::doClick);
		assertEquals("没有找到比对图片", frame.matchlabel.getText());

		// Names present before the capture, so that only the file this capture pulled into the
		// working directory is counted.
		Set<String> before = new HashSet<>(Arrays.asList(new File(".").list()));
		onEdt(frame.chk_captureclick::doClick);
		drag(10, 10, 110, 60);
		onEdt(frame.btn_PrintScreen::doClick);
		onEdt(frame.chk_captureclick::doClick);
		File[] pulled = new File(".").listFiles((dir, name) -> name.matches("\\d{17}\\.png") && !before.contains(name));
		assertEquals(1, pulled.length);
		BufferedImage capture = ImageIO.read(pulled[0]);
		assertEquals(deviceX(110) - deviceX(10), capture.getWidth());
		assertEquals(deviceY(60) - deviceY(10), capture.getHeight());

		onEdt(frame::Refresh);
		onEdt(frame.btn_choose::doClick);
		// After a refresh the capture is sought in the current screen and expected at the corner
		// where the drag began.
		assertEquals("found at " + deviceX(10) + " " + deviceY(10), frame.matchlabel.getText());

		onEdt(frame.chk_hengclick::doClick);
		onEdt(frame.btn_refresh::doClick);
		// Landscape mode swaps the screen's sides, so 480x800 is shown as 800x480.
		assertEquals(800, frame.ImagePane.getBackgroundImage().getWidth(null));
		assertEquals(480, frame.ImagePane.getBackgroundImage().getHeight(null));
		onEdt(frame.chk_hengclick::doClick);

		Files.write(new File(frame.vsvFilepath).toPath(),
				"DONE\nandroid.widget.Button@41a2c8 mText=OK\nno views\n".getBytes("UTF-8"));
		onEdt(frame.btn_showview::doClick);
		assertEquals("android.widget.Button@41a2c8 mText=OK\n", frame.jpane.getText());
	}
}
