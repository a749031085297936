/*
 * Keeps stored texts in a tree with one level per path item: each item maps to a child TreeNode or
 * to a TextEntry leaf. addPath walks a Path2 from a given index and creates nodes as needed.
 * findValue follows a trace the same way and passes over dynamic EObjects that have no entry.
 * collectWhitespace goes down every branch and makes any EObject key the owner below it.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.ast.Literal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

public class TreeNode implements TreeEntry {
   private final Map<Object, TreeEntry> values = new LinkedHashMap();

   @Override
   public void addPath(String text, LayoutStore.Path2<?> path, int index) {
      Object elem = path.getElement(index);
      TreeEntry value = (TreeEntry)this.values.get(elem);
      if(value == null) {
         // A new item gets a subtree while the path goes on, or a leaf at its last item.
         if(path.size() > index + 1) {
            TreeNode node = new TreeNode();
            node.addPath(text, path, index + 1);
            this.values.put(elem, node);
         } else {
            this.values.put(elem, new TextEntry(text));
         }
      } else if(path.size() > index + 1) {
         value.addPath(text, path, index + 1);
      }

   }

   @Override
   public TextEntry findValue(List<Object> trace, int index) {
      if(index >= trace.size()) {
         return null;
      } else {
         Object elem;
         // For example, a trace [dyn, x] where only x is a key matches x. When the scan runs out,
         // the last item is tried.
         for(elem = trace.get(index); !this.values.containsKey(elem) && elem instanceof DynamicEObjectImpl; elem = trace.get(index)) {
            ++index;
            if(index >= trace.size()) {
               break;
            }
         }

         TreeEntry value = (TreeEntry)this.values.get(elem);
         return value == null?null:value.findValue(trace, index + 1);
      }
   }

   @Override
   public void collectWhitespace(EObject element, Map<EObject, List<String>> result, Literal layout, Set<TextEntry> textNodes) {
      Iterator entryIterator = this.values.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry entry = (Map.Entry)entryIterator.next();
         Object key = entry.getKey();
         EObject owner = element;
         // A non-EObject key, such as a loop index, keeps the owner from the level above.
         if(key instanceof EObject) {
            owner = (EObject)key;
         }

         TreeEntry node = (TreeEntry)entry.getValue();
         node.collectWhitespace(owner, result, layout, textNodes);
      }

   }

   Map<Object, TreeEntry> getValues() {
      return this.values;
   }
}
