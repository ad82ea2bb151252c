/*
 * Unchecked, so methods that throw it need not declare it; it carries only a message.
 */
package com.torrerio.jetchart;

/**
 * Thrown when a chart could not be rendered to an image.
 */
public class GraphException extends RuntimeException {

  /**
   * Initializes a new instance with a message.
   * @param message the message
   */
  public GraphException(String message)
  {
    super(message);
  }
}
