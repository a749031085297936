/*
 * Describes one class as a set of field, method, constructor and superclass handlers, and fills
 * these caches lazily through abstract hooks that subclasses implement. A lookup checks the
 * positive cache first, then a negative set of names or signatures already known to be missing,
 * and only then loads. Loading happens between enter() and exit() of the inherited lock holder,
 * with a second cache check when enter() returns true. Inherited members are found by walking the
 * superclass list in order. Lookup keys are written into a per-thread scratch MethodSignature, and
 * only copies of it are stored in maps.
 */
package com.velmetia.features;

import com.velmetia.features.error.SerializationNotSupportedException;
import com.velmetia.features.io.BinaryInputStream;
import com.velmetia.features.io.BinaryOutputStream;
import com.velmetia.obf.pg.ChainedIterator;
import com.velmetia.lookup.TypeNames;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lock state comes from the feature access module, so handlers built from the same module share
 * one lock through enter() and exit().
 */
public abstract class AbstractClassHandler extends ReentrantLockHolder implements ClassHandler {

    /**
     * Mutable lookup key made of a name and an ordered array of parameter type names. Because
     * equals and hashCode read the current fields, an instance must not be refilled while it is
     * stored as a map key. This is why every cache stores a copy.
     */
    public static class MethodSignature implements Cloneable {
        String methodName;
        String[] parameterTypes;

        public String toString() {
            return formatCall(methodName, parameterTypes);
        }

        /**
         * Joins the names from TypeNames.handlerClassName with ", ". For two handlers the result
         * has the form "name(a, b)", and an empty list gives "name()".
         */
        public static String formatWithClasses(String methodName, List<ClassHandler> parameterTypes) {
            StringBuilder result = new StringBuilder();
            result.append(methodName).append('(');
            boolean first = true;
            for (ClassHandler parameterType : parameterTypes) {
                if (first) {
                    first = false;
                } else {
                    result.append(", ");
                }
                result.append(TypeNames.handlerClassName(parameterType));
            }
            result.append(')');
            return result.toString();
        }

        /**
         * Puts the separator only between elements. For example, formatCall("run", "int",
         * "java.lang.String") gives "run(int, java.lang.String)", and no arguments give "run()".
         */
        public static String formatCall(String methodName, String... parameterTypes) {
            StringBuilder result = new StringBuilder();
            result.append(methodName).append('(');
            for (int i = 0; i < parameterTypes.length; i++) {
                result.append(parameterTypes[i]);
                if (i < parameterTypes.length - 1)
                    result.append(", ");
            }
            result.append(')');
            return result.toString();
        }

        /**
         * A null name hashes to 0 without reading the array. Otherwise the hash starts from the
         * name and folds in each type name with multiplier 31, so parameter order changes the
         * hash.
         */
        public int hashCode() {
            if (methodName == null) {
                return 0;
            }
            int hash = methodName.hashCode();
            for (String parameterType : parameterTypes) hash = hash * 31 + parameterType.hashCode();
            return hash;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj == null) {
                return false;
            } else if (obj instanceof MethodSignature) {
                MethodSignature methodSignature = (MethodSignature) obj;
                // Lengths are compared first, then each type name by position, then the name. So
                // foo(int, String) and foo(String, int) are different keys.
                if (parameterTypes.length != methodSignature.parameterTypes.length) {
                    return false;
                } else {
                    for (int i = 0; i < parameterTypes.length; i++) {
                        if (!parameterTypes[i].equals(methodSignature.parameterTypes[i])) {
                            return false;
                        }
                    }
                    return methodName.equals(methodSignature.methodName);
                }
            } else {
                return false;
            }
        }

        /**
         * Gives the copy its own array, so a later change to this instance's array does not reach
         * a stored key.
         */
        public MethodSignature copy() {
            String[] parameterTypes = new String[this.parameterTypes.length];
            System.arraycopy(this.parameterTypes, 0, parameterTypes, 0, this.parameterTypes.length);
            MethodSignature methodSignature = new MethodSignature();
            methodSignature.methodName = this.methodName;
            methodSignature.parameterTypes = parameterTypes;
            return methodSignature;
        }

