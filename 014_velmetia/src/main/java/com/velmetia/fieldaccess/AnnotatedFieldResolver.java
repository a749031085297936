/*
 * Resolves field handlers for a class from two sources: access annotations on its declared methods
 * and fields, and accessor methods whose names follow a prefix convention. AccessDescriptor
 * annotations are gathered lazily into a name-keyed map of PropertySpec entries. Each entry merges
 * every method that describes the same property, together with its partner, reference kind,
 * adornment, per-kind fragment handlers and derived flag. loadField uses that map to pick a
 * handler class by reference kind; otherwise createHandler probes handler types from most to least
 * specific. doLoadFields drives loading for every annotated name and for every un-annotated method
 * whose name yields a property, and a module option can switch annotation processing off so that
 * only the naming convention is used.
 */
package com.velmetia.fieldaccess;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.ReferenceKind;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.obf.access.AccessDescriptor;
import com.velmetia.obf.access.AccessMarker;
import com.velmetia.obf.access.AccessorKind;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Scans a class for available accessor methods and field annotations to build
 * up field handlers from them.
 */
public abstract class AnnotatedFieldResolver extends AbstractClassHandler
{
    /**
     * Option key read through the feature access module; when its value is true, annotation
     * scanning is skipped and handlers come from naming conventions alone.
     */
    public static final String IGNORE_ANNOTATIONS_KEY =
            AnnotatedFieldResolver.class.getName() + "::ignoreAnnotations";
    
    /**
     * Maps each property name to its merged annotation data and is filled lazily by
     * getAnnotatedProperties; the LinkedHashMap keeps the order in which properties were first
     * seen.
     */
    private Map<String, PropertySpec> annotatedProperties;
    
    protected AnnotatedFieldResolver(
            DefaultFeatureAccessModule featureAccessModule,
            ClassHandlerFactory factory,
            String name)
    {
        super(featureAccessModule, factory, name);
    }
    
    protected abstract FieldHandler findDeclaredField(String name)
    throws NoSuchFieldException;

    @Override
    protected FieldHandler loadField(String name) throws NoSuchFieldException
    {
        FieldHandler declaredField = null;
        boolean ignoreAnnotations = isIgnoringAnnotations();
        
        boolean nameIsTaken = false;
        
        // A missing declared field is not an error: declaredField stays null and nameIsTaken stays
        // false, so accessor methods alone can still back the property.
        try {
            declaredField = findDeclaredField(name);
            
            // readAnnotations records any AccessDescriptor on the field itself into the property
            // map, and returns true when the field carries AccessDescriptor or AccessMarker.
            if (!ignoreAnnotations)
                nameIsTaken = readAnnotations(declaredField);
        }
        catch (NoSuchFieldException e) {
            // nop
        }
        
        String fieldName = name;

        PropertySpec propertySpec = ignoreAnnotations
            ? null
            : getAnnotatedProperties().get(fieldName);
        
        FieldHandler result = null;
        // With a recorded spec the handler class is chosen directly from its kind, and a
        // NoSuchFieldException from that constructor propagates instead of other handler types
        // being tried; UNKNOWN falls back to createHandler.
        if (propertySpec != null) {
            switch (propertySpec.kind) {
                case ATTRIBUTE:
                case TO_ONE:
                    result = new DefaultPlainFieldHandler(this, name, declaredField);
                    break;
                case TO_MANY:
                    result = new CollectionFieldAccessor(this, fieldName, declaredField);
                    break;
                case QUALIFIED_TO_ONE:
                    result = new QualifiedAccessor(this, fieldName, declaredField);
                    break;
                case QUALIFIED_TO_MANY:
                    result = new QualifiedCollectionFieldHandler(
                            this, fieldName, declaredField);
                    break;
                case UNKNOWN:
                default:
                result = createHandler(fieldName, declaredField);
            }
        }
        // without an annotated property, only create a handler if the declared
        // field carries no access annotation
        else if (!nameIsTaken) {
            result = createHandler(fieldName, declaredField);
        }
        
        // When no handler fits and debugging is enabled, the exception names class and field, for
        // example "Order.items"; otherwise the inherited noSuchFieldException instance is thrown
        // without building a new one. Reference handlers are passed through checkHasAccessMethod
        // before they are returned.
        if (result == null) {
            if (getFeatureAccessModule().isDebuggingEnabled()) {
                throw new NoSuchFieldException(getName()+"."+fieldName); 
            }
            else
                throw noSuchFieldException;
        }
        else if (result instanceof AbstractReferenceField) {
            ((AbstractReferenceField) result).checkHasAccessMethod();
        }
        
        return result;
    }

    private boolean isIgnoringAnnotations()
    {
        // Defaults to FALSE when the option has not been set.
        return (Boolean) getFeatureAccessModule().getOption(this,
                IGNORE_ANNOTATIONS_KEY, Boolean.FALSE);
    }

