/*
 * Records AWT drawing calls as SVG text and replays the same calls on an off-screen raster, which
 * is what copyArea reads pixels back from. The first call that needs state runs ensureInitialized,
 * which sizes a BufferedImage from the component, empties the text buffer and writes the header.
 * Most drawing methods then follow the same order: ensureInitialized, countLines, the raster call,
 * and an SVG line with the translation offsets added. Every line passes through write, where
 * registered SVGListeners may rewrite it before it is appended. Each clip that is set or narrowed
 * is kept as an Area and emits a filter, whose reference is attached to some later elements;
 * getSVG closes the document and returns the buffer.
 */
package com.torrerio.svg;

import com.torrerio.jetchart.GradientPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.AttributedCharacterIterator;
import java.util.Vector;

/**
 * A Graphics implementation that serializes drawing calls as SVG code.
 */
public class SVGGraphics extends Graphics implements Cloneable {

    /**
     * Emptied each time ensureInitialized writes a header and appended to only by write. getSVG
     * returns its whole contents, and copies made by create share this same buffer.
     */
    private StringBuffer svgBuffer;     //Current SVG image.
    /**
     * getColor parses this string back with Color.decode, so whatever setColor and applyColor
     * store must stay in a form Color.decode accepts. ensureInitialized also decodes it to colour
     * the raster.
     */
    private String foregroundHex;   //Hex encoded foreground color.
    /**
     * Both stay null until setColor or applyColor runs. They come from Color.brighter and
     * Color.darker of the foreground, and are read by draw3DRect and, for darkHex, by fill3DRect.
     */
    private String lightHex;    //Brightest version of the foreground color.
    private String darkHex;     //Darkest version of the foreground color.
    private String backgroundHex;   //Hex encoded background color.
    /**
     * Appended to rectangles, round rectangles, lines, text, images and clearRect output, so those
     * elements pick up the latest clip. appendFilter replaces it and setClip(null) resets it.
     */
    private String filterRef = "";   //Filter reference string, empty if a clip was not applied.
    /**
     * Incremented before each filter is written, so the first filter gets number 1. Nothing resets
     * it, so numbers keep rising across documents written by this object.
     */
    private int filterCount;    //Filter counter.
    /**
     * Held in translated coordinates, with offsetX and offsetY already added, which is why hitClip
     * adds the offsets before testing against it.
     */
    private Area clipArea;      //Clip area, null if a clip was not applied.
    /**
     * Set to 0, 0, canvasWidth, canvasHeight by ensureInitialized when counting is off. clipRect
     * intersects with it when no clip has been applied yet.
     */
    private Rectangle clipBounds;   //Canvas bounds, used when no clip was applied.
    private int canvasWidth;    //Drawing canvas width.
    private int canvasHeight;   //Drawing canvas height.
    private Font font;          //Font to be used to draw characters.
    private String openingInstruction; //Opening instruction written first.
    /**
     * identifier, dtd and the two namespaces, like openingInstruction, are read only when
     * ensureInitialized writes the header. Their setters therefore change output only from the
     * next header, after dispose, getSVG or a counting switch has cleared headerWritten.
     */
    private String identifier;
    private String dtd;
    private String svgNamespace;
    private String xlinkNamespace;

    /**
     * The two modes bound the range setTextMode accepts; ensureInitialized chooses a header
     * attribute from textMode.
     */
    private static final int MIN_TEXT_MODE = 0;
    private static final int MAX_TEXT_MODE = 1;
    private int textMode = MIN_TEXT_MODE;

    /**
     * Its size at initialization fixes the canvas and raster dimensions, and cropAndFlip uses it
     * as the MediaTracker owner.
     */
    private Component component;    //Drawing canvas component.
    /**
     * Accumulated by translate and added by hand to every SVG coordinate, because the SVG lines
     * are built from raw arguments while graphics2D applies its own translation to the same
     * arguments.
     */
    private int offsetX;            //x coordinates offset.
    private int offsetY;            //y coordinates offset.
    /**
     * Null while counting, since ensureInitialized then builds only a 1x1 surface. setCountEnabled
     * uses that null to decide whether a real header is still owed, and copyArea reads pixels from
     * it.
     */
    private BufferedImage bufferedImage;    //Drawing surface.
    /**
     * Cleared by dispose, getSVG and setCountEnabled. While it is false, the next
     * ensureInitialized call resizes the canvas, replaces graphics2D and empties svgBuffer.
     */
    private boolean headerWritten;  //True when SVG header has been written already.

    /**
     * Receives the same calls as the SVG output, so raster state such as colour, font, clip and
     * translation matches it. create gives each copy its own instance.
     */
    private Graphics2D graphics2D;  //Graphics of the drawing surface.

    /**
     * Holds SVGListener objects in registration order. addSVGListener keeps out duplicates, judged
     * by equals.
     */
    private Vector listeners;   //Collection of all the registered listeners.
    /**
     * One instance is reused for every line, so a listener that keeps a reference will see its
     * line replaced on the next write.
     */
    private SVGEvent event;     //Our event object that will be passed to the
                                //registered listeners.

    //When enabled, drawing calls are only counted and nothing is written.
    private boolean countEnabled;

    //Number of SVG lines counted so far.
    int svgLineCount;

    //Lines being assembled for 3D rectangles.
    private String pendingLines = "";

    /**
     * The style fields are read only inside ensureInitialized, and only while styleEnabled is
     * true. They then add attributes to the header chunk, and buildDefs writes a definitions block
     * after it.
     */
    private boolean styleEnabled;
    private Color styleColor1 = Color.black;
    private Color styleColor2 = new Color(153, 255, 204);
    boolean styleFlag = true;
    Font styleFont = new Font(decode(""), Font.PLAIN, 10);


