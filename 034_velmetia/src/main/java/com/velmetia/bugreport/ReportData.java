/*
 * Holds the message, contact email and attachment list that ReportWizard collects on finish and
 * SubmitReportJob posts; the setters store the given references as they are.
 */
package com.velmetia.bugreport;

import com.velmetia.feedback.Attachment;

import java.util.List;

public class ReportData {
   private String message;
   private String email;
   private List<Attachment> attachments;
   
   public List<Attachment> getAttachments() {
      return attachments;
   }

   public String getEmail() {
      return email;
   }

   public void setAttachments(List<Attachment> list) {
      attachments = list;
      
   }

   public void setEmail(String text) {
      email = text;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String text) {
      message = text;
   }

}