    /**
     * Builds a flexible handler for the field.
     * @param fieldName name of the field.
     * @param declaredField may be null if the field does not exist as a class
     *        field.
     * @return the field handler or null
     */
    protected FieldHandler createHandler(String fieldName,
            FieldHandler declaredField)
    {
        // Each handler constructor signals an unsuitable property by throwing
        // NoSuchFieldException, which moves the probe on to the next, less specific type; the
        // first constructor that succeeds wins.
        AbstractReferenceField handler;
        
        try {
            handler = new QualifiedCollectionFieldHandler(this, fieldName, declaredField);
        }
        catch (NoSuchFieldException e) {
            handler = null;
        }
        
        if (handler == null) {
            try {
                handler = new QualifiedAccessor(this, fieldName, declaredField);
            }
            catch (NoSuchFieldException e) {
                handler = null;
            }
        }
        
        if (handler == null) {
            try {
                handler = new CollectionFieldAccessor(this, fieldName, declaredField);
            }
            catch (NoSuchFieldException e) {
                handler = null;
            }
        }
        
        if (handler == null) {
            try {
                // A plain handler that succeeds is upgraded to DefaultCollectionFieldHandler when
                // that wrapper accepts it, and kept as is when the wrapper throws; null is
                // returned only when every attempt fails.
                handler = new DefaultPlainFieldHandler(this, fieldName, declaredField);
                
                try {
                    handler = new DefaultCollectionFieldHandler(
                            (DefaultPlainFieldHandler) handler);
                }
                catch (NoSuchFieldException e) {
                    // nop
                }
            }
            catch (NoSuchFieldException e) {
                handler = null;
            }
        }
        
        return handler;
    }

    @Override
    protected void doLoadFields()
    {
        // enter and exit bracket the whole scan, and the finally block makes exit run even when
        // getField throws an unchecked exception.
        enter();
        try {
            // With false, annotations are only tested and not recorded; the list holds just the
            // methods without access annotations, or every declared method when annotations are
            // ignored.
            List<MethodHandler> methods = collectAnnotatedMethods(false);
            
            if (!isIgnoringAnnotations()) {
                // check annotations
                for (Iterator<String> it = getAnnotatedProperties().keySet().iterator();
                        it.hasNext();) {
                    String fieldName = it.next();
                    
                    try {
                        getField(fieldName);
                    }
                    catch (NoSuchFieldException e) {
                        FeatureAccessModule.LOG.log(Level.WARNING,
                                "An annotated property could not be detected by the field handlers: "
                                        + getName() + "." + fieldName,
                                e);
                    }
                }
            }
            
            // scan regular methods
            for (MethodHandler method : methods) {
                // Methods whose names yield a property name are tried as well, and names that no
                // handler accepts are skipped silently.
                String propertyName = propertyNameOf(method);
                if (propertyName != null) {
                    try {
                        getField(propertyName);
                    }
                    catch (NoSuchFieldException e) {
                        // field not available => nop
                    }
                }
            }
        }
        finally {
            exit();
        }
    }

    Map<String, PropertySpec> getAnnotatedProperties()
    {
        // The map is assigned before collectAnnotatedMethods(true) runs because readAnnotations
        // calls back into this method; the nested call then finds a non-null map instead of
        // starting the scan again.
        if (annotatedProperties == null) {
            annotatedProperties = new LinkedHashMap<String, PropertySpec>();
            collectAnnotatedMethods(true);
        }

        return annotatedProperties;
    }
    
    /**
     * Returns the declared methods that carry neither AccessDescriptor nor AccessMarker. The
     * annotations are recorded only when record is set. When annotations are ignored, it returns
     * all declared methods and records nothing.
     */
    private List<MethodHandler> collectAnnotatedMethods(boolean record)
    {
        boolean ignoreAnnotations = isIgnoringAnnotations();
        
        List<MethodHandler> plainMethods = new LinkedList<MethodHandler>();

        for (Iterator<MethodHandler> it = iteratorOfDeclaredMethods(); it.hasNext();) {
            final MethodHandler methodHandler = it.next();
            
            boolean hasAnnotation = false;

            if (!ignoreAnnotations) {
                // record selects readAnnotations, which fills the property map, over
                // hasAccessAnnotation, which only tests for the annotations.
                hasAnnotation = record ? readAnnotations(methodHandler) : hasAccessAnnotation(methodHandler);
            }

            if (!hasAnnotation) {
                plainMethods.add(methodHandler);
            }
        }
        return plainMethods;
    }

    /**
     * Returns true if the handler carries AccessDescriptor or AccessMarker, as readAnnotations
     * does, but records nothing.
     */
    private boolean hasAccessAnnotation(FeatureHandler methodHandler)
    {
        // Annotations are matched by fully qualified class name, not by type.
        for (Iterator<Annotation> annIt = methodHandler.iteratorOfAnnotations(); annIt.hasNext();) {
            String annotationName = annIt.next().getName();
            if (AccessDescriptor.class.getName().equals(annotationName)
                    || AccessMarker.class.getName().equals(annotationName)) {
                return true;
            }
        }
        return false;
    }

