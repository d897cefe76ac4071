/*
 * Checks the 270-degree turn on a 3x2 picture with three coloured pixels, written to a temporary
 * PNG.
 */
package Device;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageUtilTest {

	@Test
	public void rotate270MovesPixelXYToYWidthMinusOneMinusX() throws Exception {
		BufferedImage source = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		source.setRGB(0, 0, 0xff0000);
		source.setRGB(2, 0, 0x00ff00);
		source.setRGB(1, 1, 0x0000ff);
		File file = File.createTempFile("rotate", ".png");
		file.deleteOnExit();
		ImageIO.write(source, "png", file);

		BufferedImage turned = (BufferedImage) ImageUtil.ImageRotate(file, 270);

		assertEquals(2, turned.getWidth());
		assertEquals(3, turned.getHeight());
		// By (x, y) to (y, width - 1 - x) with width 3: red (0,0) goes to (0,2), green (2,0) goes
		// to (0,0) and blue (1,1) stays; the mask drops the alpha byte of ARGB.
		assertEquals(0xff0000, turned.getRGB(0, 2) & 0xffffff);
		assertEquals(0x00ff00, turned.getRGB(0, 0) & 0xffffff);
		assertEquals(0x0000ff, turned.getRGB(1, 1) & 0xffffff);
	}
}
