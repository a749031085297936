/*
 * Supplies the element and semantic class handlers and the mapping list for a mapping. It also
 * creates, matches and relinks element pairs for an ElementMapper.
 */
package com.velmetia.mapping;

import com.velmetia.features.ClassHandler;

import java.util.List;

public interface MappingContext {
  Object createChild(Object element, Object semanticElement, ElementMapper mapper);

  boolean matches(Object element, Object semanticElement);

  void relink(MappingAdapter mapping, Object semanticElement, ElementMapper mapper);

  List<Mapping> getMappings();

  ClassHandler getElementHandler();

  ClassHandler getSemanticHandler();

  void dispose();
}