    /**
     * Initializes a new instance of this class.
     */
    SVGGraphics(Component component) {
        // Only strings and containers are set up here. The canvas, raster and header wait for
        // ensureInitialized, which reads the component's size at the time of the first call that
        // needs them.
        this.foregroundHex = decode("");
        this.backgroundHex = decode("");


        openingInstruction = decode("");
        identifier = decode("");
        dtd = decode("");
        svgNamespace = decode("");
        xlinkNamespace = decode("");

        this.component = component;
        this.listeners = new Vector ();
        svgBuffer = new StringBuffer();

        if (GradientPanel.e) {
            PNGEncoder.y++;
        }
    }

    /**
     * write calls listeners in this order. A null or an already registered listener leaves the
     * list unchanged.
     */
    public void addSVGListener(SVGListener listener) {
        if (listener != null) {
            //Only unique listeners are added.
            if (listeners.indexOf(listener) == -1) {
                listeners.addElement(listener);
            }
        }
    }

    /**
     * Because addSVGListener blocks duplicates, removeElement here removes the single matching
     * entry. Unknown or null listeners are ignored.
     */
    public void removeSVGListener(SVGListener listener) {
        if (listener != null) {
            if (listeners.indexOf(listener) != -1) {
                listeners.removeElement(listener);
            }
        }
    }

    public void removeAllSVGListeners() {
        listeners.removeAllElements();
    }

    /**
     * When counting is switched off and no raster exists, the header was prepared only in counting
     * mode, so headerWritten is cleared and the next drawing call writes a real header. If the
     * raster already exists, the earlier header stays and drawing continues into the same buffer.
     */
    public void setCountEnabled(boolean flag) {
        //A header that was only counted is written once counting stops.
        if (countEnabled && !flag && bufferedImage == null) {
            headerWritten = false;
        }
        countEnabled = flag;
    }

    /**
     * The total grows whether or not counting is enabled, and restarts at 3 each time a header is
     * prepared. Most calls add 1, drawString 2, draw3DRect 4 and fill3DRect 6. Example: starting
     * fresh in counting mode, five fillRect calls give 3 + 5 = 8.
     */
    public int getSVGLinesCount() {
        return svgLineCount;
    }

    public void setOpeningInstruction(String opening) {
        openingInstruction = opening;
    }

    public void setIdentifier(String id) {
        identifier = id;
    }

    public void setDTD(String dtd) {
        this.dtd = dtd;
    }

    public void setSVGNameSpace(String svgns) {
        svgNamespace = svgns;
    }

    public void setXLinkNameSpace(String xlinkns) {
        xlinkNamespace = xlinkns;
    }

    /**
     * ensureInitialized runs first because graphics2D is created there. A null colour is ignored,
     * which leaves the previous colours in place.
     */
    public void setColor(Color c) {
        //To force lazy initialization.
        ensureInitialized();

        if (c != null) {
            foregroundHex = toHex(c);
            lightHex = toHex(c.brighter());
            darkHex = toHex(c.darker());
            graphics2D.setColor(c);
        }
    }

    /**
     * The stored hex is used for clearRect output and for the background of headers written later.
     */
    public void setBackground(Color c) {
        //To force lazy initialization.
        ensureInitialized();

        if (c != null) {
            backgroundHex = toHex(c);
            graphics2D.setBackground(c);
        }
    }

    /**
     * The call initializes, then counts, and returns before touching the raster when counting is
     * on. The raster is cleared for any size, but a rectangle in backgroundHex is written only
     * when width and height are both positive, after the offsets are added.
     */
    public void clearRect(int x, int y, int width, int height) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.clearRect(x, y, width, height);

