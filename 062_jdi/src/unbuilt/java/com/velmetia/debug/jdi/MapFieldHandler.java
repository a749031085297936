package com.velmetia.debug.jdi;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.QualifiedFieldHandler;
import com.velmetia.features.error.InvocationException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaValue;

/**
 * Feature handler for a class field that contains a Map, or is of
 * another type that supports map features (i.e. a proxy of some sort).
 *
 */
public class MapFieldHandler
        extends AbstractFieldHandler
        implements QualifiedFieldHandler {

    /**
     * Compared against the view name in iterateView to choose the entry-aware iterator.
     */
    private static final String ENTRY_SET_METHOD = "entrySet";

    /** The name of the map key type. */
    private String         keyTypeName;

    /** The class handler for the map key type. */
    private ClassHandler keyType;

    /**
     * Constructor.
     *
     * @param name the name of the Java class field
     * @param ownerModule the owning module of this handler
     */
    MapFieldHandler(String name, DebugModuleContext ownerModule)
            throws NoSuchFieldException {
        super (name, ownerModule);
    }

    /**
     * Assigns the specified value to a Java class field.
     *
     * @param field the field to which the value is to be assigned
     * @param name an optional name name object yielding the element key
     * @param currentValue an optional parameter object yielding the
     *                     current value
     * @param newValue the parameter object yielding the new value
     *
     * @throws ClassNotFoundException if the field is of a class lying
     *            outside the context of this handler
     * @throws NoSuchMethodException if the field isn't directly settable
     *            and no appropriate mutator method could be found
     */
    @Override
    protected void assignValue(IJavaFieldVariable field, Object name,
                               Object currentValue, Object newValue)
            throws ClassNotFoundException, NoSuchMethodException,
                   DebugException {
        // Converted up front so the put branch and the direct field assignment use the same
        // target-VM value.
        IJavaValue javaValue = toJavaValue(newValue);
        IValue fieldVal = field.getValue();
        // Map-like field types are altered through Map methods in the target VM; any other type
        // falls back to plain field assignment below.
        ClassHandler map = getOwnerModule().getFeatureAccessModule()
                .getClassHandler(Map.class.getName());
        ClassHandler fieldType = getType();
        if (map.isAssignableFrom(fieldType)) {
            // Branch rules: a non-null newValue is put under name. With newValue null, a null
            // currentValue removes the key, a null name removes by value, which does nothing, and
            // otherwise the key is removed whatever its value.
            if (newValue != null)
                map.getMethod("put", new String[] {Object.class.getName(), Object.class.getName()})
                        .invoke(fieldVal, new Object[] {toJavaValue(name), javaValue});
            else if (currentValue == null) {
                removeKey(fieldVal, name);
            } else if (name == null) {
                removeValue(fieldVal, currentValue);
            } else
                remove(fieldVal, name, currentValue);
        } else
            field.setValue(javaValue);
    }

    /**
     * Iterates through the collection of values stored in this field.
     *
     * @param owner the object that owns this field
     *
     * @return an iterator on a <i>copy</i> of the collection of values
     *
     * @throws UnsupportedOperationException if this feature handler
     *     doesn't support multi-value retrieval
     */
    public Iterator iterator(Object owner)
            throws UnsupportedOperationException {
        // Delegates to the values view; the iterator walks the remote collection through the
        // feature access module.
        return iterateView(owner, "values");
    }

    /**
     * Shared by the values, keySet and entrySet views. The view is invoked on the field value read
     * from owner, and its iterator() is called only if the result is a Collection; otherwise null
     * is returned. Every failure is rethrown as InvocationException.
     */
    private Iterator iterateView(Object owner, String viewMethod)
            throws UnsupportedOperationException {
        try {
            String keySetClassName = Map.class.getName();
            ClassHandler keySetClass = TypeNames.findClassHandler (getOwnerModule(),
                    keySetClassName);
            String iteratorClassName = Collection.class.getName();
            ClassHandler iteratorClass
                    = TypeNames.findClassHandler(getOwnerModule(), iteratorClassName);
            MethodHandler method = keySetClass.getMethod (viewMethod, new String[0]);
            // owner is wrapped first, so both local objects and JDI values can be passed.
            Object result = method.invoke(readValue(toJavaValue(owner)), new Object[0]);
            ClassHandler iteratedClass =
                    getOwnerModule().getHandlerFactory().getClassHandler(result);
            if (iteratorClass.isAssignableFrom(iteratedClass)) {
                MethodHandler iterator = iteratedClass.getMethod ("iterator", new String[0]);
                FeatureAccessModule module = getOwnerModule().getFeatureAccessModule();
                // Entry sets get RemoteEntryIterator so each element stays a key/value pair; other
                // views yield plain elements.
                if (ENTRY_SET_METHOD.equals(viewMethod))
                    return new RemoteEntryIterator (iterator.invoke(result, new Object[0]), module);
                else
                    return new RemoteIterator (iterator.invoke(result, new Object[0]), module);
            } else
                return null;
        } catch (Exception ex) {
            throw new InvocationException(ex);
        }
    }

    /**
     * Iterates through the collection of keys stored in this field.
     *
     *
     * @param owner the object that owns this field
     *
     * @return an iterator on a <i>copy</i> of the collection of keys
     *
     * @throws UnsupportedOperationException if this field handler<ul>
     *     <li>doesn't support multi-value retrieval</li>
     *     <li>is not associated to an array or collection type</li>
     * </ul>
     */
    public Iterator iteratorOfKeys(Object owner)
            throws UnsupportedOperationException {
        return iterateView(owner, "keySet");
    }


    /**
     * Iterates through the collection of entries stored in this field.
     *
     *
     * @param owner the object that owns this field
     *
     * @return an iterator on a <i>copy</i> of the collection of entries
     *
     * @throws UnsupportedOperationException if this field handler<ul>
     *     <li>doesn't support multi-value retrieval</li>
     *     <li>is not associated to an array or collection type</li>
     * </ul>
     */
    public Iterator<Map.Entry> iteratorOfEntries(Object owner)
            throws UnsupportedOperationException {
        return iterateView(owner, ENTRY_SET_METHOD);
    }

    /**
     * Reads the value of an internal Java class field. This
     * is a more strongly typed alias of {@link #readValue(Object)}.
     *
     *
     * @param owner the object that owns this field
     *
     * @return the value stored in the CLF feature
     *
     * @throws UnsupportedOperationException if the value of this handler
     *     can't be read
     */
    public final Object read(Object owner)
            throws UnsupportedOperationException {
        try {
            // Unwrapping turns target strings and primitives into local values; other objects stay
            // JDI wrappers.
            return unwrapValue(getOwnerModule().getFeatureAccessModule(), readValue(owner));
        } catch (Exception e) {
            throw new InvocationException(e);
        }
    }

    /**
     * Retrieves the current size of the map by invoking its
     * <code>size()</code> method.
     *
     *
     * @param owner the map whose size is to be retrieved
     *
     * @return the number of entries in the map
     *
     * @throws InvocationException if the <code>size()</code> method could
     *     not be invoked for any reason
     */
    public int size(Object owner) {
        try {
            // The method is invoked on owner itself, so owner must already be the map value. The
            // returned Integer is unboxed here.
            return ((Integer)getOwnerModule().getFeatureAccessModule()
                    .getClassHandler("java.util.Map")
                    .getMethod("size", new String[0])
                    .invoke(owner, new Object[0])).intValue();
        } catch (Exception e) {
            throw new InvocationException(e);
        }
    }

    /**
     * Retrieves flag that indicates whether this CLF is
     * a <code>Map</code> and whether it contains the
     * specified key.
     *
     *
     * @param owner the object that owns this field
     *
     * @return 
     *     <ul>
     *     <li><code>true</code> if the CLF is a <code>Map</code>
     *         that contains <i>key</i></li>
     *     <li><code>false</code> is this field is not a map
     *         or if it figures no entry with the specified key</li>
     *     </ul>
     * 
     *
     * @throws InvocationException if the <code>containsKey()</code>
     *     method could not be invoked on the field for any reason
     */
    public boolean containsKey(Object owner, Object key) {
        return invokeMapPredicate(owner, "containsKey", key);
    }

    /**
     * Retrieves flag that indicates whether this CLF is
     * a <code>Map</code> and whether it contains the
     * specified value.
     *
     *
     * @param owner the object that owns this field
     *
     * @return 
     *     <ul>
     *     <li><code>true</code> if the CLF is a <code>Map</code>
     *         that contains <i>value</i></li>
     *     <li><code>false</code> is this field is not a map
     *         or if it figures no entry with the specified value</li>
     *     </ul>
     * 
     *
     * @throws InvocationException if the <code>containsValue()</code>
     *     method could not be invoked on the field for any reason
     */
    public boolean containsValue(Object owner, Object value) {
        return invokeMapPredicate(owner, "containsValue", value);
    }

    /**
     * Invokes a boolean <code>Map</code> method taking a single argument.
     *
     * @param owner the map on which the method is invoked
     * @param methodName the name of the map method
     * @param argument the argument passed to the method
     *
     * @return the result of the invocation
     */
    private boolean invokeMapPredicate(Object owner, String methodName, Object argument)
            throws UnsupportedOperationException {
        try {
            // The Boolean returned by the remote call is unboxed; any failure becomes an
            // InvocationException.
            return ((Boolean)getOwnerModule().getFeatureAccessModule()
                    .getClassHandler("java.util.Map")
                    .getMethod(methodName, new String[] {Object.class.getName()})
                    .invoke(owner, new Object[] {toJavaValue(argument)})).booleanValue();
        } catch (Exception e) {
            throw new InvocationException(e);
        }
    }


    /**
     * Removes the value associated with the specified key from the
     * target field's map.
     *
     *
     * @param owner the object that owns this field
     * @param key the key whose mapped value is to be removed
     *     from the map
     *
     * @throws UnsupportedOperationException if this field handler<ul>
     *     <li>doesn't support map <code>remove</code> operations</li>
     *     <li>is not associated to an array or collection type</li>
     * </ul>
     */
    public void removeKey (Object owner, Object key)
            throws UnsupportedOperationException {
        try {
            // The class handler comes from owner's own runtime type, so remove dispatches to the
            // map implementation's method. The key is converted to a target value first.
            getOwnerModule().getFeatureAccessModule().getClassHandler(owner)
                    .getMethod("remove", new String[] {Object.class.getName()})
                    .invoke(owner, new Object[] {toJavaValue(key)});
        } catch (Exception e) {
            throw new InvocationException(e);
        }
    }


    /**
     * Removal by value is not supported; this method does nothing.
     *
     *
     * @param owner the object that owns this map
     * @param value the value to be removed from the map
     */
    public void removeValue (Object owner, Object value)
            throws UnsupportedOperationException {
    }


    /**
     * Removes the value associated with a specific key. The value
     * itself is not compared.
     *
     *
     * @param owner the object that owns this field
     * @param key the key whose mapped value is to be removed
     *     from the map
     *
     * @throws UnsupportedOperationException if this field handler<ul>
     *     <li>doesn't support map <code>remove</code> operations</li>
     *     <li>is not associated to an array or collection type</li>
     * </ul>
     */
    public void remove (Object owner, Object key, Object value)
            throws UnsupportedOperationException {
        // value is ignored; only the key decides what is removed.
        removeKey(owner, key);
    }



    /**
     * Resolves the key type of this map as <code>java.lang.Object</code>,
     * since no generic signature is available.
     *
     * @param typeName name of the map type associated with
     *        this handler's field
     *
     * @return the value type name for this handler's type
     */
    @Override
    protected String resolveTypeName(String typeName) {
        // Raw map: both the key type and the returned value type are Object. Setting keyTypeName
        // here is a side effect that getKeyName relies on.
        this.keyTypeName = Object.class.getName();
        this.keyType = TypeNames.findClassHandler(getOwnerModule(), this.keyTypeName);
        return this.keyTypeName;
    }


    /**
     * Retrieves the type associated with this CLF. 
     *
     * @return the class handler for this field's type
     */
    @Override
    protected ClassHandler resolveType() {
        // Resolution runs through resolveTypeFromName, which calls resolveTypeName or
        // resolveGenericTypeName and so fills keyType and keyTypeName.
        return resolveTypeFromSignature();
    }

    /** {@inheritDoc} */
    @Override
    protected String resolveGenericTypeName(String typeName) {
        // The pair holds the key type name and the value type name; the value name is returned as
        // this handler's type name. With no pair, the key fields stay unset and Object is
        // returned.
        Map.Entry entry = TypeNames.extractTypeArgumentPair(typeName);
        if (entry != null) {
            this.keyTypeName = (String) entry.getKey();
            this.keyType = TypeNames.findClassHandler(getOwnerModule(), this.keyTypeName);
            return (String) entry.getValue();
        }
        return Object.class.getName();
    }

    /**
     * Retrieves the key type for this map.
     *
     *
     * @return the class handler for the map key type
     */
    public ClassHandler getKeyType() {
        // resolveType is called only for its side effect of setting the key fields. Its result is
        // discarded, and the getType cache is bypassed.
        if (this.keyType == null && this.keyTypeName == null)
            resolveType();
        return this.keyType;
    }

    /**
     * Retrieves the name of the key type for this map.
     *
     * @return the fully qualified name of the key data type as
     *         a string
     *
     * @throws UnsupportedOperationException if this field doesn't
     *     support multi-value retrieval
     */
    public String getKeyName()
            throws UnsupportedOperationException {
        // Same side effect as in getKeyType; still null if resolution found no type argument pair.
        if (this.keyTypeName == null) resolveType();
        return this.keyTypeName;
    }

    /** {@inheritDoc} */
    @Override
    protected IValue readValue(Object owner) throws DebugException {
        return super.readValue(owner);
    }

    public Map getMap(Object owner) {
        throw new UnsupportedOperationException();
    }
}
