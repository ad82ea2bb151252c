/*
 * Tests svg package classes without a display: SVGGraphics line counting through an SVGEncoder,
 * the flip filter a on a tiny image, and the Base64 stream b against the JDK encoder.
 */
package com.torrerio.svg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Random;
import org.junit.jupiter.api.Test;

class SVGGraphicsTest {

    @Test
    void countingAPaintingCountsItsLinesAndWritesNothing() {
        Canvas component = new Canvas() {
            public void paint(Graphics g) {
                g.setColor(Color.red);
                g.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
                g.translate(5, 5);
                g.fillRect(0, 0, 10, 10);
                g.drawString("x", 2, 2);
                g.drawLine(0, 0, 4, 4);
            }
        };
        component.setSize(40, 30);

        SVGGraphics g = new SVGEncoder(component).getSVGGraphics();
        // With counting on, painting records only a count, and getSVG is expected to return null.
        g.setCountEnabled(true);
        g.setBackground(Color.white);
        component.paint(g);

        assertEquals(3 + 1 + 2 + 1, g.getSVGLinesCount());
        assertNull(g.getSVG());
    }

    private static int[] pixels(Image image) throws Exception {
        BufferedImage copy = PNGEncoder.toBufferedImage(image, false);
        int[] rgb = copy.getRGB(0, 0, copy.getWidth(), copy.getHeight(), null, 0, copy.getWidth());
        for (int i = 0; i < rgb.length; i++) {
            // Masking drops the alpha byte that getRGB reports as 0xff, so pixels compare with
            // plain values such as 1 to 6.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    private static Image flip(BufferedImage image, int direction) {
        // FilteredImageSource runs the source's pixels through a, and the toolkit image is
        // produced when pixels grabs it.
        return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new a(direction)));
    }

    @Test
    void theFlipFilterMirrorsLeftToRightOrTopToBottom() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        // Rows are 1 2 3 and 4 5 6; direction 1 reverses each row and direction 2 swaps the rows.
        image.setRGB(0, 0, 3, 2, new int[] {1, 2, 3, 4, 5, 6}, 0, 3);

        int[] mirrored = pixels(flip(image, 1));
        int[] upsideDown = pixels(flip(image, 2));

        assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, mirrored);
        assertArrayEquals(new int[] {4, 5, 6, 1, 2, 3}, upsideDown);
    }

    @Test
    void theBase64StreamYieldsTheTextOfAllItReads() throws Exception {
        // 3073 bytes is one full 3072-byte chunk plus one byte, so the last chunk is padded, and
        // 1000-byte reads split each 4096-character chunk.
        byte[] data = new byte[3 * 1024 + 1];
        new Random(7).nextBytes(data);
        b stream = new b(new ByteArrayInputStream(data), true);

        StringBuilder text = new StringBuilder();
        byte[] block = new byte[1000];
        int count;
        while ((count = stream.read(block, 0, block.length)) != -1) {
            text.append(new String(block, 0, count));
        }
        stream.close();

        assertEquals(Base64.getEncoder().encodeToString(data), text.toString());
    }
}
