/*
 * Accesses a single-valued field. Reading calls the getter with no arguments, and writing passes
 * the new value to the setter as its only argument. alter ignores the old value and the property
 * id and simply overwrites the field.
 */
package com.velmetia.fieldaccess;

import com.velmetia.features.FieldHandler;
import com.velmetia.features.PlainFieldHandler;

    /**
     * Default implementation of plain fields.
     * <p>
     * The value is read via the getter and written via the setter of this handler.
     */
    public class DefaultPlainFieldHandler extends BaseAccessor implements PlainFieldHandler {
        
        public DefaultPlainFieldHandler(AnnotatedFieldResolver classHandler, String name, FieldHandler delegate) throws NoSuchFieldException {
            super(classHandler, name, delegate);
        }
        
        /**
         * The previous value is not checked; the field is overwritten through set.
         */
        @Override
        public void alter(Object owner, Object propertyId, Object oldValue, Object newValue) {
            set(owner, newValue);
        }
        
        @Override
        protected Object[] buildGetterArgs(Object primaryArg) {
            return null;
        }
    
        public Object get(Object owner) {
            return invokeGetter(owner, null);
        }
        
        public void set(Object owner, Object value) {
            // Passes no primary argument, so buildSetterArgs produces just { value }.
            store(owner, null, value);
        }
        
        @Override
        protected Object[] buildSetterArgs(Object primaryArg, Object newValue) {
            return new Object[] { newValue };
        }
        
        @Override
        public Object read(Object owner) {
            return invokeGetter(owner, null);
        }

    }
