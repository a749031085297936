package com.velmetia.diagrams.mapper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Configuration holder. enabled defaults to false. Both collections are created on first access
 * and have no setters, so callers fill the returned collection directly and a getter never returns
 * null.
 */
public class MappingSpec {
    
    private Class<?> sourceClass;
    
    private Class<?> targetClass;
    
    private boolean enabled;
    
    private Collection<String> featureNames;
    
    private Collection<Handler> fieldMappings;

    /**
     * @return the fieldMappings
     */
    public Collection<Handler> getFieldMappings() {
        if (fieldMappings==null) {
            fieldMappings=new ArrayList<Handler>();
        }
        return fieldMappings;
    }

    /**
     * @return the sourceClass
     */
    public Class<?> getSourceClass() {
        return sourceClass;
    }
    
    /**
     * @param sourceClass the sourceClass to set
     */
    public void setSourceClass(Class<?> sourceClass) {
        this.sourceClass = sourceClass;
    }
    
    /**
     * @return the targetClass
     */
    public Class<?> getTargetClass() {
        return targetClass;
    }
    
    /**
     * @param targetClass the targetClass to set
     */
    public void setTargetClass(Class<?> targetClass) {
        this.targetClass = targetClass;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the featureNames
     */
    public Collection<String> getFeatureNames() {
        if (featureNames == null) {
            featureNames = new ArrayList<String>();
        }
        return featureNames;
    }

    
}