        if (width > 0 && height > 0) {
            x += offsetX;
            y += offsetY;
            write(decode("") + x +
                    decode("") + y +
                    decode("") + width +
                    decode("") + height + "" +
                    decode("") + backgroundHex + decode("") + filterRef + decode(""));
        }
    }

    /**
     * Narrows the current clip instead of replacing it. Example: canvas 400x300, no clip, offsets
     * 10,10; clipRect(0,0,50,50) gives the Area from (10,10) to (60,60), and a second
     * clipRect(40,40,100,100) leaves (50,50) to (60,60).
     */
    public void clipRect(int x, int y, int width, int height) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.clipRect(x, y, width, height);

        x += offsetX;
        y += offsetY;

        Rectangle r = new Rectangle(x, y, width, height);
        //Without an applied clip, the canvas bounds act as the clip.
        Area currentClip = (clipArea != null) ? clipArea : new Area(clipBounds);
        //A rectangle that misses the clip leaves an empty intersection.
        Area newClip = new Area(currentClip);
        // Intersecting a copy leaves the previous Area untouched, which matters because getClip
        // hands that object out.
        newClip.intersect(new Area(r));
        this.clipArea = newClip;
        // A new filter is written on every call, even when the clip did not change, and filterRef
        // then points to it.
        appendFilter(toPathData(newClip.getPathIterator(null)));
    }

    /**
     * Replaces any earlier clip instead of intersecting with it, so a larger rectangle widens the
     * clip again.
     */
    public void setClip(int x, int y, int width, int height) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.setClip(x, y, width, height);

        x += offsetX;
        y += offsetY;

        //A rectangle with no width or height gives an empty clip.
        clipArea = new Area(new Rectangle(x, y, width, height));
        appendFilter(toPathData(clipArea.getPathIterator(null)));
    }

    /**
     * The shape arrives in user coordinates and is shifted by the current offsets into the space
     * clipArea uses. A null shape writes no filter and resets filterRef, so later elements are
     * written without the clip, while earlier filter definitions stay in the buffer.
     */
    public void setClip(Shape clip) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.setClip(clip);

        if (clip != null) {
            clipArea = new Area(clip);

            AffineTransform transform = AffineTransform.getTranslateInstance(offsetX, offsetY);
            clipArea.transform(transform);

            appendFilter(toPathData(clipArea.getPathIterator(null)));
        }
        else {
            clipArea = null;
            filterRef = "";
        }
    }

    /**
     * Returns the live Area in translated coordinates, or null when no clip is set. Changing the
     * returned object changes the clip that clipRect and hitClip use.
     */
    public Shape getClip() {
        return clipArea;
    }

    /**
     * Null when no clip is set, even though graphics2D still limits drawing to the canvas.
     */
    public Rectangle getClipBounds() {
        if (clipArea != null) {
            return clipArea.getBounds();
        }

        return null;
    }

    /**
     * Gets the clip bounds into an existing rectangle.
     * @return the given rectangle
     * @see java.awt.Graphics#getClipBounds
     */
    public Rectangle getClipBounds(Rectangle r) {
        // When no clip is set, r comes back unchanged and keeps whatever it held before.
        if (clipArea != null) {
            Rectangle rect = clipArea.getBounds();

            r.x = rect.x;
            r.y = rect.y;
            r.width = rect.width;
            r.height = rect.height;
        }

        return r;
    }

    /**
     * Runs without ensureInitialized, so when no clip exists it relies on an earlier call having
     * set clipBounds. Example: offsets 10,10 and a clip from (10,10) to (60,60);
     * hitClip(45,45,20,20) tests (55,55,20,20) and returns true.
     */
    public boolean hitClip(int x, int y, int width, int height) {
        x += offsetX;
        y += offsetY;

        if (clipArea != null) {
            return clipArea.intersects(x, y, width, height);
        }
        else {
            return clipBounds.intersects(x, y, width, height);
        }
    }

    /**
     * Negative sizes return before initializing or counting. The edges follow AWT's pixel rule: x2
     * is x + width - 1, so x 10 and width 5 cover columns 10 to 14.
     */
    public void draw3DRect(int x, int y, int width, int height, boolean raised) {
        if (width < 0 || height < 0) {
            return;
        }

        //To force lazy initialization.
        ensureInitialized();

        if (countLines(4)) {
            return;
        }

        graphics2D.draw3DRect(x, y, width, height, raised);

        x += offsetX;
        y += offsetY;

        int x1 = x;
        int y1 = y;
        int x2 = x + width - 1;
        int y2 = y + height - 1;

        String topRightColor = null;
        String upperLeftColor = null;
        String bottomLeftColor = null;
        String bottomRightColor = null;

        // The first two lines, the top and left edges, take light when raised and dark when
        // sunken. The other two, the right and bottom edges, take the opposite.
        if (raised) {
            topRightColor = lightHex;
            upperLeftColor = lightHex;
            bottomLeftColor = darkHex;
            bottomRightColor = darkHex;
        }
        else {
            topRightColor = darkHex;
            upperLeftColor = darkHex;
            bottomLeftColor = lightHex;
            bottomRightColor = lightHex;
        }

        String newLine = System.getProperty(decode(""));
        // The edges are added to pendingLines rather than written one by one, so a rectangle that
        // fill3DRect left there goes out in the same chunk.
        pendingLines = pendingLines + decode("") + x1 + decode("") + y1 + decode("") + x2 + decode("") + y1 + decode("") + topRightColor + decode("") + newLine;
        pendingLines = pendingLines + decode("") + x1 + decode("") + y1 + decode("") + x1 + decode("") + y2 + decode("") + upperLeftColor + decode("") + newLine;
        pendingLines = pendingLines + decode("") + x2 + decode("") + y1 + decode("") + x2 + decode("") + y2 + decode("") + bottomLeftColor + decode("") + newLine;
        pendingLines = pendingLines + decode("") + x1 + decode("") + y2 + decode("") + x2 + decode("") + y2 + decode("") + bottomRightColor + decode("");

        // A single write means listeners receive the edges, plus any pending rectangle, as one
        // event. Clearing pendingLines keeps them out of the next call.
        write(pendingLines);
        pendingLines = "";
    }

    /**
     * Negative sizes return early. A rectangle sized width - 1 by height - 1 is stored in
     * pendingLines, then draw3DRect adds the edges and writes everything at once.
     */
    public void fill3DRect(int x, int y, int width, int height, boolean raised) {
        if (width < 0 || height < 0) {
            return;
        }

        //To force lazy initialization.
        ensureInitialized();

        if (countLines(6)) {
            return;
        }

        graphics2D.fill3DRect(x, y, width, height, raised);

        x += offsetX;
        y += offsetY;

        // Cleared first so a stale value cannot be prefixed to this rectangle.
        pendingLines = "";

        String newLine = System.getProperty(decode(""));
        if (raised) {
            pendingLines = decode("") + x + decode("") + y + decode("") + (width - 1) + decode("") + (height - 1) + decode("") + foregroundHex + decode("") + newLine;
            if (PNGEncoder.y == 0) {
                // The offsets are subtracted because draw3DRect adds them again. With offsetX 10
                // and x 5, x is 15 here, 5 is passed on, and draw3DRect restores 15.
                draw3DRect(x - offsetX, y - offsetY, width, height, raised);
                return;
            }
        }

        // On this path the stored rectangle uses darkHex. It reaches the buffer only through the
        // write inside draw3DRect.
        pendingLines = decode("") + x + decode("") + y + decode("") + (width - 1) + decode("") + (height - 1) + decode("") + darkHex + decode("") + newLine;
        draw3DRect(x - offsetX, y - offsetY, width, height, raised);
    }

    /**
     * Counted as one line and written by appendArc, which turns the AWT angles into SVG arc end
     * points.
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.drawArc(x, y, width, height, startAngle, arcAngle);

        appendArc(x, y, width, height, startAngle, arcAngle, false);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.fillArc(x, y, width, height, startAngle, arcAngle);

        appendArc(x, y, width, height, startAngle, arcAngle, true);
    }

    /**
     * appendRectangle skips negative sizes but still writes zero-sized ones; the raster call has
     * already run either way.
     */
    public void drawRect(int x, int y, int width, int height) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.drawRect(x, y, width, height);

        appendRectangle(x, y, width, height, false);
    }

    /**
     * Shares appendRectangle with drawRect; isFill selects the other form of the colour attribute.
     */
    public void fillRect(int x, int y, int width, int height) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.fillRect(x, y, width, height);

        appendRectangle(x, y, width, height, true);
    }

    /**
     * Both end points get the offsets before writing, and the line carries the current filterRef.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.drawLine(x1, y1, x2, y2);

        x1 += offsetX;
        y1 += offsetY;
        x2 += offsetX;
        y2 += offsetY;

        write(decode("") + foregroundHex +
                decode("") + x1 + decode("") + y1 + decode("") + x2 + decode("") + y2 +
                decode("") + filterRef + decode(""));
    }

    /**
     * appendEllipse derives the centre and radii with integer division.
     */
    public void drawOval(int x, int y, int width, int height) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.drawOval(x, y, width, height);

        appendEllipse(x, y, width, height, false);
    }

    public void fillOval(int x, int y, int width, int height) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.fillOval(x, y, width, height);

        appendEllipse(x, y, width, height, true);
    }

    /**
     * Polygons are written closed. Only npoints entries of the Polygon's arrays are used, because
     * those arrays can be longer.
     */
    public void drawPolygon(Polygon p) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.drawPolygon(p);

        appendPolygon(p.xpoints, p.ypoints, p.npoints, true, false);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int points) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.drawPolygon(xPoints, yPoints, points);

        appendPolygon(xPoints, yPoints, points, true, false);
    }

    public void fillPolygon(Polygon p) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.fillPolygon(p);

        appendPolygon(p.xpoints, p.ypoints, p.npoints, true, true);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int points) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.fillPolygon(xPoints, yPoints, points);

        appendPolygon(xPoints, yPoints, points, true, true);
    }

    /**
     * closed false makes appendPolygon pick its open form.
     */
    public void drawPolyline(int xPoints[], int yPoints[], int nPoints) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.drawPolyline(xPoints, yPoints, nPoints);

        appendPolygon(xPoints, yPoints, nPoints, false, false);
    }

    /**
     * appendRoundRect skips zero or negative sizes and clamps negative arc sizes.
     */
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.drawRoundRect(x, y, width, height, arcWidth, arcHeight);

        appendRoundRect(x, y, width, height, arcWidth, arcHeight, false);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.fillRoundRect(x, y, width, height, arcWidth, arcHeight);

        appendRoundRect(x, y, width, height, arcWidth, arcHeight, true);
    }

    /**
     * font starts null and only setFont assigns it, so setFont must run before any text is drawn.
     * The call counts two lines because two writes follow.
     */
    public void drawString(String str, int x, int y) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(2)) {
            return;
        }

        graphics2D.drawString(str, x, y);

        x += offsetX;
        y += offsetY;

        //Keep only the part of the family name before the separator.
        String fontFamily = font.getFamily();
        int index = fontFamily.indexOf("");
        if (index != -1) {
            fontFamily = fontFamily.substring(0, index);
        }

        // The point size is written as an integer, and bold and italic each choose between two
        // attribute values.
        String fontSize = Integer.toString(font.getSize());
        String bold = (font.isBold())?decode(""):decode("");
        String italic = (font.isItalic())?decode(""):decode("");

        write(decode("") +
                x + decode("") + y + decode("") + fontFamily + decode("") + fontSize + decode("") + bold + decode("") + italic + decode("") + foregroundHex+ decode("") + filterRef + "" + str);
        write(decode(""));
    }

    /**
     * The bytes become characters through the platform default charset before being drawn as text.
     */
    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        drawString(new String(data, offset, length), x, y);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y) {
        drawString(new String(data, offset, length), x, y);
    }

    /**
     * The raster draw happens before the size check. An image whose width or height is still
     * unknown (-1) therefore reaches the raster, but nothing is written and false is returned;
     * otherwise its natural size is used.
     */
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return false;
        }

        graphics2D.drawImage(img, x, y, observer);

        int width = img.getWidth(null);
        int height = img.getHeight(null);
        if (width == -1 || height == -1) {
            return false;
        }

        return appendImage(img, x + offsetX, y + offsetY, width, height);
    }

    /**
     * Here the size check comes first, so an unloaded image neither initializes nor counts.
     */
    public boolean drawImage(Image img, int dx, int dy, int dwidth, int dheight, ImageObserver observer) {
        int width = img.getWidth(null);
        int height = img.getHeight(null);
        if (width == -1 || height == -1) {
            return false;
        }

        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return false;
        }

        graphics2D.drawImage(img, dx, dy, dwidth, dheight, observer);

        dx += offsetX;
        dy += offsetY;

        // A -1 in one dimension keeps the aspect ratio. Example: a 200x100 image with dwidth -1
        // and dheight 50 gives dwidth (int)(200 * 0.5) = 100; when both are -1 the size falls back
        // to 200x100.
        if (dwidth == -1 && dheight != -1) {
            dwidth = (int)(width * (dheight/(float)height) );
        }

        if (dheight == -1 && dwidth != -1) {
            dheight = (int)(height * (dwidth/(float)width) );
        }

        if (dwidth == -1 && dheight == -1) {
            dwidth = width;
            dheight = height;
        }

        return appendImage(img, dx, dy, dwidth, dheight);
    }

    /**
     * The colour overload of appendImage writes a background rectangle and then the image at its
     * natural size.
     */
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        int width = img.getWidth(null);
        int height = img.getHeight(null);
        if (width == -1 || height == -1) {
            return false;
        }

        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return false;
        }

        graphics2D.drawImage(img, x, y, bgcolor, observer);

        return appendImage(img, x + offsetX, y + offsetY, width, height, bgcolor);

    }

    /**
     * Same aspect rule as the six-argument overload. Example: a 300x150 image with width 100 and
     * height -1 gives height (int)(150 * (100/300f)) = 50.
     */
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        int imageWidth = img.getWidth(null);
        int imageHeight = img.getHeight(null);
        if (imageWidth == -1 || imageHeight == -1) {
            return false;
        }

        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return false;
        }

        graphics2D.drawImage(img, x, y, width, height, bgcolor, observer);

        x += offsetX;
        y += offsetY;

        if (width == -1 && height != -1) {
            width = (int)(imageWidth * (height/(float)imageHeight) );
        }

        if (height == -1 && width != -1) {
            height = (int)(imageHeight * (width/(float)imageWidth) );
        }

        if (width == -1 && height == -1) {
            width = imageWidth;
            height = imageHeight;
        }

        return appendImage(img, x, y, width, height, bgcolor);
    }

    /**
     * The destination corners can come in either order. dx1 50 and dx2 10 place the image at x 10
     * with width 40, and cropAndFlip mirrors the source when its direction is opposite. After a
     * passed size check the result is true.
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        int imageWidth = img.getWidth(null);
        int imageHeight = img.getHeight(null);
        if (imageWidth == -1 || imageHeight == -1) {
            return false;
        }

        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return false;
        }

        graphics2D.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);

        dx1 += offsetX;
        dy1 += offsetY;
        dx2 += offsetX;
        dy2 += offsetY;

        Image region = cropAndFlip(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);

        appendImage(region, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
        return true;
    }

    /**
     * Unlike the overload above, there is no size check before initializing. The background
     * rectangle is written before the image.
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return false;
        }

        graphics2D.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);

        dx1 += offsetX;
        dy1 += offsetY;
        dx2 += offsetX;
        dy2 += offsetY;

        Image region = cropAndFlip(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2);

        appendImage(region, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1), bgcolor);
        return true;
    }

    /**
     * The raster copy runs first, so the crop reads the moved pixels at their destination. The
     * crop rectangle adds offsetX and offsetY by hand because bufferedImage is in device pixels,
     * while graphics2D applied the translation itself. Example: with offsets 0,
     * copyArea(10,10,20,20,5,0) writes the 20x20 block at (15,10).
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        //To force lazy initialization.
        ensureInitialized();

        if (countLines(1)) {
            return;
        }

        graphics2D.copyArea(x, y, width, height, dx, dy);

        CropImageFilter cropImageFilter = new CropImageFilter(x + dx + offsetX, y + dy + offsetY, width, height);

        ImageProducer imageProducer = bufferedImage.getSource();
        imageProducer = new FilteredImageSource(imageProducer, cropImageFilter);
        Image copied = Toolkit.getDefaultToolkit().createImage(imageProducer);

        x += dx;
        y += dy;

        appendImage(copied, x + offsetX, y + offsetY, width, height);
    }

    /**
     * Offsets accumulate, so translate(5,5) twice gives 10,10. graphics2D gets only the increment
     * because it keeps its own total.
     */
    public void translate(int x, int y) {
        //To force lazy initialization.
        ensureInitialized();

        offsetX += x;
        offsetY += y;

        graphics2D.translate(x, y);
    }

    /**
     * The stored hex holds only red, green and blue, so the returned colour is opaque.
     */
    public Color getColor() {
        return Color.decode(foregroundHex);
    }

    /**
     * Gets the current font.
     * @return the current graphics font.
     */
    public Font getFont() {
        return font;
    }

    /**
     * Gets the font metrics of the current Graphics.
     */
    public FontMetrics getFontMetrics() {
        // The metrics come from the default Toolkit for the stored font, not from graphics2D.
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    /**
     * Gets the font metrics of a Font.
     */
    public FontMetrics getFontMetrics(Font font) {
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    /**
     * Sets this graphics' font for the drawString method.
     * @param font the specified font to be used.
     */
    public void setFont(Font font) {
        //To force lazy initialization.
        ensureInitialized();

        // ensureInitialized has run first because graphics2D is created there; the stored font is
        // what drawString reads.
        graphics2D.setFont(font);

        this.font = font;
    }

    public String toString() {
        return decode("");
    }

    /**
     * Object.clone copies fields by reference, so the copy shares svgBuffer, the listener Vector
     * and the event object, and writes into the same document. Offsets and colour strings are
     * copied, and graphics2D is duplicated so raster changes such as translation stay separate.
     */
    public Graphics create() {
        Graphics graphics = null;

        try {
            graphics = (Graphics)clone();
            if (graphics2D != null) {
                ((SVGGraphics)graphics).graphics2D = (Graphics2D)graphics2D.create();
            }
        }
        catch (CloneNotSupportedException e) {
            // Not expected, since the class implements Cloneable; if it is reached, null is
            // returned.
            e.printStackTrace();
        }

        return graphics;
    }

    /**
     * Clearing headerWritten means the next drawing call starts a new document, emptying svgBuffer
     * and building a fresh raster.
     */
    public void dispose() {
        if (graphics2D != null) {
            graphics2D.dispose();
        }

        headerWritten = false;
    }

    /**
     * headerWritten is cleared first, so a drawing call after this begins a new document and
     * empties the buffer. In counting mode the call is counted and null is returned.
     */
    public String getSVG() {
        headerWritten = false;

        if (countLines(1)) {
            return null;
        }

        // The closing line goes after all drawn elements. graphics2D is disposed because the next
        // drawing call will replace it.
        write(decode(""));

        if (graphics2D != null) {
            graphics2D.dispose();
        }

        return svgBuffer.toString();
    }

    /**
     * Attributed text is neither drawn on the raster nor written to the SVG.
     */
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {

    }

    /**
     * Mode changes are ignored on both the raster and the SVG side.
     */
    public void setXORMode(Color color) {
    }

    public void setPaintMode() {
    }

    /**
     * Updates only the SVG colour strings, without initializing or touching graphics2D. A colour
     * set this way before the first drawing call still reaches the raster, because
     * ensureInitialized decodes foregroundHex into graphics2D.
     */
    void applyColor(Color color) {
        if (color != null) {
            foregroundHex = toHex(color);
            lightHex = toHex(color.brighter());
            darkHex = toHex(color.darker());
        }
    }

    /**
     * Same for the background: the hex is used by the next header and by clearRect, and
     * ensureInitialized applies it to the raster.
     */
    void applyBackground(Color color) {
        if (color != null) {
            backgroundHex = toHex(color);
        }
    }

    void setStyleEnabled(boolean flag) {
        this.styleEnabled = flag;
    }

    /**
     * The values affect only the next header written while styleEnabled is true; styleFlag selects
     * between two series values.
     */
    void setStyle(Color color1, Color color2, boolean flag, Font font) {
        this.styleColor1 = color1;
        this.styleColor2 = color2;
        this.styleFlag = flag;
        this.styleFont = font;
    }

/* --------------------------- Private Region ---------------------------*/

    private void ensureInitialized() {
        // Runs its body once per document. With counting off, it fixes the canvas to the
        // component's current size; a zero width or height makes the BufferedImage constructor
        // throw IllegalArgumentException. It then carries the stored colours over to the raster
        // and writes, in order: the opening instruction, a line built from identifier and dtd, a
        // chunk with the background, canvas size, namespaces and optional style attributes, and
        // the optional definitions block.
        if (!headerWritten) {
            //The header is written only when counting is disabled.
            if (!countEnabled) {
                canvasWidth = component.getSize().width;
                canvasHeight = component.getSize().height;

                // clipBounds is created once and resized in place to the canvas for later headers.
                if (clipBounds == null) {
                    clipBounds = new Rectangle(0, 0, canvasWidth, canvasHeight);

                    if (PNGEncoder.y != 0) {
                        clipBounds.setBounds(0, 0, canvasWidth, canvasHeight);
                    }

                } else {
                    clipBounds.setBounds(0, 0, canvasWidth, canvasHeight);
                }

                bufferedImage = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_RGB);
                graphics2D = bufferedImage.createGraphics();

                graphics2D.setColor(Color.decode(foregroundHex));
                graphics2D.setBackground(Color.decode(backgroundHex));

                // Emptying the buffer here discards text from any previous document, so content
                // from before a dispose or getSVG does not carry over.
                svgBuffer.setLength(0);

                String attr = (textMode == MIN_TEXT_MODE)? decode(""):"";

                write(openingInstruction);

                write(decode("") + identifier + " " + dtd + "");

                String chunk = decode("") + attr + decode("") +
                        backgroundHex + decode("") + canvasWidth + decode("") + canvasHeight +
                        decode("") + svgNamespace + decode("") + xlinkNamespace + "";

                // The style attributes join the same chunk as the canvas attributes, so they
                // arrive as one line.
                if (styleEnabled) {
                    String hexStart = toHex(styleColor1);
                    String hexEnd = toHex(styleColor2);

                    String series = (styleFlag)?decode(""):decode("");

                    String family = styleFont.getFamily();
                    int index = family.indexOf("");
                    if (index != -1) {
                        family = family.substring(0, index);
                    }

                    String size = Integer.toString(styleFont.getSize());
                    String bold = (styleFont.isBold())? decode(""):decode("");
                    String italic = (styleFont.isItalic())? decode(""):decode("");

                    chunk += decode("") + hexStart + decode("") + hexEnd +
                            decode("") + family + decode("") + size + decode("") + bold + decode("") + italic +
                            decode("") + series + decode("");
                }


                chunk += "";

                write(chunk);

                if (styleEnabled) {
                    chunk = buildDefs();
                    write(chunk);
                }
            } else {
                //Nothing is drawn, but colour, font and translation calls still need a surface.
                bufferedImage = null;
                // In counting mode a 1x1 raster keeps setColor, setFont and translate working. The
                // null bufferedImage tells setCountEnabled that no real header exists yet.
                graphics2D = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
            }

            // The header counts as three lines however many chunks were written, and the count
            // restarts here for each new document.
            svgLineCount = 3;
            headerWritten = true;
        }
    }

    /**
     * Builds a block from constant fragments only; it takes no input, so its output is the same
     * for every header.
     */
    private String buildDefs() {
        StringBuffer sb = new StringBuffer();

        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));
        sb.append(decode(""));

        return sb.toString();
    }

    /**
     * Walks the Area outline segment by segment. currentSegment fills up to six coordinates:
     * MOVETO and LINETO use two, QUADTO four and CUBICTO six, hence the array size. Values use
     * Java's double formatting, so 10 appears as 10.0; a rectangular clip gives a move, line
     * segments round the corners and a close.
     */
    private String toPathData(PathIterator it) {
        double [] coords = new double[6];

        String chunk = decode("");

        while (!it.isDone()) {
            switch (it.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    chunk += decode("") + coords[0] +
                            "" + coords[1] + " ";
                    break;

                case PathIterator.SEG_LINETO:
                    chunk += decode("") + coords[0] +
                            "" + coords[1] + " ";
                    break;

                case PathIterator.SEG_QUADTO:
                    chunk += decode("") + coords[0] +
                            "" + coords[1] + " " + coords[2] + "" + coords[3] + " ";
                    break;

                case PathIterator.SEG_CUBICTO:
                    chunk += decode("") + coords[0] +
                            "" + coords[1] + " " + coords[2] + "" + coords[3] + " " + coords[4] + "" + coords[5] + " ";
                    break;

                case PathIterator.SEG_CLOSE:
                    chunk += "";
                    break;
            }

            it.next();
        }

        return chunk + decode("");
    }

    /**
     * The counter rises before use, so the first filter is number 1. The definition is written
     * before filterRef is switched, and only elements written after this call refer to the new
     * filter.
     */
    private void appendFilter(String pathData) {
        filterCount++;

        write(decode("") + filterCount + decode("")
                + pathData + decode("") + decode(""));

        filterRef = decode("") + filterCount + decode("");
    }

    /**
     * Sets the text mode; values outside the valid range fall back to the first mode.
     */
    void setTextMode(int mode) {
        // Any value outside 0..1, such as 5 or -1, becomes MIN_TEXT_MODE. The mode matters only at
        // the next header.
        if (mode < MIN_TEXT_MODE || mode > MAX_TEXT_MODE) {
            mode = MIN_TEXT_MODE;
        }

        this.textMode = mode;
    }

    /**
     * AWT measures angles in degrees, counterclockwise from the positive x axis, while screen y
     * grows downward, hence the minus before each sine. Example: x 0, y 0, 100x100, start 0, arc
     * 90 gives centre (50,50), radius 50, start (100,50), end about (50,0), largeArc 0 and sweep
     * 0. An arc of 270 sets largeArc to 1.
     */
    private void appendArc(int x, int y, int width, int height, int startAngle, int arcAngle, boolean isFill) {
        x += offsetX;
        y += offsetY;

        //If larger than 180 degrees.
        int largeArc = 0;

        //Sweep flag.
        int sweep = 0;

        // endAngle - startAngle equals arcAngle, so the large-arc test looks at the size of the
        // sweep regardless of its direction.
        int endAngle = startAngle + arcAngle;
        if (Math.abs(endAngle - startAngle) > 180) {
            largeArc = 1;
        }
        //A negative angle runs clockwise, which is SVG's positive direction.
        if (arcAngle < 0) {
            sweep = 1;
        }

        double xRadius = width / 2.0;
        double yRadius = height / 2.0;
        double xCenter = x + xRadius;
        double yCenter = y + yRadius;
        double xStart = xCenter + xRadius * Math.cos(startAngle * Math.PI / 180.0);
        double yStart = yCenter - yRadius * Math.sin(startAngle * Math.PI / 180.0);
        double xEnd = xCenter + xRadius * Math.cos(endAngle * Math.PI / 180.0);
        double yEnd = yCenter - yRadius * Math.sin(endAngle * Math.PI / 180.0);
        String color = null;

        if (!isFill) {
            color = decode("") + foregroundHex + "";
        } else {
            color = decode("") + foregroundHex + "";
        }

        write(decode("") + xCenter + "" +
                yCenter + decode("") + xStart + "" + yStart +
                decode("") + xRadius + "" + yRadius +
                decode("") + largeArc + "" + sweep + " " + xEnd + "" + yEnd +
                decode("") + color + decode(""));
    }

    /**
     * Integer division truncates: width 101 at x 0 gives centre x 50 and radius 50.
     */
    private void appendEllipse(int x, int y, int width, int height, boolean isFill) {
        x += offsetX;
        y += offsetY;

        String color = null;
        if (!isFill) {
            color = decode("") + foregroundHex + "";
        } else {
            color = decode("") + foregroundHex + "";
        }

        int centerX = x + width / 2;
        int centerY = y + height / 2;
        int segmentWidth = width / 2;
        int segmentHeight = height / 2;

        write(decode("") + centerX + decode("") + centerY +
                decode("") + segmentWidth + decode("") + segmentHeight + decode("") + color + decode(""));
    }

    /**
     * Negative sizes write nothing, while zero sizes still produce a line; the offsets are added
     * only after that check.
     */
    private void appendRectangle(int x, int y, int width, int height, boolean isFill) {
        if (width < 0 || height < 0) {
            return;
        }

        x += offsetX;
        y += offsetY;

        String color = null;
        if (!isFill) {
            color = decode("") + foregroundHex + "";
        } else {
            color = decode("") + foregroundHex + "";
        }

        write(decode("") + x + decode("") + y +
                decode("") + width + decode("") + height + decode("") + color + decode("") + filterRef + decode(""));
    }

    /**
     * The arrays are cloned before the offsets are added, so the caller's arrays, including a
     * Polygon's own, stay unchanged; with offsets 10, (0,0) and (5,5) become (10,10) and (15,15).
     * nPoints is capped at the x array's length: nPoints 10 with four points writes four, and a
     * negative nPoints writes no points.
     */
    private void appendPolygon(int[] xPoints, int yPoints[], int nPoints, boolean closed, boolean isFill) {
        xPoints = xPoints.clone();
        yPoints = yPoints.clone();
        for (int count = 0; count < xPoints.length; count++) {
            xPoints[count] += offsetX;
        }

        for (int count = 0; count < yPoints.length; count++) {
            yPoints[count] += offsetY;
        }

        String color = null;
        if (!isFill) {
            color = decode("") + foregroundHex + "";
        } else {
            color = decode("") + foregroundHex + "";
        }

        if (nPoints > xPoints.length) {
            nPoints = xPoints.length;
        }

        String polylineInstruction = "";
        if (closed) {
            polylineInstruction = decode("");
        } else {
            polylineInstruction = decode("");
        }

        String dataToWrite = "" + polylineInstruction + decode("");
        for (int count = 0; count < nPoints; count++) {
            dataToWrite += xPoints[count] + "" +
                    yPoints[count] + " ";
        }

        dataToWrite += decode("") + color + decode("");

        write(dataToWrite);
    }

    /**
     * Zero or negative width or height writes nothing. Negative arc sizes count as 0, and the
     * radii are half the arc sizes with integer division, so arcWidth 15 gives xRadius 7.
     */
    private void appendRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight, boolean isFill) {
        if (width <= 0 || height <= 0) {
            return;
        }

        x += offsetX;
        y += offsetY;

        if (arcWidth < 0) {
            arcWidth = 0;
        }
        if (arcHeight < 0) {
            arcHeight = 0;
        }

        int xRadius = arcWidth / 2;
        int yRadius = arcHeight / 2;
        String color = null;
        if (!isFill) {
            color = decode("") + foregroundHex + "";
        } else {
            color = decode("") + foregroundHex + "";
        }

        write(decode("") + x + decode("") + y +
                decode("") + width + decode("") + height + decode("") +
                decode("") + xRadius + decode("") + yRadius + decode("") + color + " " + filterRef + decode(""));
    }

    /**
     * If the image carries the named property, its value is used as ready data and must be a
     * String; otherwise encodeImage produces the data. Image.UndefinedProperty is what getProperty
     * returns for a property the image does not define, hence both checks. This overload returns
     * true in every case.
     */
    private boolean appendImage(Image img, int x, int y, int width, int height) {
        String chunk = decode("") + x + decode("") + y +
                decode("") + width + decode("") + height + decode("");

        //The image data is taken from the image property if present, otherwise encoded as PNG.
        Object property = img.getProperty(decode(""), null);

        if (property != null && property != Image.UndefinedProperty) {
            String imageBase64 = (String)img.getProperty(decode(""), null);
            chunk += imageBase64;
        } else {
            chunk += decode("") + encodeImage(img);
        }

        chunk += decode("") + filterRef + decode("");

        write(chunk);

        return true;
    }

    /**
     * bgcolor must not be null, since toHex reads its components. The background rectangle is
     * written first, so the image that follows is drawn over it.
     */
    private boolean appendImage(Image img, int x, int y, int width, int height, Color bgcolor) {
        String bgcolorHex = toHex(bgcolor);

        write(decode("") + x + decode("") + y +
                decode("") + width +
                decode("") + height +
                decode("") + bgcolorHex + decode(""));

        return appendImage(img, x, y, width, height);
    }

    //Crops the source region and flips it where source and destination run in opposite directions.
    private Image cropAndFlip(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
        // The source rectangle is normalised to its top-left corner and a positive size. A mirror
        // is needed on an axis when source and destination run in opposite directions: dx1 100,
        // dx2 0 with sx1 0, sx2 100 sets changeX, while reversing both pairs leaves it false.
        boolean changeX = false;
        boolean changeY = false;

        int sourceX = Math.min(sx1, sx2);
        int sourceY = Math.min(sy1, sy2);
        int sourceWidth = Math.max(sx1, sx2) - sourceX;
        int sourceHeight = Math.max(sy1, sy2) - sourceY;

        if ( (dx1 > dx2 && sx1 < sx2) || (sx1 > sx2 && dx1 < dx2) ) {
            changeX = true;
        }

        if ( (dy1 > dy2 && sy1 < sy2) || (sy1 > sy2 && dy1 < dy2) ) {
            changeY = true;
        }

        ImageProducer imageProducer = img.getSource();
        CropImageFilter cropImageFilter = new CropImageFilter(sourceX, sourceY, sourceWidth, sourceHeight);
        imageProducer = new FilteredImageSource(imageProducer, cropImageFilter);
        Image cropped = Toolkit.getDefaultToolkit().createImage(imageProducer);
        ImageProducer flippedProducer = cropped.getSource();

        if (changeX) {
            a flipXFilter = new a(1);
            flippedProducer = new FilteredImageSource(flippedProducer, flipXFilter);
        }

        if (changeY) {
            a flipYFilter = new a(2);
            flippedProducer = new FilteredImageSource(flippedProducer, flipYFilter);
        }

        Image flipped = Toolkit.getDefaultToolkit().createImage(flippedProducer);

        // Toolkit images are produced asynchronously, so MediaTracker waits until the filtered
        // image is ready before its pixels are encoded. An interruption is printed and the image
        // is returned anyway.
        MediaTracker tracker = new MediaTracker(component);
        tracker.addImage(flipped, 0);
        try {
            tracker.waitForID(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flipped;
    }

    /**
     * The image is encoded into PNG bytes in memory. Those bytes are read back in 1024-byte chunks
     * through the stream built on them, and each chunk is turned into characters with the platform
     * default charset. On an IOException the trace is printed and null is returned, since
     * base64data is set only after reading completes.
     */
    private String encodeImage(Image img) {
        String base64data = null;

        ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;
        b base64inputStream = null;

        try {
            baos = new ByteArrayOutputStream();

            PNGEncoder encoder = new PNGEncoder(img, 5, baos);

            encoder.a(true);

            encoder.encode();

            baos.flush();

            bais = new ByteArrayInputStream(baos.toByteArray());
            base64inputStream = new b(bais, true);

            byte[] data = new byte[1024];
            int count = 0;
            StringBuffer sb = new StringBuffer();

            while ((count = base64inputStream.read(data, 0, data.length)) != -1) {
                sb.append(new String(data, 0, count));
            }

            base64inputStream.close();

            base64data = sb.toString();

        } catch (IOException iOE) {
            iOE.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }

                if (bais != null) {
                    bais.close();
                }

                if (base64inputStream != null) {
                    base64inputStream.close();
                }
            } catch (IOException iOE) {
                iOE.printStackTrace();
            }
        }

        return base64data;
    }

    /**
     * Each listener sees the event in turn and may replace its line, so later listeners see
     * earlier edits. Only the final line is appended, followed by a value read from the system
     * properties; writing also happens when no listener is registered.
     */
    private void write(String line) {
        //Created lazily and reused for every line.
        if (event == null) {
            event = new SVGEvent(this);
        }

        event.setSVGLine(line);

        for (int count = 0; count < listeners.size(); count++) {
            SVGListener l = (SVGListener)listeners.elementAt(count);
            l.lineProcessed(event);
        }

        svgBuffer = svgBuffer.append( event.getSVGLine() + System.getProperty(decode("")) );
    }

    /**
     * Adds to the total in every mode and returns whether counting is on. Callers return as soon
     * as it is true, so in counting mode both the raster draw and the SVG line are skipped.
     */
    private boolean countLines(int linesToWrite) {
        svgLineCount += linesToWrite;
        return countEnabled;
    }

    /**
     * Integer.toHexString gives one or two digits for a channel value from 0 to 255, and the
     * one-digit case is checked separately before appending. Example: red 255 gives ff, while
     * green 8 gives the single digit 8.
     */
    private String toHex(Color c) {
        String hexStr = "";

        String partStr = Integer.toHexString(c.getRed());
        if (partStr.length() == 1) {
            hexStr += "";
        }
        hexStr += partStr;

        partStr = Integer.toHexString(c.getGreen());
        if (partStr.length() == 1) {
            hexStr += "";
        }
        hexStr += partStr;

        partStr = Integer.toHexString(c.getBlue());
        if (partStr.length() == 1) {
            hexStr += "";
        }
        hexStr += partStr;

        hexStr = "" + hexStr;

        return hexStr;
    }

    /**
     * Each character is XORed with one of five fixed values, picked by its index modulo 5, so
     * index 7 uses the third value. XOR undoes itself, so passing the result through again returns
     * the input.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 34 : i % 5 == 1 ? 78 : i % 5 == 2 ? 113 : i % 5 == 3 ? 3 : 98));
        }

        return new String(chars);
    }
}
