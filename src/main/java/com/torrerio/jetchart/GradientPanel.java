/*
 * Paints a vertical white-to-blue gradient, one row at a time, under whatever the panel paints
 * next.
 */
package com.torrerio.jetchart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;

/**
 * A panel whose background is a gradient from top to bottom.
 * <br>
 */
public class GradientPanel extends Panel {
  /** A flag that SVGGraphics reads; nothing sets it. */
  public static boolean e;

  /**
   * Paints the gradient over the whole panel, one band a row, then
   * paints the panel as a <code>Panel</code> does.
   * @param g the graphics to paint into
   */
  @Override
  public void paint(Graphics g)
  {
    Color top = Color.white;
    Color bottom = new Color(70, 110, 180);
    int width = getSize().width;
    int height = getSize().height;
    // span is the last row index, at least 1 so a one-row panel avoids division by zero; with
    // height 200, row 0 is white and row 199 is exactly (70, 110, 180).
    int span = Math.max(height-1,1);
    for(int y=0;y<height;y++)
    {
      // Multiplying before dividing keeps the steps: row 100 has red 255 - 18500 / 199 = 163.
      g.setColor(new Color(top.getRed()+(bottom.getRed()-top.getRed())*y/span,
          top.getGreen()+(bottom.getGreen()-top.getGreen())*y/span,
          top.getBlue()+(bottom.getBlue()-top.getBlue())*y/span));
      g.fillRect(0,y,width,1);
    }
    super.paint(g);
  }
}
