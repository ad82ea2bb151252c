/*
 * A mutable event whose line listeners may read and overwrite; svgLine is null until setSVGLine is
 * called, since the constructor sets only the source.
 */
package com.torrerio.svg;

import java.util.EventObject;

/**
 * Carries an SVG line to the listeners, who may replace it.
 */
public class SVGEvent extends EventObject {

    private String svgLine;

    /**
     * Initializes a new instance of this class.
     * @param source the graphics that writes the line
     */
    public SVGEvent(SVGGraphics source) {
        super(source);
    }

    /**
     * Sets the line to be written.
     * @param line the SVG line
     */
    public void setSVGLine(String line) {
        svgLine = line;
    }

    /**
     * Gets the line to be written.
     * @return the SVG line
     */
    public String getSVGLine() {
        return svgLine;
    }
}
