/*
 * Builds one 300 x 200 chart, wraps it in one TalreTor, writes it to four files in turn and then
 * prints each file's length.
 */
import com.torrerio.jetchart.GenericGraph;
import com.torrerio.jetchart.TalreTor;

import java.io.File;

/**
 * Writes a 300 x 200 chart as GIF (at 100 % and at 50 %), PNG and JPEG files
 * into the folder given as the first argument, and prints each file's size.
 * Run after the build: java -cp target/classes examples/ExportChart.java OUTDIR
 */
public class ExportChart {
  public static void main(String[] args) throws Exception
  {
    File dir = new File(args[0]);
    dir.mkdirs();
    GenericGraph chart = new GenericGraph();
    // The size must be set before encoding; the tests expect a chart with no size to be refused.
    chart.setSize(300, 200);
    TalreTor encoder = new TalreTor(chart);

    File[] files = {new File(dir, "chart.gif"), new File(dir, "chart-50.gif"),
        new File(dir, "chart.png"), new File(dir, "chart.jpg")};
    encoder.gifEncode(files[0], 100);
    // A scale of 50 gives a 150 x 100 GIF.
    encoder.gifEncode(files[1], 50);
    encoder.pngEncode(files[2], 9);
    encoder.jpegEncode(files[3], 90);
    for (File file : files)
    {
      System.out.println(file.getName() + " " + file.length() + " bytes");
    }
  }
}
