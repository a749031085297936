/*
 * Checked exception whose only constructor supplies a fixed message from RoundtripMessages.
 */
package com.velmetia.codegen.jobs;

public class RoundTripException extends Exception
{
  public RoundTripException()
  {
    super(RoundtripMessages.ReverseOutOfMemoryException_0);
  }
}
