/*
 * Drives an Android device through ddmlib and the adb command-line tool. getDevice stores a device
 * from the debug bridge in a static field, and the shell, pull, reconnect and screenshot methods
 * all read that field, so getDevice must find a device first. Shell output comes back through a
 * nested receiver that keeps only its latest chunk in a static buffer. Failed ddmlib calls are
 * retried with 100 ms pauses. Past a limit they end in an "adb connect" that execCommand runs on a
 * helper thread.
 */
package Device;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.SyncException;
import com.android.ddmlib.TimeoutException;
import com.welvedor.log.LOG;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

public class Ctrl {
	/**
	 * Shared by all Ctrl instances. It stays null until getDevice finds a device, and a later
	 * out-of-range call keeps the earlier one.
	 */
	static IDevice device = null;
	/**
	 * The result is the receiver's static buffer. When output arrives in several chunks only the
	 * last survives, and a command that prints nothing returns whatever an earlier command left
	 * there.
	 */
	public  String executeShellCommand( String cmd)
	{
		boolean _flag = false;
		int max = 30;
		int i = 0;
		while (_flag == false) {
			try {
				Ctrl.device.executeShellCommand(cmd,
						new ShellOutputReceiver());
				_flag = true;
				i = 0;
			} catch (ConnectException ex) {
				LOG.Log(ex.getMessage());
				_flag = false;
				++i;
			} catch (TimeoutException ex) {
				LOG.Log(ex.getMessage());
				_flag = false;
				++i;
			} catch (AdbCommandRejectedException ex) {
				LOG.Log(ex.getMessage());
				_flag = false;
				++i;
			} catch (IOException ex) {
				LOG.Log(ex.getMessage());
				_flag = false;
				++i;
			} catch (ShellCommandUnresponsiveException ex) {
				LOG.Log(ex.getMessage());
				_flag = false;
				++i;
			}
			// i is also 0 after a success, so every call pauses 100 ms before returning.
			if (i < max)
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e1) {
					LOG.Log(e1.getMessage());
				}
			else {
				// On the 30th consecutive failure the device is reconnected and the command is not
				// run again.
				LOG.Log("fail num " + i + " max " + max);
				reconnectdevice();
				i = 0;
				break;
			}
		}
		return ShellOutputReceiver.getLastReturnBuffer();
	}
	/**
	 * Retries like executeShellCommand but gives up after 3 failures. The pull does not write the
	 * shell buffer it returns, so the string comes from the last shell command.
	 */
	public String pullFile(String srcfile,String destfile)
	{
		boolean _flag = false;
		int max = 3;
		int i = 0;
		while (_flag == false) {
			try {
				device.pullFile(srcfile, destfile);
				_flag = true;
				i = 0;
			} catch (SyncException ex) {
				LOG.Log(ex.getMessage());
				_flag = false;
				++i;
			}catch (ConnectException ex) {
				LOG.Log(ex.getMessage());
				_flag = false;
				++i;
			} catch (TimeoutException ex) {
				LOG.Log(ex.getMessage());
				_flag = false;
				++i;
			} catch (AdbCommandRejectedException ex) {
				LOG.Log(ex.getMessage());
				_flag = false;
				++i;
			} catch (IOException ex) {
				LOG.Log(ex.getMessage());
				_flag = false;
				++i;
			}
			if (i < max)
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e1) {
					LOG.Log(e1.getMessage());
				}
			else {
				LOG.Log("fail num " + i + " max " + max);
				reconnectdevice();
				i = 0;
				break;
			}
		}
		return ShellOutputReceiver.getLastReturnBuffer();
	}
	/**
	 * Gives up after 31 one-second sleeps, once count passes 30, and returns anyway. An
	 * interrupted sleep does not advance count.
	 */
	private void waitDeviceList(AndroidDebugBridge bridge) {
        int count = 0;
        while (bridge.hasInitialDeviceList() == false) {
            try {
                Thread.sleep(1000L);
                count++;
            } catch (InterruptedException e) {}

            if (count > 30) {
                System.err.print("Time out");
                break;
            }
        }
    }
	/**
	 * SUCCESS is logged whenever no exception is thrown, whatever execCommand returns.
	 */
	public void reconnectdevice() {
		try {
			String command = "adb connect " + device.getSerialNumber();
			LOG.Log("connect device ###" + command);
			execCommand("", command);
			LOG.Log("connect device ###" + device.getSerialNumber()
					+ " SUCCESS");
		} catch (Exception ex) {
			LOG.Log("connect device ###" + device.getSerialNumber()
					+ " FAIL");
		}
	}
	
	public void screenshot(String filename) {
		try {
			String command = String.format("adb -s %s shell screencap %s", device.getSerialNumber(), filename);
			LOG.Log("screenshot ###" + command);
			execCommand("", command);
			LOG.Log("screenshot ###" + device.getSerialNumber()
					+ " SUCCESS");
		} catch (Exception ex) {
			LOG.Log("screenshot ###" + device.getSerialNumber()
					+ " FAIL");
		}
	}
	/**
	 * The <= test fails even for index 0 when the list is empty. On failure the message goes to
	 * stderr and the previously stored device, possibly null, is returned.
	 */
	public  IDevice getDevice(int index) {
		AndroidDebugBridge bridge = AndroidDebugBridge.createBridge();
		waitDeviceList(bridge);
		IDevice[] list = bridge.getDevices();
		LOG.Log("list count "+list.length);
		if (list.length<=index) {
		    System.err.print("没有检测到第"+index+"个设备");
		}else {
			Ctrl.device = list[index];
		}
		return Ctrl.device;
	}
	static class ShellOutputReceiver implements IShellOutputReceiver {
		/**
		 * One slot shared by every receiver and every command; each addOutput call replaces it
		 * rather than appending.
		 */
		static String mLastReturnBuffer = null;
		
		public static String getLastReturnBuffer() {
			return mLastReturnBuffer;
		}

		public void addOutput(byte[] data, int offset, int length) {
			if (!isCancelled()) {
				String receivedLogs;
				try {
					receivedLogs = new String(data, offset, length, "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					receivedLogs = new String(data, offset, length);
				}
				LOG.Log("get#####"+receivedLogs);
				
				mLastReturnBuffer = receivedLogs;
			}
		}
		
		public void flush() {
		}

		public boolean isCancelled() {
			return false;
		}
	}
	public  void showViewServer(String command) {
		execCommand("", command);
    }
	/**
	 * Runtime.exec splits the command on whitespace without a shell, so quotes, pipes and
	 * redirects reach the program as literal arguments. The process runs on a helper thread polled
	 * every 100 ms up to 100 times; false means it was still running after about 10 seconds, and
	 * the helper thread then ends it.
	 */
	public boolean execCommand(String shell,String command) {
		// Counts down the 100 ms polls of the wait loop below.
		int time = 100;
		 DataOutputStream os = null;

		LOG.Log("command: " + command);
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Process p = Runtime.getRuntime().exec(command);
					// The process is killed after 10 s and then awaited, so the exitValue call
					// below does not throw for a process that is still running.
					if (!p.waitFor(10, TimeUnit.SECONDS))
						p.destroyForcibly().waitFor();
					LOG.Log("exit value = " + p.exitValue());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		t.start();
		// time is decremented before isAlive is checked. It therefore ends at -1 once all 100
		// polls are used, and stays above 0 when the thread ended sooner.
		while (time-- > 0 && t.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		if (time <= 0)
			return false;

		if (t != null && t.isAlive()) {
			try {
				t.stop();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return true;
	}
	 /**
	  * Unlike execCommand, this runs on the caller's thread with no time limit and lets exceptions
	  * reach the caller. Standard output is read to end of stream before "exit" is written, and
	  * true is returned whenever nothing throws.
	  */
	 public static boolean execCommand2(String shell,String command) throws IOException, InterruptedException {
		 int time = 100;
		 LOG.Log("command: " + command);
	        Process process = null;
	        BufferedReader successResult = null;
	        StringBuilder sb = new StringBuilder();
	        DataOutputStream os = null;
	        process = Runtime.getRuntime().exec(command);
	        os = new DataOutputStream(process.getOutputStream());
	        successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String s = null;
	        while ((s = successResult.readLine()) != null) {
	            sb.append(s+"\n");
	        }
	        os.write("exit\n".getBytes());
	        os.flush();
	        os.close();
	        process.waitFor();
	        LOG.Log("exit value = " + process.exitValue());
	        return true;
	    }  
}
