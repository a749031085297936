package com.velmetia.layout;

import com.velmetia.ast.TextNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * A level of the alias tree. Each key (an object or a list entry of the path) maps either to a
 * nested alias tree or to a text leaf. While searching, dynamic EMF objects that have no entry on
 * this level are skipped.
 */
public class AliasTree implements LayoutEntry {
   private final Map<Object, LayoutEntry> children = new LinkedHashMap<Object, LayoutEntry>();

   /**
    * Adds the path items from startAt on. A missing key gets a subtree while items remain, or a
    * text leaf for the last item. If the last key already exists, its entry is kept and textRef is
    * dropped.
    */
   @Override
   public void addPath(String textRef, LayoutTracker.Trace<?> path, int startAt) {
      Object key = path.getItem(startAt);
      LayoutEntry branch = children.get(key);
      if (branch == null) {
         if (path.size() > startAt + 1) {
            branch = new AliasTree();
            branch.addPath(textRef, path, startAt + 1);
            children.put(key, branch);
         } else {
            children.put(key, new TextValue(textRef));
         }
      } else {
         if (path.size() > startAt + 1) {
            branch.addPath(textRef, path, startAt + 1);
         }
      }
   }

   @Override
   public TextValue find(List<Object> entries, int position) {
      if (position >= entries.size())
         return null;
      Object current = entries.get(position);
      // Dynamic EMF objects without an entry are skipped. Running past the end leaves an unmatched
      // entry in current, so the lookup below returns null.
      while (!children.containsKey(current) && current instanceof DynamicEObjectImpl) {
         position++;
         if (position >= entries.size()) {
            break;
         }
         current = entries.get(position);
      }
      LayoutEntry entry = children.get(current);
      if (null == entry)
         return null;
      return entry.find(entries, position + 1);
   }

   @Override
   public void visit(EObject context, Map<EObject, List<String>> contextVariables, TextNode start,
      Set<TextValue> processed) {
      // Children are visited in insertion order.
      for (Map.Entry<Object, LayoutEntry> entry : children.entrySet()) {
         Object key = entry.getKey();
         if (key instanceof EObject) {
            EObject keyObject = (EObject) key;
         }
         entry.getValue().visit(context, contextVariables, start, processed);
      }
   }

   Map<Object, LayoutEntry> getChildren() {
      return children;
   }
}
