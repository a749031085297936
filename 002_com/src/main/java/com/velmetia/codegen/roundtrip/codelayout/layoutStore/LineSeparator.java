package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * 
 *          A representation of the model object '<em><b>Line Separator</b></em>'.
 *        
 */
public enum LineSeparator implements Enumerator
{
  /**
   * The '<em><b>UNKNOWN</b></em>' literal object.
   */
  UNKNOWN(0, "UNKNOWN", "UNKNOWN"),

  /**
   * The '<em><b>CRLF</b></em>' literal object.
   */
  CRLF(1, "CRLF", "CRLF"),

  /**
   * The '<em><b>LF</b></em>' literal object.
   */
  LF(2, "LF", "LF"),

  /**
   * The '<em><b>CR</b></em>' literal object.
   */
  CR(3, "CR", "CR"),

  /**
   * Each literal's position in VALUES_ARRAY equals its integer value (0 to 3). A new literal needs
   * a _VALUE constant, an array entry and a case in get(int) and in both conversion switches.
   */
  ;

  /**
   * The '<em><b>UNKNOWN</b></em>' literal value.
   */
  public static final int UNKNOWN_VALUE = 0;

  /**
   * The '<em><b>CRLF</b></em>' literal value.
   */
  public static final int CRLF_VALUE = 1;

  /**
   * The '<em><b>LF</b></em>' literal value.
   */
  public static final int LF_VALUE = 2;

  /**
   * The '<em><b>CR</b></em>' literal value.
   */
  public static final int CR_VALUE = 3;

  /**
   * An array of all the '<em><b>Line Separator</b></em>' enumerators.
   */
  private static final LineSeparator[] VALUES_ARRAY = new LineSeparator[]
  {
  		LineSeparator.UNKNOWN,
  		LineSeparator.CRLF,
  		LineSeparator.LF,
  		LineSeparator.CR,
  };

  /**
   * A public read-only list of all the '<em><b>Line Separator</b></em>' enumerators.
   */
  public static final List<LineSeparator> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

  /**
   * Converts this literal to the utility line ending.
   * @return the matching utility line ending, or null for UNKNOWN.
   */
  public com.velmetia.codegen.util.LineEndings.LineSeparator toUtilLineEnding()
  {
  	// The default branch is reached only by a literal that has no case here. It throws rather than
  	// returning null, because null already means UNKNOWN.
  	switch(value)
    {
      // UNKNOWN maps to null, and fromUtilLineEnding maps null back to UNKNOWN, so both directions
      // round-trip.
      case UNKNOWN_VALUE: return null;
  		case CRLF_VALUE: return com.velmetia.codegen.util.LineEndings.LineSeparator.CRLF;
  		case CR_VALUE: return com.velmetia.codegen.util.LineEndings.LineSeparator.CR;
  		case LF_VALUE: return com.velmetia.codegen.util.LineEndings.LineSeparator.LF;
  		default: throw new IllegalStateException();
  	}	
  }

  /**
   * Converts a utility line ending to the matching literal.
   * @param aLineEnding the utility line ending, may be null.
   * @return the matching literal, UNKNOWN for null.
   */
  public static LineSeparator fromUtilLineEnding(com.velmetia.codegen.util.LineEndings.LineSeparator aLineEnding)
{
	// This null check must come before the switch, because switching on a null enum throws
	// NullPointerException.
	if(aLineEnding == null)
		return UNKNOWN;
	switch(aLineEnding)
	{
		case CRLF:
			return CRLF;
		case LF:
			return LF;
		case CR:
			return CR;
		// This is reached when the utility enum has a member with no counterpart here.
		default:
			throw new IllegalStateException();
	}
}

  /**
   * Returns the '<em><b>Line Separator</b></em>' literal with the specified literal value.
   * @param literal the literal.
   * @return the matching enumerator or null.
   */
  public static LineSeparator get(String literal)
  {
    for (int i = 0; i < VALUES_ARRAY.length; ++i)
    {
      LineSeparator result = VALUES_ARRAY[i];
      // The match is exact and case-sensitive on the literal. For example, "crlf" or a null
      // argument yields null.
      if (result.toString().equals(literal))
      {
        return result;
      }
    }
    return null;
  }

  /**
   * Returns the '<em><b>Line Separator</b></em>' literal with the specified name.
   * @param name the name.
   * @return the matching enumerator or null.
   */
  public static LineSeparator getByName(String name)
  {
    for (int i = 0; i < VALUES_ARRAY.length; ++i)
    {
      LineSeparator result = VALUES_ARRAY[i];
      if (result.getName().equals(name))
      {
        return result;
      }
    }
    return null;
  }

  /**
   * Returns the '<em><b>Line Separator</b></em>' literal with the specified integer value.
   * @param value the integer value.
   * @return the matching enumerator or null.
   */
  public static LineSeparator get(int value)
  {
    // Unknown values such as 4 or -1 yield null here instead of throwing.
    switch (value)
    {
      case UNKNOWN_VALUE: return UNKNOWN;
      case CRLF_VALUE: return CRLF;
      case LF_VALUE: return LF;
      case CR_VALUE: return CR;
    }
    return null;
  }

  /**
   * The integer value of this literal.
   */
  private final int value;

  /**
   * The name of this literal.
   */
  private final String name;

  /**
   * The literal string of this literal.
   */
  private final String literal;

  /**
   * Creates a literal enumerator with the given value, name and literal.
   */
  private LineSeparator(int value, String name, String literal)
  {
    this.value = value;
    this.name = name;
    this.literal = literal;
  }

  /**
   * {@inheritDoc}
   */
  public int getValue()
  {
    return value;
  }

  /**
   * {@inheritDoc}
   */
  public String getName()
  {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  public String getLiteral()
  {
    return literal;
  }

  /**
   * Returns the literal value of the enumerator, which is its string representation.
   */
  @Override
  public String toString()
  {
    return literal;
  }
} //LineSeparator
