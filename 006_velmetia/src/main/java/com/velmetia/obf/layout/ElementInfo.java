package com.velmetia.obf.layout;

import com.velmetia.ast.TextNode;
import com.velmetia.layout.AliasTree;
import com.velmetia.layout.ElementLayout;
import com.velmetia.layout.LayoutEntry;
import com.velmetia.layout.LayoutNode;
import com.velmetia.layout.LayoutTracker;
import com.velmetia.layout.TextValue;
import com.velmetia.obf.matching.ModelMapper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * The code details of one model element in one layout store: per layout node of the template the
 * texts found there, keyed by the loop values that lead to them, and the plain values of the node.
 */
public class ElementInfo extends ElementLayout {

   /**
    * Records text for node under the loop values of path. Outside any loop the text is the node's
    * entry itself; the first text recorded under a path is kept.
    */
   @SuppressWarnings({"unchecked", "rawtypes"})
   public void addText(String text, LayoutNode<?> node, LayoutTracker.Trace<?> path) {
      Map entries = this.getEntries();
      LayoutEntry entry = (LayoutEntry)entries.get(node);
      if(path.size() == 0) {
         if(entry == null) {
            entries.put(node, new TextValue(text));
         }
      } else {
         if(entry == null) {
            entry = new AliasTree();
            entries.put(node, entry);
         }

         entry.addPath(text, path, 0);
      }
   }

   /**
    * The text recorded for node under the loop values that follow the element itself in
    * iterators, or null.
    */
   public TextValue findText(LayoutNode<?> node, List<Object> iterators) {
      LayoutEntry entry = this.getEntries().get(node);
      return entry == null?null:entry.find(iterators, 1);
   }

   /**
    * Collects for element what the recorded texts hold beyond the literal of their node (the first
    * literal that has text); the texts in used are left out.
    */
   public void collectWhitespace(EObject element, Map<EObject, List<String>> result, Set<TextValue> used) {
      Iterator<Map.Entry<LayoutNode<EObject>, LayoutEntry>> entryIterator = this.getEntries().entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<LayoutNode<EObject>, LayoutEntry> entry = entryIterator.next();
         Set<TextNode> literals = entry.getKey().getTextNodes();
         if(literals != null) {
            for(TextNode literal : literals) {
               if(literal.getLiteral() != null) {
                  entry.getValue().visit(element, result, literal, used);
                  break;
               }
            }
         }
      }
   }

   public Object getValue(com.velmetia.obf.layout.LayoutNode<?> property) {
      return this.getValues().get(property);
   }

   @SuppressWarnings("unchecked")
   public ModelMapper.TrackedList<Object> getValueList(com.velmetia.obf.layout.LayoutNode<?> property) {
      return (ModelMapper.TrackedList<Object>)this.getValues().get(property);
   }

   public void resetValues() {
      this.getValues().clear();
   }
}
