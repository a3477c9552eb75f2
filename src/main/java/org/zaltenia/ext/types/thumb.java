/*
 * Reads an image through VFS and scales it by one factor so it fits inside width by height with
 * its aspect ratio kept. The result is written as PNG, or 415 is answered when ImageIO cannot
 * decode the file.
 */
package org.zaltenia.ext.types;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.vfs.VFS;

/** The "thumb" type handler: answers an image scaled to fit a box, as PNG. */
public class thumb {
	public void serveThumb(String path, HttpServletRequest request, HttpServletResponse response, int width, int height)
				throws IOException {
		InputStream in = VFS.getManager().resolveFile(path).getContent().getInputStream();
		BufferedImage image;
		try {
			image = ImageIO.read(in);
		} finally {
			in.close();
		}
		if (image == null) {
			response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;
		}
		// The smaller ratio wins so both sides fit: a 300×150 image in a 100×100 box gives
		// min(0.333, 0.667), so 100×50.
		double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		// Rounding can reach 0 on a very thin image, and BufferedImage needs positive sides, so
		// each side is at least 1.
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		// ARGB keeps any transparency of the source in the PNG.
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		response.setContentType("image/png");
		ImageIO.write(scaled, "png", response.getOutputStream());
	}
}
