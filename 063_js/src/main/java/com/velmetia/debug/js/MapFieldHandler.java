/*
 * Handles a field of a debuggee class that holds a map, reading and changing the map inside the
 * debuggee through method handlers looked up for java.util.Map. Writes call put or remove on the
 * map, or replace the field value when the field type is not assignable to Map. Iteration invokes
 * values, keySet or entrySet on the remote map and wraps the view's iterator. Key and value type
 * names come from the field's generic type, and the key type is recorded as a side effect of type
 * resolution.
 */
package com.velmetia.debug.js;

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

public class MapFieldHandler extends AbstractFieldHandler implements
        QualifiedFieldHandler {

    /**
     * View name for which iterateView returns a MapEntryIterator instead of an ObjectIterator.
     */
    private final static String ENTRY_SET_NAME = "entrySet";

    /**
     * Set by resolveSimpleType or resolveGenericType while the field type is computed; read by
     * getKeyName and getKeyType.
     */
    private String keyTypeName;
    
    private ClassHandler keyType;
    
    MapFieldHandler(String name, JdiClassHandler ownerModule)
            throws NoSuchFieldException {
        super(name, ownerModule);
    }

    /**
     * key selects the entry, end is the new value and start an old value. A non-null end calls
     * put(key, end). With a null end: a null start removes by key, a null key goes to removeValue,
     * and with both present remove is called. For example key "a", start null, end 3 calls
     * put("a", 3), while key "a" with start and end null removes "a".
     */
    @Override
    public void writeField(IJavaFieldVariable fieldVariable, Object key, 
            Object start, Object end)
            throws ClassNotFoundException, NoSuchMethodException, DebugException {
        final IJavaValue rhsValue = wrapValue(end);
        IValue field = fieldVariable.getValue();
        ClassHandler mapHandler = getOwnerAccessModule()
                .getFeatureAccessModule().getClassHandler(java.util.Map.class.getName());
        // getType runs computeType on first use, which also fills keyTypeName and keyType.
        if (mapHandler.isAssignableFrom(this.getType())) {
            // expect a field of type Map...call appropriate 'put' method
            if (end != null) {
                // put is looked up with Object parameter types, matching the erased Map signature.
                MethodHandler mh = mapHandler.getMethod("put", new String[] { java.lang.Object.class.getName(), java.lang.Object.class.getName() });
                mh.invoke(field, new Object[] {wrapValue(key), rhsValue});
            }
            else {
                // See if they meant map.remove(key) or map.removeValue(value)
                if (start == null) {
                    removeKey(field, key);
                }
                else if (key == null) {
                    removeValue(field, start);
                } else {
                    remove(field, key, start);
                }
            }
        }
        else {
            // just set the value of the field
            fieldVariable.setValue(rhsValue);
        }
    }

    public Iterator iterator(Object ref) throws UnsupportedOperationException {
        return iterateView(ref, "values");
    }

    /**
     * viewName is a no-argument Map method returning a collection view: values, keySet or
     * entrySet. The field value is read from ref, the view method runs on it in the debuggee, and
     * when the view's handler is a Collection its iterator is invoked and wrapped; otherwise the
     * method returns null.
     */
    private Iterator iterateView(Object ref, String viewName) throws UnsupportedOperationException {
        try {
            String mapName = java.util.Map.class.getName();
            ClassHandler mapLoader = TypeNames.findClassHandler(getOwnerAccessModule(), mapName);
            String colName = Collection.class.getName();
            ClassHandler collectionLoader = TypeNames.findClassHandler(
                    getOwnerAccessModule(), colName);
            MethodHandler mh = mapLoader.getMethod(viewName, new String[] {});
            // ref is wrapped first so a Java object or JDI value becomes a debug value before the
            // field is read.
            Object viewObj = mh.invoke(getFieldValue(wrapValue(ref)), new Object[] {});
            ClassHandler viewLoader = getOwnerAccessModule().getFactory().getClassHandler(viewObj);
            if (collectionLoader.isAssignableFrom(viewLoader)) {
                MethodHandler iterm = viewLoader.getMethod(
                        "iterator", new String[] {});
                FeatureAccessModule module = getOwnerAccessModule()
                        .getFeatureAccessModule();
                if (ENTRY_SET_NAME.equals(viewName)) 
                    return new MapEntryIterator(iterm.invoke(viewObj, new Object[] {}), 
                        module);
                else 
                    return new ObjectIterator(iterm.invoke(viewObj, new Object[] {}),
                            module);
            }
        } catch (Exception ex) {
            throw new InvocationException(ex);
        }
        return null;
    }
    
    public Iterator iteratorOfKeys(Object ref) throws UnsupportedOperationException {
      return iterateView(ref,"keySet");
    }

    public Iterator<Map.Entry> iteratorOfEntries(Object ref) throws UnsupportedOperationException {
        return iterateView(ref,ENTRY_SET_NAME);
    }
    
    /**
     * Returns the field's current value passed through unwrapValue, so strings and primitives come
     * back as Java objects.
     */
    public final Object read(Object o) throws UnsupportedOperationException
    {
        try{
           return unwrapValue(getOwnerAccessModule().getFeatureAccessModule(),getFieldValue(o));
        }catch(Exception e){
          throw new InvocationException(e);
        }
    }

    /**
     * Unlike iterateView, ref is the receiver itself: it must already be the map value, not the
     * object that owns the field.
     */
    public int size(Object ref) {
        try {
            FeatureAccessModule module = getOwnerAccessModule().getFeatureAccessModule();
            ClassHandler ch = module.getClassHandler("java.util.Map");
            MethodHandler mh = ch.getMethod("size", new String[0]);
            return (Integer) mh.invoke(ref, new Object[0]);
        } catch (Exception ex) {
            throw new InvocationException(ex);
        }
    }

    public boolean containsKey(Object ref, Object key) {
        return invokeMapMethod(ref, "containsKey", key);
    }
    
    public boolean containsValue(Object ref, Object value) {
       return invokeMapMethod(ref, "containsValue", value);
    }
    
    /**
     * Invokes a one-argument boolean Map method on ref; arg is passed as given, without wrapValue.
     */
    private boolean invokeMapMethod(Object ref, String methodName, Object arg) throws UnsupportedOperationException
    {
       try {
           FeatureAccessModule module = getOwnerAccessModule().getFeatureAccessModule();
           ClassHandler ch = module.getClassHandler("java.util.Map");
           MethodHandler mh = ch.getMethod(methodName, new String[] { java.lang.Object.class.getName() });        
           return (Boolean) mh.invoke(ref, new Object[] {arg});
       } catch (Exception ex) {
           throw new InvocationException(ex);
       }
    }
    
    /**
     * The handler comes from ref's own class, so remove(Object) is resolved on the actual map
     * class; the key is wrapped into a debug value first.
     */
    public void removeKey(Object ref, Object key)  throws UnsupportedOperationException
    {
       try {
           ClassHandler ch = getOwnerAccessModule().getFeatureAccessModule().getClassHandler(ref);
           MethodHandler mh = ch.getMethod("remove", new String[] { java.lang.Object.class.getName()});
           mh.invoke(ref, new Object[] {wrapValue(key)});
       } catch (Exception ex) {
           throw new InvocationException(ex);
       }
    }
    
    public void removeValue(Object ref, Object value)  throws UnsupportedOperationException
    {
       // removing a value by itself is silently ignored
    }
    
    /**
     * Removes by key only; the value argument is not compared.
     */
    public void remove(Object ref, Object key, Object value)  throws UnsupportedOperationException
    {
       removeKey(ref,key);
    }
    
    /**
     * For a field without type arguments the key type is taken as Object, and the returned value
     * type name is Object as well.
     */
    @Override
    protected String resolveSimpleType(String fieldTypeName) {
        keyTypeName = java.lang.Object.class.getName();
        keyType = TypeNames.findClassHandler(getOwnerAccessModule(), keyTypeName);
        return keyTypeName;
    }

    @Override
    protected ClassHandler computeType() {
        return resolveFieldType();
    }
    
    /**
     * Splits the generic type into key and value type names; the key is recorded here and the
     * value name is returned, which resolveHandlerType then looks up as the type. When splitting
     * yields null, Object is returned and the key fields stay unset.
     */
    @Override
    protected String resolveGenericType(String genericType) {
        Map.Entry<String, String> entry =
                TypeNames.splitTypeArguments(genericType);
        if (entry != null) {
            keyTypeName = entry.getKey();
            keyType = TypeNames.findClassHandler(getOwnerAccessModule(), keyTypeName);
            return entry.getValue();
        } else {
            return java.lang.Object.class.getName();
        }
    }
    
    /**
     * Computes the type only if neither key field is set; if they stay null after computing, each
     * call computes again.
     */
    public ClassHandler getKeyType() {
        if (keyType == null && keyTypeName == null)
            computeType();
        return keyType;
    }
    
    /**
     * Computes the type on first use so that the key name is filled as a side effect.
     */
    public String getKeyName() throws UnsupportedOperationException{
        if (keyTypeName == null) 
              computeType();
       return keyTypeName;
    }
    
    @Override
    protected IValue getFieldValue(Object object) throws DebugException {
        return super.getFieldValue(object);
    }

    /**
     * No local Map of the debuggee's contents is produced; the iterators, size and contains
     * methods are the access path.
     */
    public Map getMap(Object ref)
    {
       throw new java.lang.UnsupportedOperationException();
    }
}
