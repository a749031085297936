package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

/**
 * A representation of the model object '<em><b>Terminal Alias</b></em>': the text a terminal of
 * the template matched.
 *
 * @model
 */
public interface TextBearing extends CodeHolder
{
  /**
   * Returns the value of the '<em><b>Text</b></em>' attribute.
   * @return the value of the '<em>Text</em>' attribute.
   * @model required="true"
   */
  String getText();

  /**
   * Sets the value of the '{@link #getText <em>Text</em>}' attribute.
   * @param value the new value of the '<em>Text</em>' attribute.
   */
  void setText(String value);

} // TextBearing
