/*
 * Accepts any one of its child conventions: createComponent gathers every child's component into a
 * CompositeMatcher, returning null if any child yields none. addChild normalises children as they
 * arrive. It folds absolute values into an existing absolute value child, and it absorbs or
 * removes empty content children.
 */
package com.velmetia.obf.convention;

import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.EmptyContentConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.SingleWordConvention;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.matcher.CompositeMatcher;
import com.velmetia.obf.ast.Template;

import java.util.List;

public class OrConvention extends CompositeConvention
{
   private static final long serialVersionUID = 1L;
   
   public static final String OR_SYMBOL = "<OR>";

   @Override
   public void addChild(Convention c)
   {
      // Only the first absolute or empty child met decides. An absolute child receives the new
      // words and c is dropped. An empty child is replaced by c, which gains an empty word and
      // moves to the end of the list. For example, adding absolute {x} to [empty] gives [absolute
      // {x, ""}].
      if (c instanceof AbsoluteValueConvention)
      {
         AbsoluteValueConvention absC = (AbsoluteValueConvention)c;
         
         Convention emptyC = null;
         
         for (Convention uniChild : this.getChildren())
         {
            if (uniChild instanceof AbsoluteValueConvention)
            {
               AbsoluteValueConvention absUniChild = (AbsoluteValueConvention)uniChild;
               
               List<char[]> words = absC.getWords();
               for (char[] word : words)
               {
                  absUniChild.addWord(String.valueOf(word));
               }
               
               return;
            }
            else if (uniChild instanceof EmptyContentConvention)
            {
               emptyC = uniChild;
               absC.addWord("");
               break;
            }
         }
         
         if (emptyC != null)
         {
            this.getChildren().remove(emptyC);
            this.getChildren().add(c);
            return;
         }
      }
      else if (c instanceof EmptyContentConvention)
      {
         // An empty child is absorbed as an empty word by the first absolute child, dropped if a
         // single word child comes first, and appended otherwise.
         for (Convention uniChild : this.getChildren())
         {
            if (uniChild instanceof AbsoluteValueConvention)
            {
               AbsoluteValueConvention absUniChild = (AbsoluteValueConvention)uniChild;
               absUniChild.addWord("");
               return;
            }
            else if (uniChild instanceof SingleWordConvention)
            {
               return;
            }
         }
         
         this.getChildren().add(c);
         return;
      }
      else if (c instanceof SingleWordConvention)
      {
         // Only the first empty content child is removed before the single word child is appended.
         Convention emptyC = null;
         for (Convention uniChild : this.getChildren())
         {
            if (uniChild instanceof EmptyContentConvention)
            {
               emptyC = uniChild;
               break;
            }
         }
         
         if (emptyC != null)
         {
            this.getChildren().remove(emptyC);
         }
      }

      // Reached by all other types, by an absolute child when no absolute or empty child exists,
      // and by single word children.
      this.getChildren().add(c);
   }

   @Override
   public Component createComponent(Template template)
   {
      CompositeMatcher cm = new CompositeMatcher();
      
      for (Convention convention : this.getChildren())
      {
         Component component = convention.createComponent(template);
         if (component != null)
         {
            cm.addComponent(component);
         }
         else
         {
            return null;
         }
      }
      
      return cm;
   }

   @Override
   public String getOperator()
   {
      return OR_SYMBOL;
   }
   
}
