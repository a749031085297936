/*
 * EMF enumeration of three quoting styles, each with an int value, a name and a literal, plus
 * lookups from a string or an int; Property2 and Parameter2 use it.
 */
package com.velmetia.uml.diagrams.classifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

public enum QuoteStyle
  implements Enumerator
{
  NO_QUOTES(0, "NO_QUOTES", "NO_QUOTES"),  SINGLE_QUOTES(1, "SINGLE_QUOTES", "SINGLE_QUOTES"),  DOUBLE_QUOTES(2, "DOUBLE_QUOTES", "DOUBLE_QUOTES");
  
  public static final int NO_QUOTES_VALUE = 0;
  public static final int SINGLE_QUOTES_VALUE = 1;
  public static final int DOUBLE_QUOTES_VALUE = 2;
  /**
   * Its order fixes the search order of the string lookups and the order of VALUES, which can't be
   * modified.
   */
  private static final QuoteStyle[] ENUMERATORS = {NO_QUOTES, SINGLE_QUOTES, DOUBLE_QUOTES };
  
  public static final List<QuoteStyle> VALUES = Collections.unmodifiableList(Arrays.asList(ENUMERATORS));
  private final int value;
  private final String name;
  private final String literal;
  
  /**
   * Matches the literal through toString: get("SINGLE_QUOTES") gives SINGLE_QUOTES, while an
   * unknown string or null gives null.
   */
  public static QuoteStyle get(String literal)
  {
    for (int i = 0; i < ENUMERATORS.length; i++) {
      QuoteStyle result = ENUMERATORS[i];
      if (result.toString().equals(literal)) {
        return result;
      }
    }
    return null;
  }
  
  /**
   * Compares names; since each name equals its literal here, it returns the same constant as
   * get(String).
   */
  public static QuoteStyle getByName(String name)
  {
    for (int i = 0; i < ENUMERATORS.length; i++) {
      QuoteStyle result = ENUMERATORS[i];
      if (result.getName().equals(name)) {
        return result;
      }
    }
    return null;
  }
  
  /**
   * Switches on the stored value: 2 gives DOUBLE_QUOTES, and anything outside 0 to 2 gives null.
   */
  public static QuoteStyle get(int value)
  {
    switch (value) {
    case 0: return NO_QUOTES;
    case 1: return SINGLE_QUOTES;
    case 2: return DOUBLE_QUOTES;
    }
    return null;
  }
  
  private QuoteStyle(int value, String name, String literal)
  {
    this.value = value;
    this.name = name;
    this.literal = literal;
  }
  
  public int getValue()
  {
    return this.value;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public String getLiteral()
  {
    return this.literal;
  }
  
  @Override
  public String toString()
  {
    return this.literal;
  }
}
