/*
 * Reconciles a keyword container's Keyword children with the keyword strings of a UML element in
 * two passes. The first pass removes each Keyword whose text is not among the element's keywords
 * and records the texts that remain. The second pass creates and appends a Keyword for each
 * element keyword not yet recorded.
 */
package com.velmetia.obf.umlmappers;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.Keyword;
import com.velmetia.diagrams.KeywordContainer;
import com.velmetia.diagrams.mapper.Handler;
import com.velmetia.diagrams.mapper.VisualElementAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

/**
 * Maps the keywords of UML {@link Element}s to {@link KeywordContainer}s.
 */
public class KeywordMapper extends Handler
{

   /**
    * Maps the keywords of UML {@link Element}s to {@link KeywordContainer}s.
    * 
    * @param element the mapped object.
    */
   @Override
   public void apply( VisualElementAdapter element )
   {
      Element srcKeywords = (Element) element.getElement();
      
      EObject obj = element.getDiagramItem();
      if ( ! (obj instanceof KeywordContainer) )
      {
         // mapper called with invalid input
         return;
      }
      KeywordContainer keywordOwner = (KeywordContainer) obj;

      List parentKeywords = srcKeywords.getKeywords();
      List mappedKeywords = new ArrayList();
      // The list is copied, so removing keywords inside the loop does not change the list being
      // iterated.
      List oldKeywords = new ArrayList( keywordOwner.getKeywords() );
      for ( Iterator i = oldKeywords.iterator(); i.hasNext(); )
      {
         Keyword oldKeyword = (Keyword) i.next();
         String text = oldKeyword.getKeyword();
         if ( ! parentKeywords.contains( text ) )
         {
            oldKeyword.removeYou();
         }
         else
         {
            mappedKeywords.add( text );
         }
      }

      for ( Iterator i = parentKeywords.iterator(); i.hasNext(); )
      {
         String keywordText = (String) i.next();
         // Example: existing keywords a and b with element keywords b and c. Pass one removes a
         // and records b, so pass two creates only c.
         if ( ! mappedKeywords.contains( keywordText ) )
         {
            Keyword keyword = DiagramsFactory.eINSTANCE.createKeyword();
            keyword.setKeyword( keywordText );
            keywordOwner.getKeywords().add( keyword );
         }
      }
      
   }

}
