/*
 * Fields only, with defaults and no methods, so only code in its package can use them.
 */
package com.torrerio.jetchart;

import java.awt.Color;
import java.awt.Font;

/**
 * The tooltip settings of a chart.
 */
class Note {
  boolean B;
  Color c = Color.black;
  Color b = new Color(255, 255, 225);
  boolean g = true;
  Font f = new Font(Font.DIALOG, Font.PLAIN, 10);
}
