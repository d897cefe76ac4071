/*
 * Mirrors an Android device's screen in a Swing window and forwards clicks and buttons to it as
 * commands passed to ctrl.executeShellCommand. In main, a background thread waits for a device
 * through ddmlib and reads the display resolution, while the main thread polls until the device is
 * set and only then builds MyFrame. MyFrame refreshes once a second: the device saves a PNG, it is
 * pulled to a local file and handed to JImagePane, which draws it and, in capture mode, a red
 * selection rectangle. Mouse presses and releases on the pane are scaled to device pixels and sent
 * as taps, long presses or swipes. State lives in static fields of Main, shared by the device
 * thread and the Swing event thread.
 */
package Device;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.RawImage;
import com.android.ddmlib.TimeoutException;
import com.welvedor.log.LOG;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class Main {

	/**
	 * Stays null until the background thread in main finds a device; main's polling loop and
	 * mouseReleased treat null as no device yet.
	 */
	static IDevice device = null;
	static Ctrl ctrl = new Ctrl();
	
	/**
	 * Device pixel size used to map pane coordinates to device coordinates; 480x800 applies until
	 * the resolution query answers. A click at x=200 in a 400-pixel-wide pane maps to 200*480/400
	 * = 240.
	 */
	static int fb_width = 480;
	static int fb_height = 800;
	
	static String mSdcard = "/mnt/sdcard/";
	static String mFB = "fb.png";
	/**
	 * Device-side path for each refresh screenshot; mFB alone is the local file name it is pulled
	 * to.
	 */
	static String msdFB = mSdcard + mFB;
	static String msdCtrl = "/data/local/mobot/ctrl";
	/**
	 * While bPrintScreen is set, drags on the pane select a capture region instead of sending
	 * touches; bchooseFlag turns true when a release finishes a selection and false on the next
	 * press, so only finished selections are outlined.
	 */
	static boolean bPrintScreen = false;
	static boolean bchooseFlag  = false;
	static boolean longclick = false;
	static boolean bHengScreen = false;
	/**
	 * Selection corners in pane pixels, not device pixels; they are scaled only when the capture
	 * button is pressed.
	 */
	static int ps_start_x = 0, ps_end_x = 0, ps_start_y = 0,
			ps_end_y = 0;
	/**
	 * Device path printed by the last capture command; the compare button needs it to be set
	 * first.
	 */
	static String lastcapturefile = null;

	/**
	 * Panel that paints one image centred, tiled or stretched to its size; modeIndex picks the
	 * painting branch.
	 */
	public static class JImagePane extends JPanel {

		private static final long serialVersionUID = -8251916094895167058L;

		public static final String CENTRE = "Centre";
		public static final String TILED = "Tiled";
		public static final String SCALED = "Scaled";

		private Image backgroundImage;
		private String imageDisplayMode;
		private int modeIndex;

		public JImagePane() {

			// Starts with no image, so nothing is painted until setBackgroundImage is called.
			this(null, CENTRE);
			
			repaint();
		}

		public JImagePane(Image image, String modeName) {
			setBackgroundImage(image);
			setImageDisplayMode(modeName);
		}

		public void setBackgroundImage(Image image) {

			this.backgroundImage = image;
			repaint();
		}

		public Image getBackgroundImage() {

			return backgroundImage;
		}

		/**
		 * The name is trimmed and matched without case, so " scaled " selects SCALED; null changes
		 * nothing, and an unknown name keeps the previous mode but still repaints.
		 */
		public void setImageDisplayMode(String modeName) {

			if (modeName != null) {

				modeName = modeName.trim();

				if (modeName.equalsIgnoreCase(CENTRE)) {
						
					imageDisplayMode = CENTRE;
					modeIndex = 0;

				} else if (modeName.equalsIgnoreCase(TILED)) {
						
					imageDisplayMode = TILED;
					modeIndex = 1;

				} else if (modeName.equalsIgnoreCase(SCALED)) {
						
					imageDisplayMode = SCALED;
					modeIndex = 2;
				}

				repaint();
			}
		}

		public String getImageDisplayMode() {

			return imageDisplayMode;
		}

		@Override
		protected void paintComponent(Graphics g) {

			super.paintComponent(g);

			if (backgroundImage != null) {

				int width = getWidth();
				int height = getHeight();
				int x, y;

				// Passing the panel as observer lets it repaint once a still-loading image
				// finishes.
				int imageWidth = backgroundImage.getWidth(this);
				int imageHeight = backgroundImage.getHeight(this);

				// xy co-ords
				switch (modeIndex) {
				case 0: // centre the image
					// When the image is larger than the panel the offsets go negative and it is
					// cropped evenly, e.g. panel 400, image 480 gives x = -40.
					x = (width - imageWidth) / 2;
					y = (height - imageHeight) / 2;
					g.drawImage(backgroundImage, x, y, this);
					break;
				case 1: // tile the image
					for (int ix = 0; ix < width; ix += imageWidth) {
						for (int iy = 0; iy < height; iy += imageHeight)
							g.drawImage(backgroundImage, ix, iy, this);
					}
					break;
				case 2: // scale the image
					g.drawImage(backgroundImage, 0, 0, width, height, this);
					break;
				}
				// The four lines join the corners in order, so the outline is right whichever
				// direction the drag went.
				if (bPrintScreen && bchooseFlag){
				g.setColor(Color.RED);
				Stroke stroke = new BasicStroke(5);
				((Graphics2D)g).setStroke(stroke);//设置线宽为5
				g.drawLine(ps_start_x, ps_start_y, ps_end_x, ps_start_y);
				g.drawLine(ps_end_x, ps_start_y, ps_end_x, ps_end_y);
				g.drawLine(ps_end_x, ps_end_y,ps_start_x, ps_end_y);
				g.drawLine(ps_start_x, ps_end_y, ps_start_x, ps_start_y);
				}
			}
		}
	}
	
	
	static class MyFrame extends JFrame implements ActionListener {
		/**
		 * Device coordinates of the last press, kept until the release so the two points can be
		 * compared.
		 */
		static long pressx  = 0, pressy = 0;
		/**
		 * Used both as the lock in Refresh and as a flag; a value of 1 makes Refresh return
		 * without fetching.
		 */
		static Integer refresh = 0;
		
		JImagePane ImagePane;
		
		JButton btn_menu = new JButton("菜单");
		JButton btn_back = new JButton("返回");
		JButton btn_home = new JButton("主页");
		JButton btn_refresh = new JButton("刷新");
		JButton btn_choose = new JButton("对比");
		JButton btn_PrintScreen = new JButton("截屏");
		JCheckBox chk_longclick = new JCheckBox("长按");
		JCheckBox chk_captureclick = new JCheckBox("截图");
		JCheckBox chk_hengclick = new JCheckBox("横屏");
		JButton btn_showview = new JButton("显示元素");
		JLabel matchlabel = new JLabel("比对结果");
		/**
		 * Relative path, resolved against the working directory and overwritten by every refresh.
		 */
		File imageFile = new File(mFB);
		Image image;
		boolean landscape = false;
		private JFrame subFrame;
		JEditorPane jpane;
			
		/**
		 * Places the view window 50 pixels right and down from the main frame, hiding it first and
		 * showing it again, then adds a fresh editor pane filled with getViewServer's text on each
		 * call.
		 */
		public void getFramLocation() {
		    // 获取窗体的位置坐标
		    int newX = this.getX() + 50;
		    int newY = this.getY() + 50;
		    subFrame.setVisible(false);
		    // 设置“子窗体”的位置坐标
		    subFrame.setLocation(newX, newY);
		    subFrame.setVisible(true);			
		    jpane = new JEditorPane();
		    subFrame.add(jpane);
		    jpane.setVisible(true);
		    jpane.setText(getViewServer());
		} 
		public String vsvFilepath = "viewserver.txt";
		public String shViewServer = "/data/local/tmp/viewserver.sh";
		/**
		 * Keeps only lines of the local viewserver.txt that contain "@", each ending in a newline;
		 * any exception, such as a missing file, gives an empty string.
		 */
		public String getViewServer(){
			
			try {
				FileReader fr = new FileReader(vsvFilepath);
				BufferedReader br = new BufferedReader(fr);
				StringBuilder sb = new StringBuilder();
				String line = null;
		        while ((line = br.readLine()) != null) {
		        	if (line.contains("@")){
		        		sb.append(line + "\n");
		        	}
		        }
		        br.close();
		        fr.close();
				return sb.toString();
			}
			catch (Exception e) {
			}
			return "";
			
		}
		/**
		 * Takes the first two integers of the resolution reply: flag false stores them as width
		 * then height, flag true swaps them for landscape, so "480x800" becomes width 800, height
		 * 480. A null reply keeps the old sizes, and a missing number leaves that size unchanged.
		 */
		public static void reSize(boolean flag){
			String touchsize = ctrl
					.executeShellCommand(msdCtrl
							+ " get Display.Resolution");
			if (touchsize != null) {
				Pattern pattern = Pattern.compile("\\d+");
				Matcher matcher = pattern.matcher(touchsize);
				if (!flag){
				if (matcher.find()) {
					fb_width = Integer.parseInt(matcher.group(0));
					LOG.Log("fb_width###" + fb_width);
				}
				if (matcher.find()) {
					fb_height = Integer.parseInt(matcher.group(0));
					LOG.Log("fb_height###" + fb_height);
				}}
				else{
					if (matcher.find()) {
						fb_height = Integer.parseInt(matcher.group(0));
						LOG.Log("fb_height###" + fb_height);
					}
					if (matcher.find()) {
						fb_width = Integer.parseInt(matcher.group(0));
						LOG.Log("fb_width###" + fb_width);
					}
				}
			}
		}
		/**
		 * Swing Timer repeating every timeout seconds; its action runs on the event dispatch
		 * thread.
		 */
		private void setTimer(int timeout){
			Timer timeAction = new Timer(timeout*1000, new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e) {
					Refresh();
				}
				
			});
			timeAction.start();
			
		}
		/**
		 * Builds the image from a ddmlib RawImage instead of a pulled file. Timeout and
		 * rejected-command errors also reconnect; after any failure rawScreen stays null and the
		 * pane keeps its old image.
		 */
		public void Refresh1(){
			RawImage rawScreen = null;
			try {
				rawScreen = device.getScreenshot();
			} catch (TimeoutException e) {
				e.printStackTrace();
				ctrl.reconnectdevice();
			} catch (AdbCommandRejectedException e) {
				e.printStackTrace();
				ctrl.reconnectdevice();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (rawScreen != null) {
				BufferedImage image = null;
				// convert the raw data into an images
				int width = rawScreen.width;
				int height = rawScreen.height;
				int width2 = landscape ? height : width;
				int height2 = landscape ? width : height;

				// image was just set to null, so this allocates a new buffer on every call.
				if (image == null) {
					image = new BufferedImage(width2, height2,
							BufferedImage.TYPE_INT_RGB);
				} else {
					if (image.getHeight() != height2
							|| image.getWidth() != width2) {
						image = new BufferedImage(width2, height2,
								BufferedImage.TYPE_INT_RGB);
					}
				}

				int index = 0;
				// Bytes per pixel, used as the step through the raw buffer: 32 bpp gives 4.
				int indexInc = rawScreen.bpp >> 3;
				for (int y = 0; y < rawScreen.height; y++) {
					for (int x = 0; x < rawScreen.width; x++, index += indexInc) {
						int value = rawScreen.getARGB(index);
						if (landscape) {
							// Landscape rotates counterclockwise: source pixel (x, y) goes to (y,
							// width-x-1), so the top-right pixel lands at (0, 0); width2 and
							// height2 were swapped to fit.
							image.setRGB(y, rawScreen.width - x - 1, value);
						} else {
							image.setRGB(x, y, value);
						}
					}
				}

				try {
					this.ImagePane.setBackgroundImage(image);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Screenshot on the device, pull, then decode, in that order, because the local file is
		 * only current after the pull. Landscape mode turns it 270 degrees with
		 * ImageUtil.ImageRotate; an IOException leaves the previous image showing.
		 */
		public void Refresh() {
			synchronized(refresh) {
				if (refresh==1)
					return;
				ctrl.screenshot(msdFB);
				ctrl.pullFile(msdFB, imageFile.getName());
				try {
					if (bHengScreen)
						image = ImageUtil.ImageRotate(imageFile, 270);
					else
						image = ImageIO.read(imageFile);
					this.ImagePane.setBackgroundImage(image);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == btn_refresh) {
				LOG.Log("refresh");
				Refresh();
			} else if (e.getSource() == btn_home) {
				ctrl.executeShellCommand(msdCtrl + " keypress HOME");
			} else if (e.getSource() == btn_back) {
				ctrl.executeShellCommand(msdCtrl + " keypress RETURN");
			} else if (e.getSource() == btn_menu) {
				ctrl.executeShellCommand(msdCtrl + " keypress MENU");
			} else if (e.getSource() == btn_PrintScreen) {
				String res;
				if (bPrintScreen && device != null) {
					LOG.Log("PrintScreen:"+bPrintScreen);
					// Scales the pane selection to device pixels and turns it into top-left plus
					// size. Start (300,100) and end (100,300) in a 400x700 pane on a 480x800
					// device give startx 360, endx 120, so x=120, w=240; starty 114, endy 342, so
					// y=114, h=228.
					long startx = ps_start_x * fb_width/ImagePane.getWidth();
					long starty = ps_start_y * fb_height/ImagePane.getHeight();
					long endx = ps_end_x * fb_width/ImagePane.getWidth();
					long endy = ps_end_y * fb_height/ImagePane.getHeight();
					
					long x = 0,y= 0, w=0, h=0;
					if(startx > endx) {
						x = endx;
						w = startx - endx;
					}
					else {
						x = startx;
						w = endx -startx;
					}
					if(starty > endy){
						y = endy;
						h = starty-endy;
					}
					else{
						y = starty;
						h = endy -starty;
					}
					// The leading 0 is passed before the region arguments as a fixed value.
					res = ctrl.executeShellCommand(String.format(msdCtrl + " display capture png %d %d %d %d %d",0,x,y,w,h));
					LOG.Log("PrintScreen:"+res);
					try{
					if (res!=null && !res.isEmpty()) {
						// The reply's first line, up to "\r", is taken as the capture path; a
						// reply with no "\r" makes substring throw, which the catch below prints.
						// The copy is pulled under a millisecond timestamp name.
						lastcapturefile = res.substring(0,res.indexOf("\r"));
						SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");//设置日期格式
						Date datecurrent = new Date();
						String dateAndTime = df.format(datecurrent);// new Date()为获取当前系统时间
						ctrl.pullFile(lastcapturefile, dateAndTime+ ".png");
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				}
			}
			else if (e.getSource() == btn_choose) {
				String res;
				 if (lastcapturefile == null || lastcapturefile.isEmpty())
				 {
					 // label有文字显示没找到
					 matchlabel.setText("没有找到比对图片");
					 return;
				 }
				 
				// Compares the last capture with the latest refresh screenshot, passing 8 as the
				// match rate; only a reply containing "\r" updates the label, with its first line.
				int matchrate = 8;
				res = ctrl.executeShellCommand(String.format(msdCtrl + " display mach2Image %s %s %d",lastcapturefile,msdFB, matchrate));
				LOG.Log("MatchImage:"+res);
				if (res != null && res.indexOf("\r") >= 0)
					matchlabel.setText(res.substring(0, res.indexOf("\r")));
			}else if (e.getSource() == chk_longclick){
				longclick = chk_longclick.isSelected();
				
			}else if (e.getSource() == chk_captureclick) {
				bPrintScreen = chk_captureclick.isSelected();				
				
			}else if (e.getSource() == btn_showview) {
				getFramLocation();
			}else if (e.getSource() == chk_hengclick) {
				// Swaps the stored device size so click scaling matches the rotated image Refresh
				// now shows.
				bHengScreen = chk_hengclick.isSelected();	
				reSize(bHengScreen);
			}
		}

		public MyFrame() {
			setSize(400, 700);
			setLocation(400, 200);
			//设置一个子窗体
	        subFrame = new JFrame("view");
	        subFrame.setSize(400, 500);
			try {
				// Loads a placeholder from the classpath to show before the first refresh.
				URL imgURL = MyFrame.class.getResource("/Images/fb.jpg");
				image = ImageIO.read(imgURL);
				
			} catch (IOException e) {
				e.printStackTrace();
			}

			ImagePane = new JImagePane(image,"Scaled");
			
				// Vertical: the image, then four rows of controls. Horizontal: one parallel column
				// where LEADING, CENTER and TRAILING alignments spread each row's controls left,
				// middle and right.
				GroupLayout layout = new GroupLayout(getContentPane());
				getContentPane().setLayout(layout);
				
				GroupLayout.SequentialGroup vGroup=layout.createSequentialGroup();   
		         vGroup.addGroup(layout.createParallelGroup().addComponent(ImagePane));
		         vGroup.addGap(10);
		         vGroup.addGroup(layout.createParallelGroup().addComponent(btn_menu).addComponent(btn_back).addComponent(btn_home));
		         vGroup.addGap(10);
		         vGroup.addGroup(layout.createParallelGroup().addComponent(btn_refresh).addComponent(btn_choose).addComponent(btn_PrintScreen));
		         vGroup.addGap(1);
		         vGroup.addGroup(layout.createParallelGroup().addComponent(chk_longclick).addComponent(btn_showview).addComponent(chk_captureclick));
		         vGroup.addGap(2);
		         vGroup.addGroup(layout.createParallelGroup().addComponent(matchlabel).addComponent(chk_hengclick));
		         vGroup.addGap(5);
		         layout.setVerticalGroup(vGroup);
		        
				GroupLayout.SequentialGroup hGroup=layout.createSequentialGroup();
				GroupLayout.ParallelGroup btn_gr= layout.createParallelGroup();
				btn_gr.addComponent(ImagePane);
				btn_gr.addGap(5);
				btn_gr.addComponent(btn_menu, GroupLayout.Alignment.LEADING).addComponent(btn_back, GroupLayout.Alignment.CENTER).addComponent(btn_home, GroupLayout.Alignment.TRAILING)
				.addComponent(btn_refresh, GroupLayout.Alignment.LEADING).addComponent(btn_choose, GroupLayout.Alignment.CENTER).addComponent(btn_PrintScreen, GroupLayout.Alignment.TRAILING)
				.addComponent(chk_longclick, GroupLayout.Alignment.LEADING).addComponent(btn_showview, GroupLayout.Alignment.CENTER).addComponent(chk_captureclick, GroupLayout.Alignment.TRAILING)
				.addComponent(matchlabel,GroupLayout.Alignment.LEADING).addComponent(chk_hengclick,GroupLayout.Alignment.TRAILING);
				btn_gr.addGap(5);
				hGroup.addGap(5);
				hGroup.addGroup(btn_gr);
				hGroup.addGap(5);
				layout.setHorizontalGroup(hGroup);

			btn_refresh.addActionListener(this);
			btn_menu.addActionListener(this);
			btn_back.addActionListener(this);
			btn_home.addActionListener(this);
			btn_choose.addActionListener(this);
			btn_PrintScreen.addActionListener(this);
			chk_longclick.addActionListener(this);
			chk_captureclick.addActionListener(this);
			btn_showview.addActionListener(this);
			chk_hengclick.addActionListener(this);
			
			
			ImagePane.addMouseListener(new MouseListener() {

				@Override
				public void mouseReleased(MouseEvent e) {
					LOG.Log("release x######"+e.getX());
					LOG.Log("release y######"+e.getY());
					if (device != null) {
						// A release on the same device point as the press is a tap, or a
						// zero-length 1500 ms swipe when long press is checked; a different point
						// sends a 50 ms swipe from the press point.
						long x = e.getX() * fb_width/ImagePane.getWidth();
						long y = e.getY() * fb_height/ImagePane.getHeight();
						
						LOG.Log("real x######"+x);
						LOG.Log("real y######"+y);
						// In capture mode the release only ends the selection; the outline appears
						// at the next repaint, such as the next timer refresh.
						if (bPrintScreen)
						{
							ps_end_x = e.getX();
							ps_end_y = e.getY();
							bchooseFlag = true;							
						}
						else if (x==pressx && y==pressy){
						
							if (longclick==false) {
								String cmd = String.format(msdCtrl + " touchtap %s %s",x ,y);							
								ctrl.executeShellCommand(cmd);
							}
							else {
								LOG.Log("Longpress x######"+ x);
								LOG.Log("Longpress y######"+ y);
								String cmd = String.format(msdCtrl + " touch swipe %s %s %s %s 1500",x ,y, x, y);							
								ctrl.executeShellCommand(cmd);

								
							}
						}							
						else {
							
							String cmd = String.format(msdCtrl + " touch swipe %s %s %s %s 50",pressx ,pressy, x, y);							
							ctrl.executeShellCommand(cmd);
						}
						
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					LOG.Log("press x######"+e.getX());
					LOG.Log("press y######"+e.getY());
					// Scaled even when no device is set, so the release has a point to compare
					// with.
					pressx = e.getX() * fb_width/ImagePane.getWidth();
					pressy = e.getY() * fb_height/ImagePane.getHeight();
					LOG.Log("real x######"+pressx);
					LOG.Log("real y######"+pressy);	
					// A new press in capture mode drops the shown outline and starts a new
					// selection.
					if (bPrintScreen){
						bchooseFlag = false;
						ps_start_x = e.getX();
						ps_start_y = e.getY();
					}
				

				}

				@Override
				public void mouseExited(MouseEvent arg0) {

				}

				@Override
				public void mouseEntered(MouseEvent arg0) {

				}

				@Override
				public void mouseClicked(MouseEvent e) {
					

				}
			});
			// Starts the one-second auto refresh as soon as the frame is built.
			setTimer(1);
		}
	}
	public static void main1(String[] args) {
	}

	/**
	 * Index of the device to pick, taken from the first command-line argument, default 0.
	 */
	static int index = 0;
    /**
     * Groups phone strings with a name; the first entry is the key checked against billing_phones.
     */
    public static class Item{
    	
    	public String[] p;
    	public String name;
    	public Item(String[] phones, String itemName){
    		p = phones;
    		name = itemName;
    	}
    }

	/**
	 * Orders only when billing_phones has entries: first by array length, then, for differing
	 * first numbers, by their billing_phones index, with known numbers before unknown ones.
	 * Same-length items at indices 0 and 3 compare as -3, so the first comes first; all other
	 * cases compare equal.
	 */
	private static final Comparator<Item> itemComparator = new Comparator<Item>() {
		@Override
		public int compare(Item o1, Item o2) {
			String phonenumber1 = o1.p[0];
			String phonenumber2 = o2.p[0];
			if (billing_phones != null && billing_phones.size()>0)
			{
				if (o1.p.length != o2.p.length)
					return o1.p.length - o2.p.length;
				else if (phonenumber1.equals(phonenumber2))
					return o1.p.length - o2.p.length; 
				else if (billing_phones.containsKey(phonenumber1) && billing_phones.containsKey(phonenumber2))
					return billing_phones.get(phonenumber1).intValue() - billing_phones.get(phonenumber2).intValue(); 
				else if (billing_phones.containsKey(phonenumber1) && !billing_phones.containsKey(phonenumber2))
					return -1;
				else if (!billing_phones.containsKey(phonenumber1) && billing_phones.containsKey(phonenumber2))
					return 1;
				}			
			return 0;
		}
	};

	public static Map<String, Integer> billing_phones = null;
	/**
	 * Gives each new non-empty first number an increasing index in list order, e.g. "a","b","a",""
	 * gives a=0, b=1; the counter restarts at 0 on each call, so later calls can reuse indices.
	 */
	public static void checkBillingItem(List<Item> items) {
		int index = 0;
		if (billing_phones==null)
			billing_phones = new HashMap<String,Integer>();
		for (Item item: items){
			String phonenumber = item.p[0];
			if (!billing_phones.keySet().contains(phonenumber))
			{
				if (!phonenumber.isEmpty() && item.p.length>=1){
					billing_phones.put(phonenumber, index++);					
				}
			}
		}
	}
	/**
	 * main 函数
	 */
	public static void main(String[] args) {
		if (args.length>=1){
			// A non-numeric argument makes parseInt throw before any thread starts.
			index = Integer.parseInt(args[0]);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts the bridge without client support, then retries getDevice until it
				// returns a device.
				AndroidDebugBridge.init(false);
				while (true) {
					System.out.println("wait for device");
					device = ctrl.getDevice(index);
					if (device != null)
						break;					
				}
				if (device != null)	{
					LOG.Log("get device ###"+device.getSerialNumber()+":"+device.getState());		
					String state = ctrl.executeShellCommand(msdCtrl + " state");
					// A state reply containing "not running" gets a 3-second pause before the
					// resolution is read.
					if (state!= null && state.contains("not running" ))
					{
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Same parsing as reSize(false): first number is width, second is height.
					String touchsize = ctrl
							.executeShellCommand(msdCtrl
									+ " get Display.Resolution");
					if (touchsize != null) {
						Pattern pattern = Pattern.compile("\\d+");
						Matcher matcher = pattern.matcher(touchsize);
						if (matcher.find()) {
							fb_width = Integer.parseInt(matcher.group(0));
							LOG.Log("fb_width###" + fb_width);
						}
						if (matcher.find()) {
							fb_height = Integer.parseInt(matcher.group(0));
							LOG.Log("fb_height###" + fb_height);
						}
					}
				}
			}
		}).start();
		
		// Blocks the main thread, checking once a second, so the frame is only built after a
		// device exists.
		while (true){
			System.out.println("wait for device");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (device!=null)
				break;
			
		}
		MyFrame f = new MyFrame();

		// Closing the frame ends the whole JVM, including the device thread.
		f.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent arg0) {
				System.exit(0);
			}
		});	
		f.setUndecorated(true);
		f.setBackground(new Color (0,0,0,0));
		f.setVisible(true);
		f.ImagePane.getWidth();
		f.ImagePane.getHeight();

	}

}
