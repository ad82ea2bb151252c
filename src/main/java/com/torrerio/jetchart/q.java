/*
 * a accepts any object, null included, and does nothing with it.
 */
package com.torrerio.jetchart;

/**
 * Clears what an SVG export left behind. Nothing in the chart keeps such
 * state, so there is nothing to clear.
 */
class q {
  static void a(Object o)
  {
  }
}
