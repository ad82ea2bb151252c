/*
 * Renders an AWT component to SVG text. The constructor ties one SVGGraphics to the component, the
 * setters pass settings on to it, and encode seeds it with the component's colours and font, calls
 * paint with it and writes the text it returns. The same graphics serves every encode call.
 */
package com.torrerio.svg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Encodes a component as SVG through an <code>SVGGraphics</code>.
 */
public class SVGEncoder {

    private Component component;
    private SVGGraphics graphics;

    /**
     * Initializes a new instance of this class.
     * @param component the component to encode
     */
    public SVGEncoder(Component component) {
        this.component = component;
        graphics = new SVGGraphics(component);
    }

    /**
     * Sets the quality, handed on as the text mode.
     * @param quality the quality
     */
    public void setQuality(int quality) {
        graphics.setTextMode(quality);
    }

    /**
     * Enables the tooltips.
     * @param enabled true to enable them
     */
    public void setToolTipEnabled(boolean enabled) {
        graphics.setStyleEnabled(enabled);
    }

    /**
     * Sets the tooltip properties.
     * @param color1 the first colour
     * @param color2 the second colour
     * @param flag the tooltip flag
     * @param font the tooltip font
     */
    public void setToolTipProperties(Color color1, Color color2, boolean flag, Font font) {
        graphics.setStyle(color1, color2, flag, font);
    }

    /**
     * Gets the graphics that records the drawing calls.
     * @return the SVG graphics
     */
    public SVGGraphics getSVGGraphics() {
        // Handing out this instance lets callers set options, such as counting in the test, on the
        // graphics that encode paints into.
        return graphics;
    }

    /**
     * Paints the component into the graphics and writes the SVG to the stream,
     * which is closed then.
     * @param stream the output stream
     * @throws IOException when an IO error happens
     */
    public void encode(OutputStream stream) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream))) {
            // Colours and font are set before paint, so drawing starts from the component's own
            // state.
            graphics.applyColor(component.getForeground());
            graphics.applyBackground(component.getBackground());
            // getFont can return null when neither the component nor a parent has a font.
            if (component.getFont() != null) {
                graphics.setFont(component.getFont());
            }
            // paint is called directly, so the component need not be on screen.
            component.paint(graphics);
            writer.write(graphics.getSVG());
        }
    }
}