        /**
         * Delegates to copy(), so this never actually throws CloneNotSupportedException.
         */
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

    }
    
    protected ClassHandler getClassHandlerForObject(Object o)
                throws ClassNotFoundException {
        // Resolution goes through the module, using the factory given to this handler, for both
        // the object form and the name form below.
        return getFeatureAccessModule().getClassHandlerForType(o,classHandlerFactory);
    }
    
    protected ClassHandler getClassHandlerByName(String typeName)
            throws ClassNotFoundException {
        return getFeatureAccessModule().getClassHandler(typeName,classHandlerFactory);
    }

    protected AbstractClassHandler(DefaultFeatureAccessModule featureAccessModule, ClassHandlerFactory classHandlerFactory, String className) {
        // A null module is allowed here and gives the lock holder a null lock state. Any later
        // call to getFeatureAccessModule() would then return null.
        super(featureAccessModule != null ? featureAccessModule.getLockState() : null);
        this.featureAccessModule = featureAccessModule;
        this.classHandlerFactory = classHandlerFactory;
        this.className = className;
    }

    /**
     * Keeps the text after the last '.', so "a.b.C" gives "C" and "C" stays "C". Constructor
     * signatures use this simple name as their method name.
     */
    public String getSimpleName() {
        String name = getName();
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            return name.substring(index + 1);
        } else {
            return name;
        }
    }

    /**
     * First walks getDeclaringClass outward to the outermost class, then takes the part of its
     * name before the last '.'. For example, "a.b.Outer" gives "a.b". A name with no dot, or with
     * its only dot at index 0, gives "".
     */
    public String getPackage() {
        ClassHandler topLevelClass = this;
        ClassHandler declaringClass = topLevelClass.getDeclaringClass();
        while (declaringClass != null) {
            topLevelClass = declaringClass;
            declaringClass = topLevelClass.getDeclaringClass();
        }
        String className = getClassName(topLevelClass);
        int index = className.lastIndexOf('.');
        if (index > 0) {
            return className.substring(0, index);
        } else {
            return "";
        }
    }

    /**
     * Order of lookup: fieldMap, which holds declared and inherited hits; then the known-missing
     * checks; then this class's declared fields through findField; then each superclass in list
     * order. The first superclass that has the name wins, and its handler is cached in fieldMap.
     */
    public FieldHandler getField(String fieldName)
            throws NoSuchFieldException {
        if (fieldName != null) {
            FieldHandler fieldHandler = fieldMap.get(fieldName);
            if (fieldHandler != null) {
                return fieldHandler;
            } else if (allFieldsLoaded || missingFieldNames != null && missingFieldNames.contains(fieldName)) {
                if (getFeatureAccessModule().isDebuggingEnabled())
                    throw new NoSuchFieldException("None of the field types was found for field " + getName() + "." + fieldName);
                else
                    throw noSuchFieldException;
            } else {
                // A failure in the declared lookup is swallowed so the search still reaches the
                // superclasses. findField can also signal a miss by returning null.
                try {
                    fieldHandler = findField(fieldName);
                    if (fieldHandler != null) {
                        return fieldHandler;
                    }
                } catch (NoSuchFieldException ignored) {
                }
                Iterator<ClassHandler> iterator = this.iteratorOfSuperClasses();
                while (iterator.hasNext()) {
                    ClassHandler superClassHandler = iterator.next();
                    try {
                        FieldHandler fieldHandler1 = superClassHandler.getField(fieldName);
                        fieldHandler = fieldHandler1;
                        break;
                    } catch (NoSuchFieldException ignored) {
                    }
                }
                if (fieldHandler != null) {
                    fieldMap.put(fieldName, fieldHandler);
                    return fieldHandler;
                } else {
                    // Records the miss so that a repeated request throws straight away instead of
                    // scanning the superclasses again.
                    markFieldNotFound(fieldName);
                    if (getFeatureAccessModule().isDebuggingEnabled())
                        throw new NoSuchFieldException("None of the field types was found for field " + getName() + "." + fieldName);
                    else
                        throw noSuchFieldException;
                }
            }
        } else if (getFeatureAccessModule().isDebuggingEnabled())
            throw new NoSuchFieldException("field name cannot be null");
        else
            throw noSuchFieldException;

    }

    /**
     * Created on the first miss. The insertion-ordered set keeps names in the order they first
     * failed.
     */
    private void markFieldNotFound(String fieldName) {
        if (missingFieldNames == null) {
            missingFieldNames = new LinkedHashSet<String>();
        }
        missingFieldNames.add(fieldName);
    }

	/**
	 * Looks only at fields declared by this class through findField. It ignores fieldMap and the
	 * superclasses, so inherited fields are not found here.
	 */
	public FieldHandler getDeclaredField(String fieldName)
            throws NoSuchFieldException {
        if (fieldName != null) {
            FieldHandler fieldHandler = findField(fieldName);
            if (fieldHandler != null) {
                return fieldHandler;
            } else {
                if (getFeatureAccessModule().isDebuggingEnabled())
                    throw new NoSuchFieldException("None of the field types was found for field " + getName() + "." + fieldName);
                else
                    throw noSuchFieldException;
            }
        } else if (getFeatureAccessModule().isDebuggingEnabled())
            throw new NoSuchFieldException("field name cannot be null");
        else
            throw noSuchFieldException;
    }


    /**
     * Checks the cache before taking the lock; the lock is taken only when the name is absent and
     * the declared fields are not fully loaded. If enter() returns true, the cache is read again
     * under the lock, since another thread may have loaded the name in between.
     */
    protected FieldHandler findField(String fieldName)
            throws NoSuchFieldException {
        if (missingDeclaredFieldNames != null && missingDeclaredFieldNames.contains(fieldName)) {
            return null;
        }
        FieldHandler fieldHandler = declaredFieldMap.get(fieldName);
        if (fieldHandler == null && !declaredFieldsLoaded) {
            boolean guarded = enter();
            try {
                if (guarded) {
                    fieldHandler = declaredFieldMap.get(fieldName);
                    if (fieldHandler != null || missingDeclaredFieldNames != null && missingDeclaredFieldNames.contains(fieldName)) {
                        return fieldHandler;
                    }
                }
                // The finally block records the name as missing whenever no handler results,
                // whether loadField returned null or threw. exit() always runs afterwards.
                fieldHandler = loadField(fieldName);
                cacheField(fieldName, fieldHandler);
                return fieldHandler;
            } finally {
                if (fieldHandler == null)
                    markDeclaredFieldNotFound(fieldName);
                exit();
            }
        } else {
            return fieldHandler;
        }
    }

    private void markDeclaredFieldNotFound(String fieldName) {
        if (missingDeclaredFieldNames == null) {
            missingDeclaredFieldNames = new HashSet<String>();
        }
        missingDeclaredFieldNames.add(fieldName);
    }

	/**
	 * A non-singleton is created through its no-argument constructor, using an empty argument
	 * array. Singletons are rejected here.
	 */
	public Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException {
        if (!isSingleton()) {
            ConstructorHandler constructor = getConstructor();
            return constructor.newInstance(new Object[0]);
        } else {
            throw new UnsupportedOperationException("No implementation to get the instance of the singleton provided!");
        }
    }

    /**
     * Writes both maps, so a later getField hits on its first check without calling findField.
     */
    protected void cacheField(String fieldName, FieldHandler fieldHandler) {
        declaredFieldMap.put(fieldName, fieldHandler);
        fieldMap.put(fieldName, fieldHandler);
    }

	public FeatureAccessModule getFeatureAccessModule() {
        return featureAccessModule;
    }


    public ClassHandlerFactory getClassHandlerFactory() {
        return classHandlerFactory;
    }


	/**
	 * Loads one declared field by name on demand. A null result or a NoSuchFieldException makes
	 * findField record the name as missing.
	 */
	protected abstract FieldHandler loadField(String fieldName) throws NoSuchFieldException;

	/**
	 * Fields come first, then methods. Asking for either one triggers a full collection of that
	 * kind, including inherited members.
	 */
	public Iterator<FeatureHandler> iterator() {
        ChainedIterator chainedIterator = new ChainedIterator(new Iterator[0]);
        chainedIterator.append(iteratorOfFields());
        chainedIterator.append(iteratorOfMethods());
        return chainedIterator;
    }

	/**
	 * Returns a view of fieldMap's values, built by collectFields.
	 */
	public Iterator<FieldHandler> iteratorOfFields() {
        collectFields();
        return fieldMap.values().iterator();
    }

	/**
     * Collects all fields including super classes' ones.
     */
    protected void collectFields() {
        // Declared fields are added first, so they shadow superclass fields of the same name. Each
        // superclass contributes its own full field list, in superclass order, so fields further
        // up the chain are included too.
        if (!allFieldsLoaded) {
            try {
                if (fieldMap == null) {
                    fieldMap = new LinkedHashMap<String, FieldHandler>();
                }
                Iterator itr = iteratorOfDeclaredFields();
                while (itr.hasNext()) {
                    FieldHandler fh = (FieldHandler) itr.next();
                    String fieldName = fh.getName();
                    if (!fieldMap.containsKey(fieldName)) {
                        fieldMap.put(fieldName, fh);
                    }
                }
                Iterator<ClassHandler> iterator = this.iteratorOfSuperClasses();
                while (iterator.hasNext()) {
                    ClassHandler superClassHandler = iterator.next();
                    itr = superClassHandler.iteratorOfFields();
                    while (itr.hasNext()) {
                        FieldHandler fh = (FieldHandler) itr.next();
                        String fieldName = fh.getName();
                        if (!fieldMap.containsKey(fieldName)) {
                            fieldMap.put(fieldName, fh);
                        }
                    }
                }
            } finally {
                // The flag is set even if collection throws. A failed collection is therefore not
                // retried, and getField will then treat any absent name as missing.
                allFieldsLoaded = true;
            }
        }

    }

    /**
     * Loads every declared field once, then returns a view of the declared map.
     */
    public Iterator<FieldHandler> iteratorOfDeclaredFields() {
        loadDeclaredFields();
        return declaredFieldValues();
    }

    protected Iterator<FieldHandler> declaredFieldValues() {
        if (declaredFieldMap!=null)
            return declaredFieldMap.values().iterator();
        else return Collections.emptyIterator();
    }

    /**
     * Writes the object's text as UTF-8 followed by a single 0 byte as a record terminator.
     * Flushing before that byte makes sure buffered characters come ahead of it. The writer is not
     * closed, so the underlying stream stays open for further records.
     */
    public void serialize(Object object, BinaryOutputStream output) throws IOException, SerializationNotSupportedException, ClassCastException {
        OutputStreamWriter writer = new OutputStreamWriter(output,Charset.forName("UTF-8"));
        serialize(object,writer);
        writer.flush();
        output.write(0);
    }
    public Object deserialize(BinaryInputStream input) throws IOException{
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int ch;
        // Reading stops at the 0 terminator or at end of stream (-1), since the test is > 0. For
        // example, the bytes 'a', 'b', 0 give "ab". The bytes are read one at a time, so the
        // records after the terminator stay in the stream.
        while ((ch=input.read())>0) {
            text.write(ch);
        }
        // In UTF-8 only U+0000 encodes to a 0 byte, so multi-byte characters cannot end a record
        // early, but text that contains U+0000 would. An empty record is decoded as "".
        return deserialize(new String(text.toByteArray(), Charset.forName("UTF-8")));
    }

    protected void loadDeclaredFields() {
        // No lock is taken here. The flag is set in finally, so a doLoadFields call that throws is
        // not repeated.
        if (!declaredFieldsLoaded) {
            try {
                doLoadFields();
            } finally {
                declaredFieldsLoaded = true;
            }
        }
    }

    /**
     * Returns the combined declared and inherited list that loadMethods builds.
     */
    public Iterator<MethodHandler> iteratorOfMethods() {
        loadMethods();
        return methodList.iterator();
    }

    /**
     * For each superclass method, a map already seeded with the declared methods decides whether
     * it is overridden. An unseen signature is added to the map, the inherited cache and the list.
     * A private method on either side keeps both entries. A package-private method on either side,
     * with the two classes in different packages, also keeps both. Otherwise the superclass method
     * is dropped. For example, a public foo(int) in both classes lists only the subclass's one.
     */
    private void collectInheritedMethods(Map<MethodSignature, MethodHandler> declaredMap) {
        MethodSignature uncachedMethodSignature=new MethodSignature();
        Iterator<ClassHandler> superClassesIterator = iteratorOfSuperClasses();
        while (superClassesIterator.hasNext()) {
            ClassHandler superClassHandler = superClassesIterator.next();
            Iterator<MethodHandler> itr = superClassHandler.iteratorOfMethods();
            while (itr.hasNext()) {
                MethodHandler mh = itr.next();
                // The scratch signature is refilled for each candidate and holds the handler's own
                // parameter array only by reference.
                uncachedMethodSignature=fillSignature(uncachedMethodSignature,mh.getName(),mh.getParameterTypes());
                MethodHandler checkedMethodHandler = declaredMap.get(uncachedMethodSignature);
                if (checkedMethodHandler == null) {
                    MethodHandler methodHandler = mh;
                    // A fresh key is stored because the scratch instance is refilled on the next
                    // iteration. cacheInheritedMethod stores a further copy.
                    MethodSignature newMethodSignature = fillSignature(new MethodSignature(), uncachedMethodSignature.methodName, uncachedMethodSignature.parameterTypes);
                    declaredMap.put(newMethodSignature, methodHandler);
                    cacheInheritedMethod(newMethodSignature, methodHandler);
                    methodList.add(mh);
                } else if (mh.getVisibility() == Visibility.PRIVATE || checkedMethodHandler.getVisibility() == Visibility.PRIVATE) {
                    methodList.add(mh);
                } else if ((mh.getVisibility() == Visibility.PACKAGE || checkedMethodHandler.getVisibility() == Visibility.PACKAGE) &&
                        !mh.getClassHandler().getPackage().equals(checkedMethodHandler.getClassHandler().getPackage())) {
                    methodList.add(mh);
                }
            }
        }

    }


    /**
     * Loads every declared method once, then returns a view of the declared map.
     */
    public Iterator<MethodHandler> iteratorOfDeclaredMethods() {
        loadDeclaredMethods();
        return declaredMethodValues();
    }

    protected Iterator<MethodHandler> declaredMethodValues() {
        if (declaredMethodMap!=null)
            return declaredMethodMap.values().iterator();
        else return Collections.emptyIterator();

    }

    protected void loadDeclaredMethods() {
        // No lock is taken here, and the flag is set even if doLoadMethods throws, so a failed
        // load is not retried.
        if (!declaredMethodsLoaded) {
            try {
                doLoadMethods();

            } finally {
                declaredMethodsLoaded = true;
            }
        }
    }

    /**
     * Builds methodList from scratch, with declared methods first. The override map is seeded with
     * the declared signatures, so collectInheritedMethods can tell overrides from new methods. The
     * flag is set in finally, which means a failure leaves a partial list that is not rebuilt.
     */
    protected void loadMethods() {
        if (!allMethodsLoaded) {
            try {
                methodList=new LinkedList<MethodHandler>();
                final HashMap<MethodSignature, MethodHandler> inheritedMethodsMap = new LinkedHashMap<MethodSignature, MethodHandler>();
                loadDeclaredMethods();
                if (declaredMethodMap != null) {
                    methodList.addAll(declaredMethodMap.values());
                    inheritedMethodsMap.putAll(declaredMethodMap);
                }
                collectInheritedMethods(inheritedMethodsMap);
            } finally {
                allMethodsLoaded = true;
            }
        }
    }

    /**
     * The flag is checked without the lock as a fast path. loadSuperClasses checks it again under
     * the lock.
     */
    public Iterator<ClassHandler> iteratorOfSuperClasses() {
        if (!superClassesLoaded) {
            loadSuperClasses();
        }
        if (superClassList !=null)
            return superClassList.iterator();
        else return Collections.emptyIterator();
    }

    /**
     * The key is written into this thread's scratch signature, using the simple class name and the
     * given type names. Names are resolved to handlers only when the cache misses and the
     * signature is not already known to be missing.
     */
    public ConstructorHandler getConstructor(String... parameterTypes) throws NoSuchMethodException {
        MethodSignature signature = constructorSignature(signatureCache.get(), parameterTypes);
        ConstructorHandler constructor = declaredConstructorMap != null ? declaredConstructorMap.get(signature) : null;
        if (constructor == null && !missingMethodSignatures.contains(signature)) {
            List<ClassHandler> parameterClasses = resolveParameterClasses(parameterTypes);
            constructor = loadConstructor(signature, parameterClasses);
        }
        checkConstructor(signature, constructor);
        return constructor;
    }

    /**
     * When debugging is enabled, builds a message naming the signature and the class. Otherwise it
     * throws the shared exception, which has no stack trace.
     */
    private void checkConstructor(MethodSignature signature, ConstructorHandler constructor) throws NoSuchMethodException {
        if (constructor == null)
            if (getFeatureAccessModule().isDebuggingEnabled())
                throw new NoSuchMethodException("Constructor " + signature + " not declared in class " + getName());
            else
                throw noSuchMethodException;
    }

    /**
     * Checks again under the lock when enter() returns true. If that check finds the signature
     * already recorded as missing, it returns null and checkConstructor then throws. On
     * NoSuchMethodException a copy of the scratch signature is recorded as missing before the
     * exception is rethrown.
     */
    private ConstructorHandler loadConstructor(MethodSignature signature, List<ClassHandler> parameterClasses) throws NoSuchMethodException {
        ConstructorHandler constructor;
        boolean guarded = enter();
        try {
            if (guarded) {
                constructor = declaredConstructorMap != null ? declaredConstructorMap.get(signature) : null;
                if (constructor != null || missingMethodSignatures.contains(signature)) {
                    return constructor;
                }
            }
            try {
                constructor = createConstructor(parameterClasses);
                // copySignature shares the caller's array, but cacheConstructor stores its own
                // copy, so the scratch signature can be refilled afterwards.
                cacheConstructor(copySignature(new MethodSignature(), signature), constructor);
            } catch (NoSuchMethodException e) {
                missingMethodSignatures.add(signature.copy());
                throw e;
            }
        } finally {
            exit();
        }
        return constructor;
    }

    /**
     * Same flow as the name-based overload, except the key's type names come from getClassName
     * applied to each given handler.
     */
    public ConstructorHandler getConstructor(List<ClassHandler> parameterClasses) throws NoSuchMethodException {
        MethodSignature signature = constructorSignatureFor(signatureCache.get(), parameterClasses);
        ConstructorHandler constructor = declaredConstructorMap != null ? declaredConstructorMap.get(signature) : null;
        if (constructor == null && !missingMethodSignatures.contains(signature)) {
            constructor = loadConstructor(signature, parameterClasses);
        }
        checkConstructor(signature, constructor);
        return constructor;
    }

    /**
     * Unlike fields and methods, the flag is set before loading. A nested call made during
     * doLoadConstructors therefore returns the current map instead of loading again. A failure is
     * never retried.
     */
    public Iterator<ConstructorHandler> iteratorOfConstructors() {
        if (!constructorsLoaded) {
            constructorsLoaded = true;
            doLoadConstructors();
        }
        return declaredConstructorValues();
    }

    protected Iterator<ConstructorHandler> declaredConstructorValues() {
        if (declaredConstructorMap != null)
            return declaredConstructorMap.values().iterator();
        else return Collections.emptyIterator();
    }

    /**
     * Per-handler cache for the one-argument add method only. The other two listener methods look
     * up their target on every call.
     */
    private MethodHandler addListenerMethod;

    /**
     * Found through getMethod, so an inherited method qualifies too. A missing method turns into
     * UnsupportedOperationException, with the lookup failure as its cause.
     */
    public void addPropertyChangeListener(Object instance, PropertyChangeListener listener) {
        try {
            if (addListenerMethod == null) {
                addListenerMethod = getMethod("addPropertyChangeListener", PropertyChangeListener.class.getName());
            }
            addListenerMethod.invoke(instance, new Object[]{listener});
        } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    public void addPropertyChangeListener(Object instance, String propertyName, PropertyChangeListener listener) {
        try {
            MethodHandler methodHandler = getMethod("addPropertyChangeListener", String.class.getName(), PropertyChangeListener.class.getName());
            methodHandler.invoke(instance, new Object[]{propertyName, listener});
        } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    public void removePropertyChangeListener(Object instance, PropertyChangeListener listener) {
        try {
            MethodHandler techniqueMethod = getMethod("removePropertyChangeListener", PropertyChangeListener.class.getName());
            techniqueMethod.invoke(instance, new Object[]{listener});
        } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * A non-null handler clears the declared-missing mark and is written to both field maps. Null
     * marks the name as missing and removes it from both maps, so later lookups fail.
     */
    public void setFieldHandler(String propertyName, FieldHandler propertyHandler) {
        if (propertyHandler != null) {
            if (missingDeclaredFieldNames != null) {
                missingDeclaredFieldNames.remove(propertyName);
            }
            cacheField(propertyName, propertyHandler);
        } else {
            markDeclaredFieldNotFound(propertyName);
            declaredFieldMap.remove(propertyName);
            if (fieldMap != null) {
                fieldMap.remove(propertyName);
            }
        }
    }

    /**
     * The key is built fresh from the given name and type names. A non-null handler clears the
     * missing mark and is stored as a declared method. Null records the signature as missing, then
     * removes the declared entry and that handler from methodList if the list has been built.
     */
    public void setMethodHandler(MethodHandler methodHandler, String methodName, String... parameterTypeNames) {
        MethodSignature methodSignature = fillSignature(new MethodSignature(), methodName, parameterTypeNames);
        if (methodHandler != null) {
            if (missingMethodSignatures != null) {
                missingMethodSignatures.remove(methodSignature);
            }
            cacheDeclaredMethod(methodSignature, methodHandler);
        } else {
            missingMethodSignatures.add(methodSignature.copy());
            MethodHandler removedHandler = declaredMethodMap != null ? declaredMethodMap.remove(methodSignature) : null;
            if (methodList != null) {
                methodList.remove(removedHandler);
            }
        }
    }

    /**
     * Checks whether this is a plain type.
     *
     * @return <code>true</code> when this represents a plain type, <code>false</code> when not
     */
    public boolean isPlain() {
        return false;
    }

    @Deprecated
    protected ConstructorHandler getConstructorByNames(String... parameterTypes) throws NoSuchMethodException, ClassNotFoundException {
        List<ClassHandler> parameterClasses = new ArrayList<ClassHandler>(parameterTypes.length);
        for (String parameterType : parameterTypes) {
            parameterClasses.add(getClassHandlerByName(parameterType));
        }
        return createConstructor(parameterClasses);
    }

    /**
     * Should throw NoSuchMethodException when no constructor matches. loadConstructor records that
     * case as missing.
     */
    protected abstract ConstructorHandler createConstructor(List<ClassHandler> parameterClasses) throws NoSuchMethodException;

    /**
     * superClassList is private and written only by addSuperClass, so an implementation has to
     * report superclasses through that method.
     */
    protected abstract void doLoadSuperClasses();

    /**
     * The result of enter() is ignored here; the flag is checked again under the lock in every
     * case. It is set in finally, so a failed load is not retried.
     */
    private void loadSuperClasses() {
        enter();
        try {
            if (superClassesLoaded) {
                return;
            }
            doLoadSuperClasses();
        } finally {
            superClassesLoaded = true;
            exit();
        }
    }

    /**
     * declaredFieldMap is private, so an implementation fills it through cacheField or
     * setFieldHandler.
     */
    protected abstract void doLoadFields();

    /**
     * declaredMethodMap is private and is filled through cacheDeclaredMethod or setMethodHandler.
     */
    protected abstract void doLoadMethods();

    /**
     * declaredConstructorMap is private and is filled through cacheConstructor.
     */
    protected abstract void doLoadConstructors();

    /**
     * Returns the declared method handler for the given signature.
     *
     * @param methodSignature the signature of the method
     * @return the declared method handler or <code>null</code> when not found
     */
    protected MethodHandler attach(MethodSignature methodSignature) {
        // Only reads the declared map. It never triggers loading and ignores inherited methods.
        return declaredMethodMap != null ? declaredMethodMap.get(methodSignature) : null;
    }

    protected Iterator<Map.Entry<MethodSignature, MethodHandler>> declaredMethodEntries() {
        if (declaredMethodMap!=null)
            return declaredMethodMap.entrySet().iterator();
        else return Collections.emptyIterator();
    }

    /**
     * Only reads the declared field cache. It never triggers loading.
     */
    protected FieldHandler getCachedField(String fieldName) {
        return declaredFieldMap != null ? declaredFieldMap.get(fieldName) : null;
    }

    /**
     * Returns the declared constructor handler for the given signature.
     *
     * @param methodSignature the signature of the constructor
     * @return the declared constructor handler or <code>null</code> when not found
     */
    protected ConstructorHandler tryAttach(MethodSignature methodSignature) {
        // Only reads the constructor cache. It never triggers loading.
        return declaredConstructorMap != null ? declaredConstructorMap.get(methodSignature) : null;
    }

    /**
     * Each thread gets one scratch signature per handler, which the public lookups refill in
     * place. Maps receive only copies, never this instance.
     */
    private final ThreadLocal<MethodSignature> signatureCache = new ThreadLocal<MethodSignature>() {
        protected MethodSignature initialValue() {
            return createSignature();
        }

        protected MethodSignature createSignature() {
            return new MethodSignature();
        }

    };

    /**
     * Covers declared methods only. Loading is attempted only while declared methods are not fully
     * loaded; after that the declared map is complete, so a miss is final.
     */
    public MethodHandler lookupDeclaredMethod(final String methodName, List<ClassHandler> parameters) throws NoSuchMethodException {
        MethodHandler methodHandler = null;
        MethodSignature methodSignature = null;
        if (methodName != null) {
            methodSignature = fillSignatureFromClasses(signatureCache.get(), methodName, parameters);
            if (!missingMethodSignatures.contains(methodSignature)) {
                methodHandler = declaredMethodMap != null ? declaredMethodMap.get(methodSignature) : null;
                if (methodHandler == null && !declaredMethodsLoaded) {
                    methodHandler = loadMethod(methodName, methodSignature, parameters);
                }
            }
        }
        checkMethod(methodName, methodSignature, methodHandler);
        return methodHandler;
    }

    private void checkMethod(String methodName, MethodSignature methodSignature, MethodHandler method) throws NoSuchMethodException {
        // A null name is reported before a missing method, because the signature stays null when
        // no name is given.
        if (methodName == null) {
            if (getFeatureAccessModule().isDebuggingEnabled())
                throw new NoSuchMethodException("method name cannot be null");
            else
                throw noSuchMethodException;
        } else if (method == null) {
            if (getFeatureAccessModule().isDebuggingEnabled())
                throw new NoSuchMethodException("Method " + methodSignature + " not declared in class " + getName());
            else
                throw noSuchMethodException;
        }
    }

    /**
     * Type names are turned into handlers only when the method has to be loaded. A cache hit never
     * resolves them.
     */
    public MethodHandler getDeclaredMethod(String methodName, String... parameterTypeNames) throws NoSuchMethodException {
        MethodHandler methodHandler = null;
        MethodSignature methodSignature = null;

        if (methodName != null) {
            methodSignature = fillSignature(signatureCache.get(), methodName, parameterTypeNames);
            if (!missingMethodSignatures.contains(methodSignature)) {
                methodHandler = declaredMethodMap != null ? declaredMethodMap.get(methodSignature) : null;
                if (methodHandler == null && !declaredMethodsLoaded) {
                    methodHandler = loadMethod(methodName, methodSignature, resolveParameterClasses(parameterTypeNames));
                }
            }
        }
        checkMethod(methodName, methodSignature, methodHandler);
        return methodHandler;
    }

    /**
     * Turns a parameter class that cannot be resolved into NoSuchMethodException, with the
     * original exception as its cause when debugging is enabled.
     */
    private List<ClassHandler> resolveParameterClasses(String... parameterTypeNames) throws NoSuchMethodException {
        try {
            return AbstractParameterizedFeatureHandler.createParameterTypes(this, parameterTypeNames);
        } catch (ClassNotFoundException e) {
            if (getFeatureAccessModule().isDebuggingEnabled()) {
                NoSuchMethodException e1 = new NoSuchMethodException("Class of a parameter not found: " + e.getMessage());
                e1.initCause(e);
                throw e1;
            } else
                throw noSuchMethodException;
        }
    }

    protected MethodHandler loadMethod(String methodName, MethodSignature methodSignature, List<ClassHandler> parameters) throws NoSuchMethodException {
        // Repeats the cache checks so that callers other than lookupDeclaredMethod also skip known
        // misses and hits.
        if (missingMethodSignatures.contains(methodSignature)) {
            return null;
        }
        MethodHandler methodHandler = declaredMethodMap != null ? declaredMethodMap.get(methodSignature) : null;
        if (methodHandler == null && !declaredMethodsLoaded) {
            MethodSignature cachedSignature;
            boolean guarded = enter();
            try {
                // When enter() returns true, the checks are repeated under the lock, since another
                // thread may have loaded the method or finished the full declared load in the
                // meantime.
                if (guarded) {
                    methodHandler = declaredMethodMap != null ? declaredMethodMap.get(methodSignature) : null;
                    if (methodHandler != null || declaredMethodsLoaded || missingMethodSignatures.contains(methodSignature)) {
                        return methodHandler;
                    }
                }
                try {
                    methodHandler = doLoadMethod(methodName, parameters);
                    // The stored key is a fresh signature built from the resolved parameter
                    // handlers, not the caller's scratch instance.
                    cachedSignature = fillSignatureFromClasses(new MethodSignature(), methodName, parameters);
                    cacheDeclaredMethod(cachedSignature, methodHandler);
                    return methodHandler;
                } finally {
                    // Records the miss both when doLoadMethod returns null and when it throws,
                    // before the outer finally releases the lock.
                    if (methodHandler == null) {
                        missingMethodSignatures.add(methodSignature.copy());
                    }
                }
            } finally {
                exit();
            }

        } else {
            return methodHandler;
        }
    }


    @Deprecated
    protected MethodHandler resolveMethod(String methodName, String... parameterTypeNames) throws NoSuchMethodException, ClassNotFoundException {
        List<ClassHandler> parameterClasses = new ArrayList<ClassHandler>(parameterTypeNames.length);
        for (String parameterTypeName : parameterTypeNames) {
            parameterClasses.add(getClassHandlerByName(parameterTypeName));
        }
        return doLoadMethod(methodName, parameterClasses);
    }

    /**
     * Should return null or throw when no method matches. loadMethod records both cases as
     * missing.
     */
    protected abstract MethodHandler doLoadMethod(String methodName, List<ClassHandler> parameters) throws NoSuchMethodException;

    /**
     * findMethod either returns a cached handler, returns null when the answer is unknown, or
     * throws for a known miss. Only an unknown answer leads to resolving the parameter types and a
     * full lookup.
     */
    public MethodHandler getMethod(String methodName, String... parameterTypeNames) throws NoSuchMethodException {
        MethodHandler methodHandler = null;
        MethodSignature methodSignature = null;
        if (methodName != null) {
            methodSignature = fillSignature(signatureCache.get(), methodName, parameterTypeNames);
            methodHandler = findMethod(methodSignature);
            if (methodHandler != null) {
                return methodHandler;
            }
            List<ClassHandler> parameters = resolveParameterClasses(parameterTypeNames);
            methodHandler = lookupMethod(methodSignature, parameters);
        }
        checkMethod(methodName, methodSignature, methodHandler);
        return methodHandler;
    }

    /**
     * Looks in this class first, then in each superclass in list order through its own getMethod.
     * The result is cached in inheritedMethodMap even when it is null. For example, after foo(int)
     * is found nowhere, the stored null key makes the next findMethod throw without taking the
     * lock.
     */
    protected MethodHandler lookupMethod(MethodSignature methodSignature, List<ClassHandler> parameters) throws NoSuchMethodException {
        // The result of enter() is ignored; findMethod repeats the cache check under the lock in
        // every case.
        enter();
        try {
            MethodHandler methodHandler = findMethod(methodSignature);
            if (methodHandler != null) {
                return methodHandler;
            }
            try {
                methodHandler = loadMethod(methodSignature.methodName, methodSignature, parameters);
                if (methodHandler != null) {
                    return methodHandler;
                }
            } catch (NoSuchMethodException ignored) {
            }
            Iterator<ClassHandler> iterator = this.iteratorOfSuperClasses();
            while (methodHandler == null && iterator.hasNext()) {
                ClassHandler superClassHandler = iterator.next();
                try {
                    methodHandler = superClassHandler.getMethod(methodSignature.methodName, parameters);
                } catch (NoSuchMethodException ignored) {
                }
            }
            cacheInheritedMethod(copySignature(new MethodSignature(), methodSignature), methodHandler);
            return methodHandler;
        } finally {
            exit();
        }
    }

    /**
     * The declared map is checked before the inherited one. A null value from the inherited map
     * counts as a confirmed miss when the key is present or all methods are loaded. Returning null
     * means no answer is known yet.
     */
    private MethodHandler findMethod(MethodSignature methodSignature) throws NoSuchMethodException {
        MethodHandler methodHandler = declaredMethodMap != null ? declaredMethodMap.get(methodSignature) : null;
        if (methodHandler != null) {
            return methodHandler;
        }
        if (inheritedMethodMap != null) {
            methodHandler = inheritedMethodMap.get(methodSignature);
            if (methodHandler != null)
                return methodHandler;
            else if (allMethodsLoaded || inheritedMethodMap.containsKey(methodSignature))
                if (getFeatureAccessModule().isDebuggingEnabled())
                    throw new NoSuchMethodException("Method " + methodSignature + " not declared in class " + getName());
                else
                    throw noSuchMethodException;
        }
        return methodHandler;
    }

    private void cacheInheritedMethod(MethodSignature newMethodSignature, MethodHandler methodHandler) {
        // Created on first use. Its LinkedHashMap accepts the null values that lookupMethod stores
        // for misses.
        if (inheritedMethodMap == null) inheritedMethodMap = new LinkedHashMap<MethodSignature, MethodHandler>();
        inheritedMethodMap.put(newMethodSignature.copy(), methodHandler);
    }


    /**
     * Same flow as the name-based overload, except the parameter handlers are already resolved.
     */
    public MethodHandler getMethod(String methodName, List<ClassHandler> parameters) throws NoSuchMethodException {
        MethodHandler methodHandler = null;
        MethodSignature methodSignature = null;
        if (methodName != null) {
            methodSignature = fillSignatureFromClasses(signatureCache.get(), methodName, parameters);
            methodHandler = findMethod(methodSignature);
            if (methodHandler != null) {
                return methodHandler;
            }
            methodHandler = lookupMethod(methodSignature, parameters);
        }
        checkMethod(methodName, methodSignature, methodHandler);
        return methodHandler;
    }

    /**
     * A constructor is keyed by the simple class name plus its parameter type names. For example,
     * a class "a.b.C" with an int parameter gives "C(int)".
     */
    protected MethodSignature constructorSignature(MethodSignature signatureCache, String... parameters) {
        return fillSignature(signatureCache, getSimpleName(), parameters);
    }

    protected MethodSignature constructorSignatureFor(MethodSignature signatureCache, List<ClassHandler> parameters) {
        return fillSignatureFromClasses(signatureCache, getSimpleName(), parameters);
    }

	public String toString() {
        return "class " + getName();
    }

    /**
     * Rejects a null method before touching the target.
     */
    protected MethodSignature signatureFor(MethodSignature target, MethodHandler method) {
        if (method == null) { throw new NullPointerException(); }
        return fillSignature(target, method.getName(), method.getParameterTypes());
    }

    /**
     * Overwrites the target in place and keeps the caller's array by reference. A null name is
     * rejected before anything changes.
     */
    protected MethodSignature fillSignature(MethodSignature target, String methodName, String... parameterTypes) {
        if (methodName == null) { throw new NullPointerException(); }
        target.methodName = methodName;
        target.parameterTypes = parameterTypes;
        return target;
    }

    /**
     * Type names come from getClassName, which is protected and can be overridden, and they follow
     * the list's order.
     */
    protected MethodSignature fillSignatureFromClasses(MethodSignature target, String methodName, List<ClassHandler> parameterTypes) {
        if (methodName == null) { throw new NullPointerException(); }
        String[] typeNames = new String[parameterTypes.size()];
        for (int i = 0; i < typeNames.length; i++) typeNames[i] = getClassName(parameterTypes.get(i));
        return fillSignature(target, methodName, typeNames);
    }

    /**
     * Supplies the names that go into signatures built from handlers and into getPackage.
     */
    protected String getClassName(ClassHandler classHandler) {
        return classHandler.getName();
    }

    /**
     * Shares the source's array. The cache methods that receive the result copy it again before
     * storing it.
     */
    protected MethodSignature copySignature(MethodSignature target, MethodSignature source) {
        target.methodName = source.methodName;
        target.parameterTypes = source.parameterTypes;
        return target;
    }

    /*----------------- methods --------------------- */

    protected void cacheDeclaredMethod(MethodSignature methodSignature, MethodHandler methodHandler) {
        // The ConcurrentHashMap lets findMethod and the lookups read it without the lock. It does
        // not accept a null handler.
        if (declaredMethodMap == null)
            declaredMethodMap = new ConcurrentHashMap<MethodSignature, MethodHandler>();
        declaredMethodMap.put(methodSignature.copy(), methodHandler);
    }

    protected void addSuperClass(ClassHandler superClassHandler) {
        // The order of calls here fixes the superclass search order for fields, methods and
        // assignability checks.
        if (superClassList == null) {
            superClassList = new ArrayList<ClassHandler>();
        }
        superClassList.add(superClassHandler);
    }

    protected void cacheConstructor(MethodSignature methodSignature, ConstructorHandler constructorHandler) {
        // Created on first use. Like the method map, it accepts no null handler and stores a copy
        // of the key.
        if (declaredConstructorMap == null)
            declaredConstructorMap = new ConcurrentHashMap<MethodSignature, ConstructorHandler>();
        declaredConstructorMap.put(methodSignature.copy(), constructorHandler);
    }

    /**
     * Handlers are compared by name, and the search goes depth-first through the superclasses of
     * the argument. For example, if C's superclass is B and B's is A, then A.isAssignableFrom(C)
     * checks C, then B, then A, and returns true.
     */
    public boolean isAssignableFrom(ClassHandler o) throws UnsupportedOperationException {
        if (equals(o)) {
            return true;
        } else {
            Iterator<ClassHandler> iterator = o.iteratorOfSuperClasses();
            while (iterator.hasNext()) {
                if (isAssignableFrom(iterator.next())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * PUBLIC and UNKNOWN are always accessible. PRIVATE is accessible when this is the feature's
     * class or one that encloses it, found by walking getDeclaringClass outward. PROTECTED is
     * accessible when this class is the feature's class or a subtype of it; otherwise it falls
     * back to the same-package rule used for PACKAGE.
     */
    public boolean isAccessibleFrom(FeatureHandler feature) {
        Visibility visibility = feature.getVisibility();
        if (visibility == Visibility.PUBLIC || visibility == Visibility.UNKNOWN)
            return true;
        else if (visibility == Visibility.PRIVATE) {
            ClassHandler declaringClassHandler = feature.getClassHandler();
            // Walks outward through the enclosing classes of the feature's class. Reaching null
            // means this class does not enclose the feature's class.
            while (declaringClassHandler != null && declaringClassHandler != this) {
                declaringClassHandler = declaringClassHandler.getDeclaringClass();
            }
            if (declaringClassHandler == this) {
                return true;
            } else {
                return false;
            }
        } else if (visibility == Visibility.PROTECTED && feature.getClassHandler().isAssignableFrom(this))
            return true;
        else if (visibility == Visibility.PROTECTED || visibility == Visibility.PACKAGE)
            return getPackage().equals(feature.getClassHandler().getPackage());
        else
            return false;
    }

    /**
     * Equality depends only on the name, so two handlers for the same class name are equal even
     * when they were built by different factories. hashCode uses the same name.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof ClassHandler) {
            ClassHandler classHandler = (ClassHandler) o;
            return getName().equals(classHandler.getName());
        } else {
            return false;
        }
    }

    public int hashCode() {
        return getName().hashCode();
    }

	public String getName() {
        return className;
    }

	/**
	 * One shared instance of each exception, with an empty stack trace set in the static block. It
	 * is thrown whenever debugging is disabled, so it carries no message, trace or cause.
	 */
	public static final NoSuchMethodException noSuchMethodException = new NoSuchMethodException();
    public static final NoSuchFieldException noSuchFieldException = new NoSuchFieldException();

    static {
        StackTraceElement[] stackTrace = new StackTraceElement[]{};
        noSuchMethodException.setStackTrace(stackTrace);
        noSuchFieldException.setStackTrace(stackTrace);
    }

	/**
	 * Always reports success and ignores the object.
	 */
	public boolean undelete(Object object) {
        return true;
    }

	private FeatureAccessModule featureAccessModule;

    private ClassHandlerFactory classHandlerFactory;

	private final String className;

	/**
	 * Declared fields by name, read without the lock in findField.
	 */
	private Map<String, FieldHandler> declaredFieldMap = new ConcurrentHashMap<String, FieldHandler>();
    /**
     * Declared and inherited fields. After collectFields the declared ones come first, in
     * insertion order.
     */
    private Map<String, FieldHandler> fieldMap = new LinkedHashMap<String, FieldHandler>();
    /**
     * Negative caches, created on the first miss. findField checks the declared set, and getField
     * checks the other one.
     */
    private Set<String> missingDeclaredFieldNames, missingFieldNames;
    private boolean declaredFieldsLoaded = false;
    private boolean allFieldsLoaded = false;

    private boolean declaredMethodsLoaded = false;
    private boolean allMethodsLoaded = false;

    private boolean constructorsLoaded = false;
    private boolean superClassesLoaded = false;
    private List<ClassHandler> superClassList;
    private Map<MethodSignature, MethodHandler> declaredMethodMap;
    /**
     * Methods and constructors share this set. Constructor keys use the simple class name as their
     * name, and entries are always copies.
     */
    private Set<MethodSignature> missingMethodSignatures = new HashSet<MethodSignature>();
    /**
     * A null value here marks a signature confirmed missing across this class and its
     * superclasses.
     */
    private Map<MethodSignature, MethodHandler> inheritedMethodMap;

    /**
     * Null until loadMethods runs. It can hold several handlers with one signature when private or
     * package-private methods do not override each other.
     */
    private List<MethodHandler> methodList;
    private Map<MethodSignature, ConstructorHandler> declaredConstructorMap;

}
