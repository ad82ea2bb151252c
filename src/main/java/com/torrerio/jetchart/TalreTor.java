package com.torrerio.jetchart;

import com.torrerio.svg.PNGEncoder;
import com.torrerio.svg.SVGEncoder;
import com.torrerio.svg.SVGEvent;
import com.torrerio.svg.SVGGraphics;
import com.torrerio.svg.SVGListener;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Observer;
import java.util.Vector;

/**
 * A utility class used to encode a chart as a GIF, PNG, JPEG or SVG image
 * to a file or a stream.
 * <br>
 */
public class TalreTor implements SVGListener {
  GenericGraph graph;
  Image image;
  Graphics graphics;
  int lastWidth;
  int lastHeight;
  private Vector observers;
  
  /**
   * Initializes a new instance of the <code>TalreTor</code> class
   * with the <code>GenericGraph</code> object to encode.
   * @param graph the chart to encode
   */
  public TalreTor(GenericGraph graph)
  {
    this.graph = graph;
  }
  
  /**
   * Add an image encoding observer
   * @param o Observer 
   */
  public void addImageEncodingObserver(Observer o)
  {
    if(observers==null){     
      observers = new Vector();
    }  
    observers.addElement(o);
  }
  
  /**
   * Remove an image encoding observer
   * @param o Observer
   */
  public void removeImageEncodingObserver(Observer o)
  {
    if((observers!=null)&&(observers.contains(o)))
    {
      observers.removeElement(o);
    }
  }
  
  /**
   * Encodes the gif format image to the passed file.
   * @param file the file
   * @param quality scale in percent; any value other than 100 scales the image
   * @throws IOException when an IO error happens
   */
  public void gifEncode(File file, int quality) throws IOException
  {
    Image image = renderImage();
    if(image==null)
    {
      throw new GraphException(xorText(""));
    }
    if(quality!=100)
    {    
      image = image.getScaledInstance(image.getWidth(null)*quality/100,image.getHeight(null)*quality/100,Image.SCALE_DEFAULT);  
    }
    writeGif(image,new FileOutputStream(file));
    graphics.dispose();
    System.gc();
  }
  
  /**
   * Encodes the gif format image to the passed stream.
   * @param outputStream the output stream
   * @throws IOException when an IO error happens 
   */
  public void gifEncode(OutputStream outputStream) throws IOException
  {
    Image image = renderImage();
    if(image==null)
    {
      throw new GraphException(xorText(""));
    }
    writeGif(image,outputStream);
    graphics.dispose();
    System.gc();
  }
 
  /**
   * Encodes the png format image to the passed file.
   * @param file the file
   * @param quality quality setting (1-9), other values are treated as 1
   * @throws IOException when an IO error happens
   */
  public void pngEncode(File file,int quality) throws IOException
  {
    if(quality<1 || quality> 9)
       quality=1;
    Image image = renderImage();
    if(image==null)
    {
      throw new GraphException(xorText(""));
    }
    writePng(image,new FileOutputStream(file), quality);
    graphics.dispose();
    System.gc();
  }
  
  /**
   * Encodes the png format image to the passed stream.
   * @param outputStream the output stream
   * @param quality quality setting (1-9), other values are treated as 1
   * @throws IOException when an IO error happens 
   */
  public void pngEncode(OutputStream outputStream,int quality) throws IOException
  {
    if(quality<1 || quality> 9)
      quality=1;
    Image image = renderImage();
    if(image==null)
    {
      throw new GraphException(xorText(""));
    }
    writePng(image,outputStream, quality);
    graphics.dispose();
    System.gc();
  }

   /**
   * Encodes the jpeg format image to the passed file.
   * @param file the file
   * @param quality quality setting (0-100)
   * @throws IOException when an IO error happens
   */
  public void jpegEncode(File file,int quality) throws IOException
  {
    if(quality<0 || quality> 100)
      quality=0;
    Image image = renderImage();
    if(image==null)
    {
      throw new GraphException(xorText(""));
    }
    writeJpeg(image,new FileOutputStream(file), quality);
    graphics.dispose();
    System.gc();
  }
  
  /**
   * Encodes the jpeg format image to the passed stream.
   * @param outputStream the output stream
   * @param quality quality setting (0-100)
   * @throws IOException when an IO error happens 
   */
  public void jpegEncode(OutputStream outputStream,int quality) throws IOException
  {
    if(quality<0 || quality> 100)
      quality=0;
    Image image = renderImage();
    if(image==null)
    {
      throw new GraphException(xorText(""));
    }
    writeJpeg(image,outputStream, quality);
    graphics.dispose();
    System.gc();
  }

  /**
   * Encodes the svg format image to the passed file.
   * @param file the file
   * @param includeImage if include image in the SVG file
   * @param quality quality setting passed to the SVG encoder
   * @throws IOException when an IO error happens
   */
  public void svgEncode(File file,boolean includeImage,int quality) throws IOException
  {
    Image image = null;
    if(includeImage)
    {
      image = renderImage();
      if(image==null)
      {
        throw new GraphException(xorText(""));
      }
      writeSvg(image,new FileOutputStream(file),quality);
      graphics.dispose();
      System.gc();
    }
    else{
      writeSvg(null,new FileOutputStream(file),quality);
    }
  }
  
  /**
   * Encodes the svg format image to the passed stream.
   * @param outputStream the output stream
   * @param includeImage if include image in the SVG file
   * @param quality quality setting passed to the SVG encoder
   * @throws IOException when an IO error happens 
   */
  public void svgEncode(OutputStream outputStream,boolean includeImage,int quality) throws IOException
  {
    if(includeImage)
    {
      Image image = renderImage();
      if(image==null)
      {
        throw new GraphException(xorText(""));
      }
      writeSvg(image,outputStream,quality);
      graphics.dispose();
      System.gc();
    }
    else{
      writeSvg(null,outputStream,quality);
    }
  }

