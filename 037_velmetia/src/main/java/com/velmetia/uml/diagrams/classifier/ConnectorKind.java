/*
 * EMF enumeration with two constants, each carrying an int value, a name and a literal, plus three
 * lookups that map a string or an int back to a constant.
 */
package com.velmetia.uml.diagrams.classifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

public enum ConnectorKind
  implements Enumerator
{
  CONNECTION(0, "CONNECTION", "CONNECTION"),  INTERNAL(1, "INTERNAL", "INTERNAL");
  
  public static final int CONNECTION_VALUE = 0;
  public static final int INTERNAL_VALUE = 1;
  /**
   * Its order fixes the search order of the string lookups and the order of VALUES, which is an
   * unmodifiable view.
   */
  private static final ConnectorKind[] ENUMERATORS = {CONNECTION, INTERNAL };
  
  public static final List<ConnectorKind> VALUES = Collections.unmodifiableList(Arrays.asList(ENUMERATORS));
  private final int value;
  private final String name;
  private final String literal;
  
  /**
   * Compares against toString, which returns the literal; no match, null included, gives null
   * rather than an exception.
   */
  public static ConnectorKind get(String literal)
  {
    for (int i = 0; i < ENUMERATORS.length; i++) {
      ConnectorKind result = ENUMERATORS[i];
      if (result.toString().equals(literal)) {
        return result;
      }
    }
    return null;
  }
  
  /**
   * Matches on the name field; names and literals are the same strings here, so both lookups
   * agree.
   */
  public static ConnectorKind getByName(String name)
  {
    for (int i = 0; i < ENUMERATORS.length; i++) {
      ConnectorKind result = ENUMERATORS[i];
      if (result.getName().equals(name)) {
        return result;
      }
    }
    return null;
  }
  
  /**
   * For example get(1) gives INTERNAL; any value other than 0 or 1 gives null.
   */
  public static ConnectorKind get(int value)
  {
    switch (value) {
    case 0: return CONNECTION;
    case 1: return INTERNAL;
    }
    return null;
  }
  
  private ConnectorKind(int value, String name, String literal)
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
