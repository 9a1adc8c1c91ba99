package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEImmutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, written on MicroEmulator's Java SE graphics:
 * mirrored images, ARGB colours and polygons, and the pixels of the image a Graphics draws on in
 * the 4444 (ARGB) and 444 (RGB) short formats.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;
    private final Graphics2D g;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
        this.g = ((J2SEDisplayGraphics) graphics).getGraphics();
    }

    /** Draws img with its top left at x, y, mirrored when manipulation has FLIP_HORIZONTAL. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if ((manipulation & FLIP_HORIZONTAL) == 0) {
            graphics.drawImage(img, x, y, anchor);
            return;
        }
        java.awt.Image source = img.isMutable() ? ((J2SEMutableImage) img).getImage() : ((J2SEImmutableImage) img).getImage();
        int w = img.getWidth();
        int h = img.getHeight();
        // The anchor and any other manipulation bits are ignored here, unlike Nokia's
        // DirectGraphics.
        g.drawImage(source, x + w, y, x, y + h, 0, 0, w, h, null);
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
        g.setColor(new Color(argb, true));
    }

    /** Fills the polygon with argbColor, blended by its alpha; the current colour is kept. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int[] xs = new int[nPoints];
        int[] ys = new int[nPoints];
        System.arraycopy(xPoints, xOffset, xs, 0, nPoints);
        System.arraycopy(yPoints, yOffset, ys, 0, nPoints);
        Color old = g.getColor();
        g.setColor(new Color(argbColor, true));
        g.fillPolygon(xs, ys, nPoints);
        g.setColor(old);
    }

    /** Reads the pixels of the image this Graphics draws on. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        BufferedImage target = (BufferedImage) ((J2SEMutableImage) ((J2SEDisplayGraphics) graphics).getImage()).getImage();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int argb = target.getRGB(x + col, y + row);
                int pixel = ((argb >> 12) & 0xF00) | ((argb >> 8) & 0xF0) | ((argb >> 4) & 0xF);
                if (format == TYPE_USHORT_4444_ARGB) {
                    pixel |= (argb >>> 28) << 12;
                }
                pixels[offset + row * scanlength + col] = (short) pixel;
            }
        }
    }

    /** Draws the pixels at x, y; with transparency the 4444 alpha is blended, otherwise they are opaque. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        BufferedImage source = new BufferedImage(width, height, transparency ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = pixels[offset + row * scanlength + col];
                int alpha = format == TYPE_USHORT_4444_ARGB ? (pixel >> 12) & 0xF : 0xF;
                int argb = alpha << 24 | (pixel & 0xF00) << 8 | (pixel & 0xF0) << 4 | (pixel & 0xF);
                // Each 4-bit channel widens to 8 bits by repeating it: 0xF becomes 0xFF.
                source.setRGB(col, row, argb | argb << 4);
            }
        }
        // The manipulation argument is ignored, so pixels are never flipped or rotated.
        g.drawImage(source, x, y, null);
    }
}
