/*
 * Writes one image as a JPEG through a fresh ImageIO writer per encode call, flattened to opaque
 * RGB, at an explicit quality.
 */
package com.torrerio.jetchart;

import com.torrerio.svg.PNGEncoder;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as a JPEG at a quality from 0 to 100.
 */
class JpegEncoder {
  private Image image;
  private int quality;
  private OutputStream stream;

  JpegEncoder(Image image, int quality, OutputStream stream)
  {
    this.image = image;
    this.quality = quality;
    this.stream = stream;
  }

  void encode() throws IOException
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    // ImageWriteParam only accepts a compression quality in explicit mode.
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    // 90 becomes 0.9f; a value outside 0 to 100 falls outside 0 to 1, which ImageWriteParam
    // rejects.
    param.setCompressionQuality(quality/100f);
    try (ImageOutputStream output = ImageIO.createImageOutputStream(stream))
    {
      writer.setOutput(output);
      // false drops the alpha channel, which JPEG cannot store.
      writer.write(null,new IIOImage(PNGEncoder.toBufferedImage(image, false),null,null),param);
    }
    finally{
      writer.dispose();
    }
  }
}
