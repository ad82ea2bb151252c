/*
 * Flips an image by gathering every pixel, in default RGB and at its mirrored position, into one
 * array. It hands the whole array to the consumer only after the source reports completion, so the
 * consumer gets the same size in one top-down pass.
 */
package com.torrerio.svg;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

/**
 * An image filter that mirrors the image left to right (1) or top to bottom (2).
 */
class a extends ImageFilter {

    private int direction;
    private int width;
    private int height;
    private int[] pixels;   //The whole image, gathered before it is sent flipped.

    a(int direction) {
        this.direction = direction;
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        consumer.setDimensions(width, height);
    }

    public void setColorModel(ColorModel model) {
        // Each stored value has already been converted through the source's model, so the consumer
        // is told the default model.
        consumer.setColorModel(ColorModel.getRGBdefault());
    }

    public void setHints(int hints) {
        consumer.setHints(TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS | (hints & SINGLEFRAME));
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] data, int offset, int scansize) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Masking with 0xff turns bytes 128 to 255 into indexes rather than negative
                // numbers.
                store(x + col, y + row, model.getRGB(data[offset + row * scansize + col] & 0xff));
            }
        }
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] data, int offset, int scansize) {
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                store(x + col, y + row, model.getRGB(data[offset + row * scansize + col]));
            }
        }
    }

    public void imageComplete(int status) {
        // On an error or abort, the partial buffer is dropped and only the status is passed on.
        if (status != IMAGEERROR && status != IMAGEABORTED) {
            consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), pixels, 0, width);
        }
        consumer.imageComplete(status);
    }

    private void store(int x, int y, int rgb) {
        // Any direction other than 1 flips top to bottom; with width 3, x 0 goes to 2, and with
        // height 2, y 0 goes to 1.
        if (direction == 1) {
            x = width - 1 - x;
        } else {
            y = height - 1 - y;
        }
        pixels[y * width + x] = rgb;
    }
}