    private boolean readAnnotations(FeatureHandler methodHandler)
    {
        boolean taken = false;
        
        for (Iterator<Annotation> annIterator = methodHandler.iteratorOfAnnotations(); annIterator.hasNext();) {
            Annotation annotation = annIterator.next();

            if (AccessDescriptor.class.getName().equals(
                    annotation.getName())) {
                
                taken = true;
                
                // Each AccessDescriptor merges into the PropertySpec for its name value, and the
                // spec is created the first time that name is seen, so several methods naming the
                // same property share one spec.
                String name = (String) annotation.get("name");
                
                Map<String, PropertySpec> annotatedProperties = getAnnotatedProperties();
                PropertySpec propertySpec = annotatedProperties.get(name);
                
                if (propertySpec == null) {
                    propertySpec = new PropertySpec();
                    propertySpec.name = name;
                    annotatedProperties.put(name, propertySpec);
                }
                
                propertySpec.handlers.add(methodHandler);

                // Handlers implementing SpecConfigurable receive the spec each time one of their
                // annotations adds to it.
                if (methodHandler instanceof SpecConfigurable) {
                    ((SpecConfigurable) methodHandler).configure(propertySpec);
                }
                
                String partner = (String) annotation.get("partner");
                ReferenceKind kind = (ReferenceKind) annotation.get("kind");
                Adornment adornment = (Adornment) annotation.get("adornment");
                
                // Only a non-empty partner and a known kind overwrite the spec, so a later
                // annotation that carries defaults keeps what an earlier one set.
                if (partner != null && partner.length() > 0) {
                    propertySpec.partner = partner;
                }
                if (kind != ReferenceKind.UNKNOWN && kind != null) {
                    propertySpec.kind = kind;
                }
                if (adornment != Adornment.UNKNOWN) {
                    propertySpec.adornment = adornment;
                }
                
                AccessorKind fragment = (AccessorKind)
                    annotation.get("accessFragment");
                
                // Fragment handlers are keyed by AccessorKind; a later method with the same
                // fragment replaces the earlier one.
                if (fragment != AccessorKind.UNKNOWN) {
                    propertySpec.putFragmentHandler(fragment, methodHandler);
                }
                
                Boolean derived = (Boolean) annotation.get("derived");
                // The first non-null derived value is kept unless a later one is true: false then
                // true gives TRUE, and true then false stays TRUE.
                if (derived != null) {
                    if (propertySpec.derived == null) {
                        propertySpec.derived = derived;
                    }
                    else if (derived.booleanValue()) {
                        propertySpec.derived = Boolean.TRUE;
                    }
                }
            }
            else if (AccessMarker.class.getName().equals(
                    annotation.getName())) {
                // AccessMarker only claims the name and records nothing.
                taken = true;
            }
        }
        
        return taken;
    }

    /**
     * @return prefices used for read access methods.
     */
    protected abstract String[] getAccessorPrefixes();

    /**
     * @return the detected name of the corresponding field, or null for no
     *         field.
     */
    protected String propertyNameOf(MethodHandler method)
    {
        String name = method.getName();
        
        int prefixLength = 0;
        // The first prefix in getAccessorPrefixes order that the name starts with is used, so a
        // prefix listed before a longer one with the same start wins.
        for (String prefix : getAccessorPrefixes()) {
            if (name.startsWith(prefix)) {
                prefixLength = prefix.length();
                break;
            }
        }
        
        String fieldname = null;

        // The name needs a prefix, at least one character after it, and no parameters. The
        // character after the prefix must be unchanged by toUpperCase and is then lowercased: with
        // prefix "get", "getTotal" gives "total", "getter" gives null, and "getClass" gives
        // "class", which is rejected.
        if (prefixLength > 0
                && name.length() > prefixLength
                && method.sizeOfParameterTypes() == 0) {
            int index = prefixLength;
            if (name.substring(index, index + 1).equals(
                    name.substring(index, index + 1).toUpperCase())) {
                fieldname = name.substring(index, index + 1).toLowerCase()
                        + name.substring(index + 1, name.length());

                if ("class".equals(fieldname)) {
                    fieldname = null;
                }
            }
        }
        
        return fieldname;
    }

    /**
     * Merged view of every AccessDescriptor that names one property; kind and adornment start as
     * UNKNOWN and derived starts as null until an annotation supplies a value.
     */
    public class PropertySpec
    {
        String name;
        List<FeatureHandler> handlers = new LinkedList<FeatureHandler>();
        String partner;
        ReferenceKind kind = ReferenceKind.UNKNOWN;
        Adornment adornment = Adornment.UNKNOWN;
        private Map<AccessorKind, FeatureHandler> fragmentHandlers;
        public Boolean derived = null;
        
        public void putFragmentHandler(AccessorKind fragment, FeatureHandler handler)
        {
            // The map is created on the first put, and getFragmentHandler returns null until then.
            if (fragmentHandlers == null)
                fragmentHandlers = new LinkedHashMap<AccessorKind, FeatureHandler>();
            fragmentHandlers.put(fragment, handler);
        }
        
        public FeatureHandler getFragmentHandler(AccessorKind fragment)
        {
            if (fragmentHandlers == null)
                return null;
            else
                return fragmentHandlers.get(fragment);
        }
    }
}
