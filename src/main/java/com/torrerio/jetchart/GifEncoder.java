/*
 * Writes one image as a GIF to a caller's stream and reports progress to its observers. Each
 * encode call gets a fresh ImageIO GIF writer, attaches a listener that forwards the writer's
 * percentages through progress, flattens the image to opaque RGB, writes it and disposes of the
 * writer.
 */
package com.torrerio.jetchart;

import com.torrerio.svg.PNGEncoder;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as a GIF; its observers are told the progress as an
 * <code>Integer</code> percent, ending at 100.
 */
class GifEncoder extends Observable {
  private Image image;
  private OutputStream stream;

  GifEncoder(Image image, OutputStream stream)
  {
    this.image = image;
    this.stream = stream;
  }

  void encode() throws IOException
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
    writer.addIIOWriteProgressListener(new IIOWriteProgressListener() {
      public void imageStarted(ImageWriter source, int imageIndex) {}
      // The float percent is truncated, so 99.7 reports 99; imageComplete then sends 100, so a
      // successful write always ends at 100.
      public void imageProgress(ImageWriter source, float percentageDone) { progress((int) percentageDone); }
      public void imageComplete(ImageWriter source) { progress(100); }
      public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex) {}
      public void thumbnailProgress(ImageWriter source, float percentageDone) {}
      public void thumbnailComplete(ImageWriter source) {}
      public void writeAborted(ImageWriter source) {}
    });
    // Closing the image output stream flushes what it still holds into stream without closing
    // stream itself.
    try (ImageOutputStream output = ImageIO.createImageOutputStream(stream))
    {
      writer.setOutput(output);
      writer.write(PNGEncoder.toBufferedImage(image, false));
    }
    finally{
      writer.dispose();
    }
  }

  private void progress(int percent)
  {
    // Without setChanged, notifyObservers would tell nobody.
    setChanged();
    notifyObservers(Integer.valueOf(percent));
  }
}
