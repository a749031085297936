package com.velmetia.layout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * The code details of one model element in one file: per layout node of the template, the alias
 * tree of the texts found there, or a plain value (a list for many-valued nodes).
 */
public class ElementLayout {
   private final Map<LayoutNode<EObject>, LayoutEntry> entries = new LinkedHashMap<LayoutNode<EObject>, LayoutEntry>();
   private final Map<LayoutNode<EObject>, Object> values = new LinkedHashMap<LayoutNode<EObject>, Object>();

   public Map<LayoutNode<EObject>, LayoutEntry> getEntries() {
      return entries;
   }

   public Map<LayoutNode<EObject>, Object> getValues() {
      return values;
   }

   @SuppressWarnings("unchecked")
   public void setValue(LayoutNode<?> node, Object value) {
      values.put((LayoutNode<EObject>) node, value);
   }
}
