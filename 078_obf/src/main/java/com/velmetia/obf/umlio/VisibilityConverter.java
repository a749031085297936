/*
 * Converts between the UML visibility symbols +, ~, # and - and the VisibilityKind literals, in
 * both directions.
 */
package com.velmetia.obf.umlio;

import org.eclipse.uml2.uml.VisibilityKind;

public class VisibilityConverter {

   public static VisibilityKind fromVisibilitySymbol(String visibility) {
      // A null or unrecognised symbol falls through every branch and yields PUBLIC, so "" and "+"
      // give the same result.
      VisibilityKind visibilityKind = VisibilityKind.PUBLIC_LITERAL;
      if ("+".equals(visibility)) {
         visibilityKind = VisibilityKind.PUBLIC_LITERAL;
      } else if ("~".equals(visibility)) {
         visibilityKind = VisibilityKind.PACKAGE_LITERAL;
      } else if ("#".equals(visibility)) {
         visibilityKind = VisibilityKind.PROTECTED_LITERAL;
      } else if ("-".equals(visibility)) {
         visibilityKind = VisibilityKind.PRIVATE_LITERAL;
      }
      return visibilityKind;
   }

   /**
    * Translates the visibility to its UML notation symbol.
    * 
    * @param visibilityKind
    *           the visibility kind
    * @return a <code>String</code>
    */
   public static String toVisibilitySymbol(VisibilityKind visibilityKind) {
      // A null kind throws NullPointerException at this switch.
      switch (visibilityKind) {
      case PUBLIC_LITERAL:
         return "+";
      case PRIVATE_LITERAL:
         return "-";
      case PROTECTED_LITERAL:
         return "#";
      case PACKAGE_LITERAL:
         return "~";
      default:
         // Any literal without a symbol gives null.
         return null;
      }
   }

}
