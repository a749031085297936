package com.velmetia.mapping;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.logging.LogService;

import java.util.Set;

/**
 * Pairs one element-side field with one semantic-side field. Fields given by name are looked up in
 * resolveFields.
 */
public class FieldPairMapper extends AbstractAttributeMapper {
  /**
   * Default constructor.
   */
  public FieldPairMapper() {
  }

  /**
   * Creates a new mapping, pairing a field in the diagram object to another in the semantic model.
   * 
   * @param sourceName The source (diagram model) field name
   * @param targetName The destination (semantic model) field name
   * @param wrapped Wrapped flag passed on to the base mapper
   * @param converter Value conversion strategy
   */
  public FieldPairMapper(final String sourceName, final String targetName, final boolean wrapped, final ValueConverter converter) {
    super(wrapped, converter);
    this.sourceName = sourceName;
    this.targetName = targetName;
  }

  /**
   * Creates a new mapping, pairing a field in the diagram object to another in the semantic model.
   * 
   * @param sourceName The source (diagram model) field name
   * @param targetName The destination (semantic model) field name
   * @param wrapped Wrapped flag passed on to the base mapper
   */
  public FieldPairMapper(final String sourceName, final String targetName, final boolean wrapped) {
    this(sourceName, targetName, wrapped, new DefaultValueConverter());
  }

  /**
   * Creates a new mapping from one field in the diagram object to another in the semantic model.
   * 
   * @param sourceField The source (diagram model) field
   * @param targetField The destination (semantic model) field
   * @param wrapped Wrapped flag passed on to the base mapper
   * @param converter Value conversion strategy
   */
  public FieldPairMapper(final FieldHandler sourceField, final FieldHandler targetField, final boolean wrapped, final ValueConverter converter) {
    super(wrapped, converter);
    this.sourceField = sourceField;
    this.targetField = targetField;
  }

  /**
   * Creates a new mapping from one field in the diagram object to another in the semantic model.
   * 
   * @param sourceField The source (diagram model) field
   * @param targetField The destination (semantic model) field
   * @param wrapped Wrapped flag passed on to the base mapper
   */
  public FieldPairMapper(final FieldHandler sourceField, final FieldHandler targetField, final boolean wrapped) {
    this(sourceField, targetField, wrapped, new DefaultValueConverter());
  }

  FieldHandler sourceField;
  FieldHandler targetField;

  @Override
  protected void resolveFields(final MappingAdapter mapping) {
    // Each name is cleared after lookup so it is resolved only once. A second pass would otherwise
    // reach the setter's already-set check and throw. An unknown name is logged and leaves the
    // field null.
    if (sourceName != null) {
      setSourceField(resolveField(mapping.getContext().getElementHandler(), sourceName));
      sourceName = null;
    }
    if (targetName != null) {
      setTargetField(resolveField(mapping.getContext().getSemanticHandler(), targetName));
      targetName = null;
    }
    // Own fields are resolved before the base class resolution runs.
    super.resolveFields(mapping);
  }

  private FieldHandler resolveField(final ClassHandler context, final String sourceName) {
    try {
      return context.getField(sourceName);
    } catch (final NoSuchFieldException e) {
      // Logs the handler name and the field name, then returns null rather than failing.
      LogService.getDefault().log("Unknown field in attribute mapper: %s.%s", e, new Object[] { context.getName(), sourceName });
      return null;
    }
  }

  /**
   * Set-once: the setter throws if a field is already present, whatever the new value is. A null
   * field does not count as present.
   */
  protected void setSourceField(final FieldHandler sourceField) {
    if (this.sourceField != null)
      throw new IllegalStateException();
    this.sourceField = sourceField;
  }

  protected void setTargetField(final FieldHandler targetField) {
    if (this.targetField != null)
      throw new IllegalStateException();
    this.targetField = targetField;
  }

  @Override
  protected boolean shouldAdd(final Set<Object> sourceValue, final Object sourceKey, final Object element) {
    // Elements of the wrong type are never added. A key already in the set is treated as a
    // duplicate and rejected.
    if (!sourceField.getType().isInstance(element))
      return false;
    if (!sourceValue.contains(sourceKey))
      return true;
    return false;
  }

  @Override
  protected void writeValue(final Object element, final Object value) {
    targetField.alter(element, null, value, null);
  }

  @Override
  protected Object readValue(final Object element) {
    return targetField.read(element);
  }

  @Override
  protected void writeIfChanged(final Object sourceElement, final Object targetElement) {
    // A null target passes the type check, so the field can be cleared. The write happens only
    // when the values differ by both identity and equals(). For example, two equal strings cause
    // no alter call.
    if (targetElement == null || targetField.getType().isInstance(targetElement)) {
      final Object targetValue = targetField.read(sourceElement);
      if (targetValue != targetElement) {
        if (targetValue == null || !targetValue.equals(targetElement))
          targetField.alter(sourceElement, null, null, targetElement);
      }
    }
  }

  @Override
  protected Object readFrom(final MappingAdapter mapping) {
    // Uses getElement(), so a proxy element is resolved before the read.
    return sourceField.read(mapping.getElement());
  }
}
