package com.torrerio.svg;

import java.util.EventListener;

/**
 * Listens to the lines that an <code>SVGGraphics</code> writes.
 */
public interface SVGListener extends EventListener {

    /**
     * Called for each line before it is written; the listener may replace it.
     * @param event the event that carries the line
     */
    void lineProcessed(SVGEvent event);
}