  @Override // SVGListener
  public void lineProcessed(SVGEvent event)
  {
    if(graph.J!=null){
      event.setSVGLine(graph.J);
    }
    graph.J = null;
  }

  void writeSvg(Image image,OutputStream stream,int quality) throws IOException{
    graph.I = true;
    SVGEncoder encoder = new SVGEncoder(graph);
    encoder.setQuality(quality);
    encoder.setToolTipEnabled(graph.E.B);
    encoder.setToolTipProperties(graph.E.c,graph.E.b,
        graph.E.g,graph.E.f);
    SVGGraphics g = encoder.getSVGGraphics();
    g.addSVGListener(this);
    if(image!=null){
      g.drawImage(image,0,0,null);
      String svg = g.getSVG();
      BufferedWriter bw = null;
      try{
        bw = new BufferedWriter(new OutputStreamWriter(stream));
        bw.write(svg);
        bw.flush();
      } catch (IOException ex) {
        throw ex;
      } finally{
        try {
          if(stream!=null){
            stream.flush();
            stream.close();
          }
       	  if(bw!=null){
       	    bw.close();
       	  }
        } catch (IOException ex) {
            ex.printStackTrace();
        } 
      }
    }
    else{
      boolean b = graph.bn;
      graph.bn = true;
      graph.f = true;
      encoder.encode(stream);
      graph.bn = b;
    }
    graph.I = false;
    q.a(null);
  }

  Image renderImage() {
	  
	Frame f = null;
	try 
	{
    Dimension originalSize = null;
	  if(graph.bn&&!graph.bo)
	  {      
		  f = new Frame();
		  f.setSize(graph.getSize());
		  f.add(xorText(""), graph);
		  f.addNotify();
		  f.validate();
	    originalSize = f.getSize();
	    int widthDiff = f.getSize().width - graph.getSize().width;
	    int heightDiff = f.getSize().height - graph.getSize().height;
	    f.setSize(new Dimension(f.getSize().width+widthDiff,f.getSize().height+heightDiff));
	    f.validate();
	  }
	  
	  if((lastWidth!=graph.getSize().width)||(lastHeight!=graph.getSize().height)){
	    if(!graph.bo){
		    image = graph.createImage(graph.getSize().width,graph.getSize().height);
		    if(GenericGraph.bE!=0){    	      
		      image = graph.a(graph.getSize().width,graph.getSize().height,
	 		    graph.bp);
		    }	    
	    }
	    else{	      
	      image = graph.a(graph.getSize().width,graph.getSize().height,
 		    graph.bp);
	    } 
	    lastWidth = graph.getSize().width;
	    lastHeight = graph.getSize().height;
	  }
    if(image!=null)
    {
      graphics = image.getGraphics();
      graph.paint(graphics);
    }
	  if(graph.bn && !graph.bo)
	  {
	    graph.setSize(originalSize);
	  }
	} 
	finally{
		if(f!=null)
		{
			f.remove(graph);
			f.dispose();
			System.gc();
		}
	}
	return image;
  }

  void writeGif(Image image,OutputStream stream) throws IOException
  {
    GifEncoder encoder = new GifEncoder(image,stream);
    encoder.deleteObservers();
    try 
	{
      if(observers!=null)
      {
        int i = 0;
        if(GenericGraph.bE!=0 && observers.size()>0)
        {
          encoder.addObserver((Observer)observers.elementAt(i));
          i++;
        }
        for(;i<observers.size();i++)
        {
          encoder.addObserver((Observer)observers.elementAt(i));
        }
      }
      encoder.encode();
    } 
	finally{
      try {
        if(stream != null){
          stream.flush();
		  stream.close();
        }
      } catch (IOException ex) {
          ex.printStackTrace();
      }
    }
  }
  
  private void writePng(Image image,OutputStream stream, int quality) throws IOException{
    PNGEncoder encoder = new PNGEncoder(image, quality, stream);
    
    try {
      encoder.encode();
    } finally{
      try {
        if(stream != null){
          stream.flush();
		      stream.close();
        }
      } catch (IOException ex) {
          ex.printStackTrace();
      }
    }
  }

  private void writeJpeg(Image image,OutputStream stream, int quality) throws IOException
  {
    JpegEncoder encoder = new JpegEncoder(image,quality,stream);    
    try {
        encoder.encode();
    } finally{
      try {
        if(stream != null){
          stream.flush();
		      stream.close();
        }
      } catch (IOException ex) {
          ex.printStackTrace();
      }
    }
  }
  
  @Override
  protected void finalize() throws Throwable
  {
    graph = null;
    image = null;
    graphics = null;
    observers = null;
    super.finalize();
  }
  
  /**
   * Decodes an obfuscated string by XOR-ing each character with a
   * repeating five-value key.
   */
  private static String xorText(String text)
  {
    char[] szText = text.toCharArray();
    int n = szText.length;
    int i = 0;
    
    do
    {
      char c = szText[i];
      int k;
      switch (i%5) {
        case 0:
        {
          k = 9;
          break;
        }
        case 1:
        {
          k = 77;
          break;
        }
        case 2:
        {
          k = 110;
          break;
        }
        case 3:
        {
          k = 87;
          break;
        }
        default:
        {
          k = 18;
          break;
        }
      }
      
      szText[i] = (char)(c ^ k);
      i = i + 1;
    } while(i<n);
    return new String(szText);
  }
}
