/*
 * Feedback-specific exception that passes only a message to RegistrationException.
 */
package com.velmetia.umllab.feedback;

public class FeedbackException extends RegistrationException
{
  private static final long serialVersionUID = 1L;

  public FeedbackException(String message)
  {
    super(message);
  }
}
