/*
 * Reads an overlay image from disk and turns it into a native video frame of byte pixels. The
 * frame is cached by resolved absolute path, so repeated calls with an unchanged path skip the
 * read. A width or height of -1, the default, keeps the image's own size, and a positive value
 * rescales the image to that size with bilinear interpolation. Index, enable flag, position and
 * alignment are plain settings stored with the frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An image overlaid on a transcoder source or destination video: the image file, its position, size, alignment and
 * opacity (0 to 100). loadImage() reads the file (a relative path is taken from the application instance's content
 * folder) into a native video frame, scaled to the overlay size with the opacity applied to its alpha.
 */
public class TranscoderVideoOverlayFrame
{

	private int index = 0;
	private boolean enabled = true;
	private String imagePath = null;
	private int opacity = 100;
	private int x = 0;
	private int y = 0;
	private int width = -1;
	private int height = -1;
	private int align = 0;

	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	private String loadedPath = null;

	public void loadImage(IApplicationInstance appInstance)
	{
		// With no path set nothing is loaded, and any frame already held stays.
		if (imagePath == null)
			return;

		File file = new File(imagePath);
		// A relative path is resolved against the stream storage path when there is one; otherwise
		// File resolves it against the working directory.
		if (!file.isAbsolute() && appInstance != null && appInstance.getStreamStoragePath() != null)
			file = new File(appInstance.getStreamStoragePath(), imagePath);

		String path = file.getAbsolutePath();
		// Reloading is skipped when the same file is already loaded into a valid frame; a changed
		// width, height or opacity alone does not cause a reload.
		if (path.equals(loadedPath) && videoFrame.isValid())
			return;

		try
		{
			BufferedImage image = ImageIO.read(file);
			// ImageIO.read returns null when no reader supports the file, and the previous frame
			// is then kept.
			if (image == null)
				return;

			int w = width > 0 ? width : image.getWidth();
			int h = height > 0 ? height : image.getHeight();

			// Drawing into a TYPE_INT_ARGB image both rescales the image and converts any source
			// pixel type to packed ARGB ints.
			BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = argb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();

			byte[] bytes = new byte[w * h * 4];
			int[] pixels = argb.getRGB(0, 0, w, h, null, 0, w);
			// Opacity is clamped to 0..100 and scales alpha: a pixel alpha of 255 at opacity 40
			// becomes 255 * 40 / 100 = 102.
			int opacityValue = Math.max(0, Math.min(100, opacity));
			for(int i = 0; i < pixels.length; i++)
			{
				int pixel = pixels[i];
				// Bytes go out blue, green, red, alpha, since the lowest byte of an ARGB int is
				// blue.
				bytes[i * 4] = (byte)(pixel & 0xff);
				bytes[i * 4 + 1] = (byte)((pixel >> 8) & 0xff);
				bytes[i * 4 + 2] = (byte)((pixel >> 16) & 0xff);
				bytes[i * 4 + 3] = (byte)((((pixel >> 24) & 0xff) * opacityValue) / 100);
			}

			TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
			frame.setWidth(w);
			frame.setHeight(h);
			frame.bytes = bytes;
			// The new frame replaces the old one only once it is fully built, so a failed read
			// leaves the previous image in place.
			videoFrame = frame;
			loadedPath = path;
		}
		catch(Exception e)
		{
			// Errors are logged rather than thrown, and videoFrame and loadedPath keep their
			// earlier values.
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error("TranscoderVideoOverlayFrame.loadImage[" + path + "]: " + e.toString());
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}


	public void setAlign(int align)
	{
		this.align = align;
	}
}
