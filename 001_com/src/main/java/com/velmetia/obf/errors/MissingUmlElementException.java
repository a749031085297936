package com.velmetia.obf.errors;

/**
 * Thrown when a visual has no UML element; the visual string is appended as given.
 */
public class MissingUmlElementException extends RuntimeException {
  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 6542650792055813682L;
  
  
  //================= C'TOR
  
  
  /**
   * Creates a new Exception instance.
   * @param visual The referencing visual.
   */
  public MissingUmlElementException(String visual) {
    super(new StringBuilder().append("No UML element found for visual ").append(visual).toString());
  }
}
