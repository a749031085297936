/*
 * Checked exception that SubmitReportJob throws when the server answers a report with a status
 * other than 200.
 */
package com.velmetia.bugreport;

public class SubmissionException extends Exception {
   private static final long serialVersionUID = 1L;

   public SubmissionException(String message) {
      super(message);
   }

   public SubmissionException(String message, Throwable cause) {
      super(message, cause);
   }
}
