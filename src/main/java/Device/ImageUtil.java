/*
 * Reads a picture file and returns it turned clockwise in quarter turns, building a fresh ARGB
 * image for each turn.
 */
package Device;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtil {

	/**
	 * Turns the picture clockwise by degrees, a multiple of 90. At 270 the source pixel (x, y)
	 * lands at (y, width - 1 - x), the same turn Refresh1 makes for landscape.
	 */
	public static Image ImageRotate(File file, int degrees) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null)
			throw new IOException("not a picture: " + file);
		// Any degrees fold into 0 to 3 turns, negatives included: -90 gives (-1 + 4) % 4 = 3 and
		// 450 gives 1; with 0 the picture comes back as read.
		for (int turns = (degrees / 90 % 4 + 4) % 4; turns > 0; turns--) {
			int width = image.getWidth();
			int height = image.getHeight();
			BufferedImage turned = new BufferedImage(height, width, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					turned.setRGB(height - 1 - y, x, image.getRGB(x, y));
			image = turned;
		}
		return image;
	}
}
