/*
 * A GradientPanel with package fields and a helper, a, that returns a new blank BufferedImage of
 * the given width, height and image type.
 */
package com.torrerio.jetchart;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * A chart, painted on a gradient panel, that <code>TalreTor</code> encodes.
 * <br>
 */
public class GenericGraph extends GradientPanel {
  static int bE;

  String J;
  boolean I;
  Note E = new Note();
  boolean bn;
  boolean bo = true;
  int bp = BufferedImage.TYPE_INT_RGB;
  boolean f;

  Image a(int width, int height, int type)
  {
    return new BufferedImage(width,height,type);
  }
}
