/*
 * Tests TalreTor on real GenericGraph charts by decoding its output with ImageIO and checking the
 * size and the gradient colours. The tests cover GIF with observers and scaling, exact PNG pixels
 * and level limits, JPEG quality limits, a size change between calls, and refusal of a chart with
 * no size. Files go to a JUnit temporary folder.
 */
package com.torrerio.jetchart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Observer;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalreTorTest {
  @TempDir
  Path dir;

  /**
   * Every chart needs a size; the last test expects encoding without one to fail.
   */
  private static GenericGraph chart(int width, int height)
  {
    GenericGraph chart = new GenericGraph();
    chart.setSize(width, height);
    return chart;
  }

  private static BufferedImage read(byte[] bytes) throws IOException
  {
    // ImageIO.read returns null when no reader recognises the bytes, so bad output fails inside
    // assertChart.
    return ImageIO.read(new ByteArrayInputStream(bytes));
  }

  /** Checks the size, and that the gradient runs from a light top to a darker bottom. */
  private static void assertChart(BufferedImage image, int width, int height)
  {
    assertEquals(width, image.getWidth());
    assertEquals(height, image.getHeight());
    int top = image.getRGB(width / 2, 0);
    int bottom = image.getRGB(width / 2, height - 1);
    // Bits 16 to 23 hold red: the top row is white at 255 and the bottom red is 70, a gap of 185,
    // so these bounds tolerate some colour change in GIF and JPEG.
    assertTrue(((top >> 16) & 0xff) > 240, "top is light");
    assertTrue(((top >> 16) & 0xff) - ((bottom >> 16) & 0xff) > 120, "bottom is darker");
  }

  @Test
  void gifIsWrittenAtFullAndScaledSizeAndObserversHearProgress() throws IOException
  {
    TalreTor encoder = new TalreTor(chart(300, 200));
    Vector<Object> heard = new Vector<>();
    Vector<Object> removed = new Vector<>();
    Observer listening = (o, arg) -> heard.add(arg);
    Observer gone = (o, arg) -> removed.add(arg);
    encoder.addImageEncodingObserver(listening);
    encoder.addImageEncodingObserver(gone);
    // gone is removed before any encoding, so its list must stay empty.
    encoder.removeImageEncodingObserver(gone);

    File full = dir.resolve("full.gif").toFile();
    encoder.gifEncode(full, 100);
    assertChart(ImageIO.read(full), 300, 200);
    assertFalse(heard.isEmpty());
    // The int 100 is boxed, so the last notification must be an Integer equal to 100.
    assertEquals(100, heard.lastElement());
    assertTrue(removed.isEmpty());

    File half = dir.resolve("half.gif").toFile();
    encoder.gifEncode(half, 50);
    // A scale of 50 halves both sides.
    assertChart(ImageIO.read(half), 150, 100);

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    encoder.gifEncode(stream);
    assertChart(read(stream.toByteArray()), 300, 200);
  }

  @Test
  void pngKeepsThePixelsAndWritesALevelOutOfRangeAsOne() throws IOException
  {
    GenericGraph chart = chart(300, 200);
    TalreTor encoder = new TalreTor(chart);
    File file = dir.resolve("chart.png").toFile();
    encoder.pngEncode(file, 9);
    BufferedImage image = ImageIO.read(file);
    assertChart(image, 300, 200);
    BufferedImage painted = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    chart.paint(painted.getGraphics());
    // PNG is lossless, so a pixel in the file must equal the same pixel painted straight from the
    // chart.
    assertEquals(painted.getRGB(10, 150), image.getRGB(10, 150));

    ByteArrayOutputStream levelOne = new ByteArrayOutputStream();
    ByteArrayOutputStream levelZero = new ByteArrayOutputStream();
    encoder.pngEncode(levelOne, 1);
    encoder.pngEncode(levelZero, 0);
    assertChart(read(levelZero.toByteArray()), 300, 200);
    // Level 0 must produce exactly the bytes of level 1.
    assertArrayEquals(levelOne.toByteArray(), levelZero.toByteArray());
  }

  @Test
  void jpegIsWrittenAndAQualityOutOfRangeAsZero() throws IOException
  {
    TalreTor encoder = new TalreTor(chart(300, 200));
    File file = dir.resolve("chart.jpg").toFile();
    encoder.jpegEncode(file, 90);
    assertChart(ImageIO.read(file), 300, 200);

    ByteArrayOutputStream zero = new ByteArrayOutputStream();
    ByteArrayOutputStream tooHigh = new ByteArrayOutputStream();
    encoder.jpegEncode(zero, 0);
    encoder.jpegEncode(tooHigh, 101);
    assertEquals(300, read(tooHigh.toByteArray()).getWidth());
    // Quality 101 must still decode and must produce exactly the bytes of quality 0.
    assertArrayEquals(zero.toByteArray(), tooHigh.toByteArray());
  }

  @Test
  void encodingAfterSetSizeGivesTheNewSize() throws IOException
  {
    GenericGraph chart = chart(300, 200);
    TalreTor encoder = new TalreTor(chart);
    // Encoding once at 300 x 200 first shows that a later setSize still takes effect.
    encoder.pngEncode(new ByteArrayOutputStream(), 5);
    chart.setSize(120, 80);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    encoder.pngEncode(stream, 5);
    assertChart(read(stream.toByteArray()), 120, 80);
  }

  @Test
  void aChartWithNoSizeIsRefused()
  {
    TalreTor encoder = new TalreTor(new GenericGraph());
    File file = dir.resolve("none.gif").toFile();
    assertThrows(Exception.class, () -> encoder.gifEncode(file, 100));
    // A failed encode must leave no file behind.
    assertFalse(file.exists());
  }
}
