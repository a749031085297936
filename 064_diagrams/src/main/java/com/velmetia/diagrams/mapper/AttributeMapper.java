/*
 * Maps one field of a source element onto one field of a target element. The two fields are given
 * either as field handlers or as attribute names. Names are looked up on the first apply, against
 * the context's element and target class handlers, and then cleared so the lookup runs once. The
 * overridden hooks read values through the source field and write or link values through the
 * target field.
 */
package com.velmetia.diagrams.mapper;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.logging.UmlLabLogger;

import java.util.Set;

public class AttributeMapper extends AbstractMapper {

    FieldHandler sourceField;

    FieldHandler targetField;

    public AttributeMapper() {
    }

    /**
     * Keeps the names in the inherited attribute slots until apply turns them into field handlers.
     */
    public AttributeMapper(String sourceAttribute,String targetAttribute,boolean required,ValueConverter converter) {
        super(required,converter);
        this.sourceAttribute=sourceAttribute;
        this.targetAttribute=targetAttribute;
    }

    public AttributeMapper(String sourceAttribute,String targetAttribute,boolean required) {
        this(sourceAttribute,targetAttribute,required,new IdentityResolver());
    }

    public AttributeMapper(FieldHandler sourceField,FieldHandler targetField,boolean required,ValueConverter converter) {
        super(required,converter);
        this.sourceField=sourceField;
        this.targetField=targetField;
    }

    public AttributeMapper(FieldHandler sourceField,FieldHandler targetField,boolean required) {
        this(sourceField,targetField,required, new IdentityResolver());
    }

    
    /* (non-Javadoc)
     * @see com.velmetia.diagrams.mapper.AbstractMapper#apply(com.velmetia.diagrams.mapper.VisualElementAdapter)
     */
    @Override
    public void apply(VisualElementAdapter adapter) {
        if(sourceAttribute!=null){
            // An unknown name stores a null field, and because the name is cleared it is never
            // looked up again.
            setSourceField(lookupField(adapter.getContext().getElementHandler(), sourceAttribute));
            sourceAttribute=null;
        }
        if(targetAttribute!=null){
            setTargetField(lookupField(adapter.getContext().getTargetHandler(), targetAttribute));
            targetAttribute=null;
        }
        super.apply(adapter);
    }
    
    /**
     * Logs the failure and returns null when the handler has no field with that name.
     */
    private FieldHandler lookupField(ClassHandler handler,String attribute){
        FieldHandler result=null;
        try{
            result=handler.getField(attribute);
        }catch (NoSuchFieldException e) {
            UmlLabLogger.getInstance().log("Unknown field in attribute mapper: %s.%s",e,handler.getName(),attribute);
        }
        return result;
    }
    
    /**
     * A field can be set only once: if it is already set, whether by a constructor or an earlier
     * lookup, this throws.
     */
    protected void setSourceField(FieldHandler sourceField) {
        if (this.sourceField != null) {
            throw new IllegalStateException();
        }
        this.sourceField = sourceField;
    }

    protected void setTargetField(FieldHandler targetField) {
        if (this.targetField != null) {
            throw new IllegalStateException();
        }
        this.targetField = targetField;
    }

    @Override
    protected boolean isNewElement(Set<Object> seen,Object source,Object target) {
        // True only when the target has the source field's type and the source is not yet in the
        // seen set.
        if (sourceField.getType().isInstance(target)) {
            if (!seen.contains(source)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void linkElement(Object source,Object target) {
        targetField.alter(source, null, target,  null);
    }

    @Override
    protected Object getChildren(Object element) {
        return targetField.read(element);
    }

    @Override
    protected void setValue(Object element,Object value) {
        // Values of other types are ignored, but null is written. A write happens only when the
        // value differs both by identity and by equals: for example, a current "a" and a new but
        // equal "a" cause no write.
        if (value == null || targetField.getType().isInstance(value)) {
            Object current = targetField.read(element);
            if (current != value && (current == null || !current.equals(value))) {
                targetField.alter(element, null, null,  value);
            }
        }
    }

    @Override
    protected Object getValue(VisualElementAdapter adapter) {
        return sourceField.read(adapter.getElement());
    }

}
