/*
 * Writes one image as a PNG to a caller's stream, and copies any AWT Image into a BufferedImage.
 * encode asks ImageIO for a fresh PNG writer, maps level to an explicit compression quality,
 * flattens the image through toBufferedImage, writes it and disposes of the writer. The GIF and
 * JPEG encoders use toBufferedImage too.
 */
package com.torrerio.svg;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as a PNG at a deflate level from 1 to 9.
 */
public class PNGEncoder {

    static int y;

    private Image image;
    private int level;
    private OutputStream stream;
    private boolean alpha;  //Keep the alpha channel when true.

    /**
     * Initializes a new instance of this class.
     * @param image the image to write
     * @param level the deflate level, 1 (fastest) to 9 (smallest)
     * @param stream the stream to write to
     */
    public PNGEncoder(Image image, int level, OutputStream stream) {
        this.image = image;
        this.level = level;
        this.stream = stream;
    }

    /**
     * a sets whether encode keeps the alpha channel; until it is called, alpha is false and the
     * PNG is opaque RGB.
     */
    void a(boolean alpha) {
        this.alpha = alpha;
    }

    /**
     * Writes the image to the stream, which is left open.
     * @throws IOException when an IO error happens
     */
    public void encode() throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Quality can only be set in explicit mode; level 9 gives quality 0 and so deflate 9,
        // level 1 gives 8/9 and deflate 1, and a level outside 0 to 9 gives a quality outside 0 to
        // 1, which ImageWriteParam rejects.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        //The writer takes deflate level 9 - round(9 * quality).
        param.setCompressionQuality((9 - level) / 9f);

        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(toBufferedImage(image, alpha), null, null), param);
        } finally {
            writer.dispose();
        }
    }

    /**
     * Copies the pixels of any image, waiting until it is loaded, into a new
     * <code>BufferedImage</code>.
     * @param image the image
     * @param alpha keep the alpha channel when true
     * @return the copy
     * @throws IOException when the image cannot be read
     */
    public static BufferedImage toBufferedImage(Image image, boolean alpha) throws IOException {
        // Width and height of -1 grab the whole image, and true forces default ARGB ints, which
        // the int[] cast below relies on.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            // grabPixels waits for the image to load and returns false on an error or abort.
            if (!grabber.grabPixels()) {
                throw new IOException("The image could not be read");
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }

        int width = grabber.getWidth();
        int height = grabber.getHeight();
        BufferedImage copy = new BufferedImage(width, height,
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        copy.setRGB(0, 0, width, height, (int[]) grabber.getPixels(), 0, width);
        return copy;
    }
}
