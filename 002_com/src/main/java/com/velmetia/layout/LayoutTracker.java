package com.velmetia.layout;

import com.velmetia.codegen.util.LineEndings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * The layout details restored for one generated file: a snapshot that a
 * {@link LayoutSnapshotProcessor} keeps under the file's layout key. It holds the code details of
 * each model element of the file, in insertion order, and the line separator of the file.
 */
public class LayoutTracker {
   private final Map<EObject, ElementLayout> elementLayouts = new LinkedHashMap<EObject, ElementLayout>();
   private LineEndings.LineSeparator formatter;

   public Map<EObject, ElementLayout> getElementLayouts() {
      return elementLayouts;
   }

   public LineEndings.LineSeparator getFormatter() {
      return formatter;
   }

   public void setFormatter(LineEndings.LineSeparator formatter) {
      this.formatter = formatter;
   }

   // Removes whitespace and comments; the comments are collected into commentsList if one is given.
   public static String stripWhitespaceAndComments(String testText, List<String> commentsList) {
      char[] chars = testText.toCharArray();
      StringBuilder buf = new StringBuilder();
      int i = 0;

      while(i < chars.length) {
         char c = chars[i];
         int pos = i + 1;
         // A slash as the final character is kept like any other character.
         if(c != '/' || pos >= chars.length) {
            if(!Character.isWhitespace(c)) {
               buf.append(c);
            }

            ++i;
            continue;
         }

         char next = chars[pos];
         int start = pos - 1;
         boolean foundClose = false;
         if(next != '/') {
            if(next != '*') {
               buf.append(c);
               i = pos;
               continue;
            }

            boolean star = false;
            while(chars.length > pos + 1) {
               ++pos;
               if(chars[pos] == '*') {
                  star = true;
                  continue;
               }

               if(star && chars[pos] == '/') {
                  ++pos;
                  foundClose = true;
                  if(commentsList != null) {
                     commentsList.add(testText.substring(start, pos));
                  }
                  break;
               }

               star = false;
            }
         } else {
            // A line comment includes its newline, or runs to the end if there is none.
            while(chars.length > pos && chars[pos++] != '\n') {
            }

            if(commentsList != null) {
               commentsList.add(testText.substring(start, pos));
            }

            foundClose = true;
         }

         if(!foundClose) {
            buf.append(testText.substring(i, chars.length).replaceAll("\\s", ""));
            break;
         }

         i = pos;
      }

      return buf.toString();
   }

   /**
    * The loop values (element, value or index) that lead to a text, outermost first. Keeps the
    * given list itself, so later changes to it show through the trace.
    */
   public static class Trace<T> {
      protected final List<T> items;

      public Trace(List<T> items) {
         this.items = items;
      }

      public Object getItem(int num) {
         return this.items.get(num);
      }

      public int size() {
         return this.items.size();
      }
   }
}
