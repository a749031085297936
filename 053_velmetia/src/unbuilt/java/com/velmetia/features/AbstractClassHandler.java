/*
 * Models a class as a lazily filled set of field, method, constructor and super-class handlers,
 * built on demand by abstract create and load hooks and kept in caches. A lookup first checks the
 * caches. On a miss it takes the lock inherited from LockHolder, checks again and calls the hook.
 * Field and method lookups then fall back to walking the super classes. Failed lookups are
 * remembered in negative sets and maps so repeats end early, and the loaded flags stop full scans
 * from running twice. Lookup keys are built in a per-thread scratch MethodSignature, so any key
 * that gets stored is copied first.
 */
package com.velmetia.features;

import com.velmetia.features.error.SerializationNotSupportedException;
import com.velmetia.features.io.BinaryInputStream;
import com.velmetia.features.io.BinaryOutputStream;
import com.velmetia.obf.collections.ArrayListImpl;
import com.velmetia.obf.collections.ChainedIterator;
import com.velmetia.obf.collections.IteratorUtils;
import com.velmetia.obf.collections.ListenerSet;
import com.velmetia.obf.text.ClassNameFormatter;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses supply the create and load hooks. Every double-checked cache fill here is wrapped in
 * acquire and release from LockHolder, whose lock is taken from the registry passed to the
 * constructor.
 */
public abstract class AbstractClassHandler extends LockHolder implements ClassHandler {

    /**
     * Lookup key for methods and constructors: a name plus parameter type names. Constructors use
     * the class's simple name as their name, so both kinds can share the missing-signature set.
     */
    public static class MethodSignature implements Cloneable {

        String methodName;
        String[] parameterTypes;

        @Override
        public String toString() {
            // Renders the name and the parameter names, for example "run(int, long)". It is used
            // in the debug exception messages.
            return formatMethod(methodName, parameterTypes);
        }

        /**
         * Same layout as formatMethod, but each parameter is a handler rendered through
         * ClassNameFormatter. The flag puts the separator before every parameter except the first.
         */
        public static String toString(String name, List<ClassHandler> parameterTypes) {
            StringBuilder builder = new StringBuilder();
            builder.append(name).append('(');
            boolean first = true;
            for (ClassHandler ch : parameterTypes) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                builder.append(ClassNameFormatter.format(ch));
            }
            builder.append(')');
            return builder.toString();
        }

        public static String formatMethod(String name, String... parameterTypes) {
            StringBuilder builder = new StringBuilder();
            builder.append(name).append('(');
            // The separator is added after every element except the last, so an empty array gives
            // "name()".
            for (int i = 0; i < parameterTypes.length; i++) {
                String parameterType = parameterTypes[i];
                builder.append(parameterType);
                if (i < parameterTypes.length - 1) {
                    builder.append(", ");
                }
            }
            builder.append(')');
            return builder.toString();
        }

        @Override
        public int hashCode() {
            // A signature with no name hashes to 0 without reading parameterTypes. Otherwise the
            // hash folds each parameter into the name's hash with multiplier 31: for "f" with
            // {"int"} it is "f".hashCode()*31 + "int".hashCode().
            if (methodName == null) {
                return 0;
            }
            int hash = methodName.hashCode();
            for (String parameter : parameterTypes) {
                hash = hash * 31 + parameter.hashCode();
            }
            return hash;
        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null) {
                return false;
            }
            if (object instanceof MethodSignature) {
                MethodSignature other = (MethodSignature) object;
                // Parameters are compared by count and then element by element, and the name last.
                // Two signatures with equal parts match even when they hold different arrays.
                if (parameterTypes.length != other.parameterTypes.length) {
                    return false;
                }
                for (int i = 0; i < parameterTypes.length; i++) {
                    if (!parameterTypes[i].equals(other.parameterTypes[i])) {
                        return false;
                    }
                }
                return methodName.equals(other.methodName);
            }
            return false;
        }

        /**
         * Gives the new signature its own parameter array. Cached keys must not share an array
         * with a scratch signature that is later refilled.
         */
        public MethodSignature copy() {
            String[] parameters = new String[this.parameterTypes.length];
            System.arraycopy(this.parameterTypes, 0, parameters, 0, this.parameterTypes.length);
            MethodSignature signature = new MethodSignature();
            signature.methodName = this.methodName;
            signature.parameterTypes = parameters;
            return signature;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }
    }

    /**
     * These two exceptions are shared and thrown whenever debugging is disabled, so a failed
     * lookup allocates nothing. Their stack traces are emptied once, so a thrown instance never
     * shows a misleading trace.
     */
    public static final NoSuchMethodException sharedNoSuchMethodException = new NoSuchMethodException();
    public static final NoSuchFieldException sharedNoSuchFieldException = new NoSuchFieldException();

    static {
        final StackTraceElement[] noStackTrace = new StackTraceElement[0];
        sharedNoSuchMethodException.setStackTrace(noStackTrace);
        sharedNoSuchFieldException.setStackTrace(noStackTrace);
    }

    protected AbstractClassHandler(ClassHandlerRegistry featureAccessModule, ClassHandlerFactory classHandlerFactory, final String name) {
        // Without a registry the lock passed to LockHolder is null.
        super(featureAccessModule != null ? featureAccessModule.getLock() : null);
        this.featureAccessModule = featureAccessModule;
        this.classHandlerFactory = classHandlerFactory;
        this.name = name;
    }

    protected ClassHandler resolveClassHandlerForValue(Object value) throws ClassNotFoundException {
        // Type lookups go to the registry and pass this handler's own factory along.
        return getFeatureAccessModule().getClassHandlerForType(value, classHandlerFactory);
    }

    protected ClassHandler resolveClassHandlerByName(String className) throws ClassNotFoundException {
        return getFeatureAccessModule().getClassHandler(className, classHandlerFactory);
    }

    // declared field cache
    private Map<String, FieldHandler> declaredFieldCache = new ConcurrentHashMap<String, FieldHandler>();

    /**
     * Names that getField searched for through this class and every super class without success. A
     * later getField with the same name skips the search and throws at once.
     */
    private Set<String> missingFieldNames;
    /**
     * Names for which no declared field could be created, or which setFieldHandler cleared.
     * lookupDeclaredField returns null for them without calling createFieldHandler again.
     */
    private Set<String> unresolvedFieldNames;

    /**
     * Each flag below is set in a finally block, so it becomes true even when its load throws, and
     * that load is not retried.
     */
    private boolean declaredFieldsLoaded = false;
    private boolean allFieldsLoaded = false;
    private boolean declaredMethodsLoaded = false;
    private boolean allMethodsLoaded = false;
    private boolean constructorsLoaded = false;
    private boolean superClassesLoaded = false;
    private List<ClassHandler> superClassList;
    private Map<MethodSignature, MethodHandler> declaredMethodCache;
    /**
     * Results of hierarchy-wide method lookups. A key mapped to null records a confirmed absence,
     * which findMethodCached turns into NoSuchMethodException.
     */
    private Map<MethodSignature, MethodHandler> methodLookupCache;
    /**
     * Signatures known to be missing. Method and constructor lookups share this set, and every
     * entry is a copy because callers pass the scratch signature.
     */
    private Set<MethodSignature> missingSignatures = new ListenerSet();
    /**
     * Constructors keyed by a signature whose name is the class's simple name.
     */
    private Map<MethodSignature, ConstructorHandler> declaredConstructorCache;

    @Override
    public String getSimpleName() {
        // For "a.b.Outer" this gives "Outer". A name with no dot is returned whole.
        String name = getName();
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            return name.substring(index + 1);
        }
        return name;
    }

    @Override
    public String getPackage() {
        // find the top most declaring class
        ClassHandler top = this;
        // Nested classes take their package from the outermost declaring class, so the walk climbs
        // declaring classes until none is left.
        ClassHandler declaringClass = top.getDeclaringClass();
        while (declaringClass != null) {
            top = declaringClass;
            declaringClass = top.getDeclaringClass();
        }
        String name = getClassName(top);
        int i = name.lastIndexOf('.');
        // The test is i > 0 rather than i >= 0, so a name without a dot, or one whose only dot is
        // the first character, gives the empty package.
        if (i > 0) {
            return name.substring(0, i);
        }
        return "";
    }

    @Override
    public FieldHandler getField(String name) throws NoSuchFieldException {
        if (name != null) {
            // The merged map holds declared fields, fields cached from earlier inherited hits and,
            // once loadAllFields has run, every field in the hierarchy.
            FieldHandler fh = fields.get(name);
            if (fh != null) {
                return fh;
            }
            // The search runs only while the merged map may still be incomplete and the name has
            // not already failed a full search. Otherwise it falls straight through to the throw
            // below.
            if (!allFieldsLoaded && (missingFieldNames == null || !missingFieldNames.contains(name))) {
                try {
                    fh = lookupDeclaredField(name);
                    if (fh != null) {
                        return fh;
                    }
                } catch (NoSuchFieldException nsfe) {
                    // Ignore
                }
                // The first super class that has the field wins, and each super runs its own
                // getField with its own caches.
                Iterator<ClassHandler> supers = iteratorOfSuperClasses();
                while (supers.hasNext()) {
                    ClassHandler supr = supers.next();
                    try {
                        fh = supr.getField(name);
                        break;
                    } catch (NoSuchFieldException nsfe) {
                        // Try the next
                    }
                }
                if (fh != null) {
                    // An inherited hit is stored only in the merged map, not in the declared
                    // cache, so getDeclaredField on this class still fails for it.
                    fields.put(name, fh);
                    return fh;
                }
                markFieldMissing(name);
            }
            // A debug-mode exception names the class and field. Otherwise the shared instance is
            // thrown.
            if (getFeatureAccessModule().isDebuggingEnabled()) {
                throw new NoSuchFieldException("None of the field types was found for field " + getName() + "." + name);
            } else {
                throw sharedNoSuchFieldException;
            }
        } else if (getFeatureAccessModule().isDebuggingEnabled()) {
            throw new NoSuchFieldException("field name cannot be null");
        } else {
            throw sharedNoSuchFieldException;
        }
    }

    private void markFieldMissing(String name) {
        if (missingFieldNames == null) {
            missingFieldNames = new LinkedHashSet<String>();
        }
        missingFieldNames.add(name);
    }

    /**
     * Looks only at fields declared by this class and never searches super classes. A null name
     * and a missing field both end in NoSuchFieldException.
     */
    public FieldHandler getDeclaredField(String name) throws NoSuchFieldException {
        if (name != null) {
            FieldHandler fh = lookupDeclaredField(name);
            if (fh == null) {
                if (getFeatureAccessModule().isDebuggingEnabled()) {
                    throw new NoSuchFieldException("None of the field types was found for field " + getName() + "." + name);
                } else {
                    throw sharedNoSuchFieldException;
                }
            }
            return fh;
        } else {
            if (getFeatureAccessModule().isDebuggingEnabled()) {
                throw new NoSuchFieldException("field name cannot be null");
            } else {
                throw sharedNoSuchFieldException;
            }
        }
    }

    /**
     * Double-checked fill of the declared cache. The unlocked reads return quickly for known names
     * and known failures. After the lock is taken, the same checks run again in case another
     * thread filled the entry in the meantime.
     */
    protected FieldHandler lookupDeclaredField(String fieldName) throws NoSuchFieldException {
        if (unresolvedFieldNames != null && unresolvedFieldNames.contains(fieldName)) {
            return null;
        }
        FieldHandler fh = declaredFieldCache.get(fieldName);
        // Once the declared fields have been fully loaded, a cache miss means no such field, and
        // no hook is called.
        if (fh == null && !declaredFieldsLoaded) {
            boolean locked = acquire();
            try {
                if (locked) {
                    fh = declaredFieldCache.get(fieldName);
                    if (fh != null || unresolvedFieldNames != null && unresolvedFieldNames.contains(fieldName)) {
                        return fh;
                    }
                }
                // This call is provided with the write lock acquired.
                fh = createFieldHandler(fieldName);
                cacheFieldHandler(fieldName, fh);
            } finally {
                // The finally block also runs when createFieldHandler throws, so a name that fails
                // by exception is marked unresolved just like one that yields null. release runs
                // on every path, including the early return above.
                if (fh == null) {
                    markFieldUnresolved(fieldName);
                }
                release();
            }
        }
        return fh;
    }

    private void markFieldUnresolved(String fieldName) {
        if (unresolvedFieldNames == null) {
            unresolvedFieldNames = new ListenerSet();
        }
        unresolvedFieldNames.add(fieldName);
    }

    public Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException {
        // Only non-singleton classes are instantiated here. The no-argument constructor is looked
        // up through getConstructor, so its caches apply.
        if (!isSingleton()) {
            return getConstructor().newInstance();
        } else {
            throw new UnsupportedOperationException("No implementation to get the instance of the singleton provided!");
        }
    }

    /**
     * Stores the handler in both the declared cache and the merged map, so getField sees it
     * without searching.
     */
    protected void cacheFieldHandler(String name, FieldHandler fh) {
        declaredFieldCache.put(name, fh);
        fields.put(name, fh);
    }

    @Override
    public FeatureAccessModule getFeatureAccessModule() {
        return featureAccessModule;
    }

    @Override
    public ClassHandlerFactory getClassHandlerFactory() {
        return classHandlerFactory;
    }

    private MethodHandler addListenerMethod;
    private FeatureAccessModule featureAccessModule;
    private ClassHandlerFactory classHandlerFactory;
    private final String name;

    protected abstract FieldHandler createFieldHandler(String name) throws NoSuchFieldException;

    public Iterator<FeatureHandler> iterator() {
        // Walks every field first and every method after, each list being the full inherited one
        // loaded on demand.
        ChainedIterator<FeatureHandler> iterator = new ChainedIterator<FeatureHandler>(new Iterator[0]);
        iterator.append(iteratorOfFields());
        iterator.append(iteratorOfMethods());
        return iterator;
    }

    /**
     * Merged view of declared and inherited fields in insertion order. Declared fields are added
     * before inherited ones, so a subclass field hides a super-class field of the same name.
     */
    private Map<String, FieldHandler> fields = new LinkedHashMap<String, FieldHandler>();
    /**
     * Full method list, rebuilt by loadAllMethods. It stays null until that has run.
     */
    private List<MethodHandler> methods;

    @Override
    public Iterator<FieldHandler> iteratorOfFields() {
        loadAllFields();
        final Iterator<FieldHandler> fhiter = fields.values().iterator();
        return fhiter;
    }

    protected void loadAllFields() {
        // The containsKey checks keep whatever entry is already present for a name. Entries cached
        // earlier by getField and declared fields therefore take precedence over super-class
        // fields added later.
        if (!allFieldsLoaded) {
            try {
                if (fields == null) {
                    fields = new LinkedHashMap<String, FieldHandler>();
                }
                Iterator<FieldHandler> declaredFields = iteratorOfDeclaredFields();
                while (declaredFields.hasNext()) {
                    FieldHandler fieldHandler = declaredFields.next();
                    String fieldName = fieldHandler.getName();
                    if (!fields.containsKey(fieldName)) {
                        fields.put(fieldName, fieldHandler);
                    }
                }
                Iterator<ClassHandler> supers = iteratorOfSuperClasses();
                while (supers.hasNext()) {
                    ClassHandler supr = supers.next();
                    // Each super class supplies its own merged field list, so deeper ancestors are
                    // covered through it.
                    Iterator<FieldHandler> itfh = supr.iteratorOfFields();
                    while (itfh.hasNext()) {
                        FieldHandler fh = itfh.next();
                        String fieldName = fh.getName();
                        if (!fields.containsKey(fieldName)) {
                            fields.put(fieldName, fh);
                        }
                    }
                }
            } finally {
                allFieldsLoaded = true;
            }
        }
    }

    public Iterator<FieldHandler> iteratorOfDeclaredFields() {
        loadDeclaredFields();
        return declaredFieldValues();
    }

    protected Iterator<FieldHandler> declaredFieldValues() {
        if (declaredFieldCache != null) {
            return declaredFieldCache.values().iterator();
        }
        return IteratorUtils.emptyIterator();
    }

    public void serialize(final Object value, BinaryOutputStream outputStream) throws IOException, SerializationNotSupportedException, ClassCastException {
        // The value is written as UTF-8 text by the Writer-based serialize, and a single zero byte
        // then marks the end of the text in the stream.
        serialize(value, new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
        // Terminate the text with a zero byte
        outputStream.write(0);
    }

    public Object deserialize(BinaryInputStream inputStream) throws IOException {
        final InputStreamReader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
        StringBuilder builder = new StringBuilder();
        int r;
        // Read until a zero character or the end of the stream
        while ((r = reader.read()) > 0) {
            char c = (char) r;
            builder.append(c);
        }
        String imagePayload = builder.toString();
        // The collected text is passed to the String-based deserialize, which builds the object.
        final Object object = deserialize(imagePayload);
        return object;
    }

    /**
     * Runs loadDeclaredFieldsImpl at most once. The flag is set even if it throws.
     */
    protected void loadDeclaredFields() {
        if (!declaredFieldsLoaded) {
            try {
                loadDeclaredFieldsImpl();
            } finally {
                declaredFieldsLoaded = true;
            }
        }
    }

    @Override
    public Iterator<MethodHandler> iteratorOfMethods() {
        loadAllMethods();
        final Iterator<MethodHandler> iterator = methods.iterator();
        return iterator;
    }

    /**
     * Walks each super class's full method list and adds a method that no earlier entry matches by
     * signature. The map starts with the declared methods and is filled in super-class order, so
     * the most derived method comes first. A method whose signature is already present is still
     * listed when either side is private, or when either side is package-private and the two
     * classes sit in different packages.
     */
    private void collectInheritedMethods(Map<MethodSignature, MethodHandler> allMethodsMap) {
        // One scratch key is refilled for every probe. Only a miss allocates a fresh key to store.
        MethodSignature localSig = new MethodSignature();
        Iterator<ClassHandler> supers = iteratorOfSuperClasses();
        while (supers.hasNext()) {
            ClassHandler supr = supers.next();
            Iterator<MethodHandler> i = supr.iteratorOfMethods();
            while (i.hasNext()) {
                MethodHandler mh = i.next();
                localSig = fillSignatureNamed(localSig, mh.getName(), mh.getParameterTypes());
                MethodHandler declaredParent = allMethodsMap.get(localSig);
                if (declaredParent == null) {
                    // no methods found yet with this signature. Add it to the result
                    MethodSignature sigKey = new MethodSignature();
                    sigKey = fillSignatureNamed(sigKey, localSig.methodName, localSig.parameterTypes);
                    // A new inherited signature is also put into the lookup cache, so a later
                    // getMethod for it hits findMethodCached without a search.
                    allMethodsMap.put(sigKey, mh);
                    cacheMissingMethod(sigKey, mh);
                    methods.add(mh);
                    continue;
                }
                // In the private and package cases only the list grows. The map keeps the first
                // entry, so later super classes are still compared against the more derived
                // method.
                if (mh.getVisibility() == Visibility.PRIVATE || declaredParent.getVisibility() == Visibility.PRIVATE) {
                    // always add the private method if a private method with
                    // the same signature is declared in one of the classes
                    // higher in a class hierarchy. Private methods are not
                    // regarded as overridden.
                    methods.add(mh);
                } else if ((mh.getVisibility() == Visibility.PACKAGE || declaredParent.getVisibility() == Visibility.PACKAGE)
                        && !mh.getClassHandler().getPackage().equals(declaredParent.getClassHandler().getPackage())) {
                    // Add the package private method
                    methods.add(mh);
                } else {
                    // Consider the parent method as overriding -> The local method can be ignored
                }
            }
        }
    }

    /**
     * Declared methods only, loaded once through the hook.
     */
    public Iterator<MethodHandler> iteratorOfDeclaredMethods() {
        loadDeclaredMethods();
        return declaredMethodValues();
    }

    protected Iterator<MethodHandler> declaredMethodValues() {
        if (declaredMethodCache != null) {
            return declaredMethodCache.values().iterator();
        }
        return IteratorUtils.emptyIterator();
    }

    protected void loadDeclaredMethods() {
        if (!declaredMethodsLoaded) {
            try {
                loadDeclaredMethodsImpl();
            } finally {
                declaredMethodsLoaded = true;
            }
        }
    }

    /**
     * Declared methods are listed first and inherited ones after, with the map used to detect
     * overrides.
     */
    protected void loadAllMethods() {
        if (!allMethodsLoaded) {
            try {
                methods = new LinkedList<MethodHandler>();
                Map<MethodSignature, MethodHandler> allMethodsMap = new LinkedHashMap<MethodSignature, MethodHandler>();
                loadDeclaredMethods();
                if (declaredMethodCache != null) {
                    methods.addAll(declaredMethodCache.values());
                    allMethodsMap.putAll(declaredMethodCache);
                }
                collectInheritedMethods(allMethodsMap);
            } finally {
                // After this flag is set, findMethodCached treats a lookup-cache miss as a
                // definite absence.
                allMethodsLoaded = true;
            }
        }
    }

    @Override
    public Iterator<ClassHandler> iteratorOfSuperClasses() {
        // Super classes load once. addSuperClass fills superClassList, and a class with no super
        // classes yields an empty iterator.
        if (!superClassesLoaded) {
            loadSuperClasses();
        }
        if (superClassList != null) {
            return superClassList.iterator();
        }
        return IteratorUtils.emptyIterator();
    }

    /**
     * The constructor key uses the class's simple name plus the given type names, built in the
     * thread's scratch signature. A signature already known to be missing skips resolution and
     * fails in checkConstructorFound.
     */
    public ConstructorHandler getConstructor(String... parameterTypes) throws NoSuchMethodException {
        MethodSignature msig = signatureHolder.get();
        msig = fillSignature(msig, parameterTypes);
        ConstructorHandler constr = (declaredConstructorCache != null ? declaredConstructorCache.get(msig) : null);
        if (constr == null && !missingSignatures.contains(msig)) {
            // Type names become handlers only on a cache miss. An unknown type name surfaces as
            // NoSuchMethodException.
            List<ClassHandler> parameter = resolveParameterTypes(parameterTypes);
            constr = loadConstructor(msig, parameter);
        }

        checkConstructorFound(msig, constr);
        return constr;
    }


    private void checkConstructorFound(MethodSignature msig, ConstructorHandler constr) throws NoSuchMethodException {
        if (constr == null) {
            if (getFeatureAccessModule().isDebuggingEnabled()) {
                throw new NoSuchMethodException("Constructor " + msig + " not declared in class " + getName());
            } else {
                throw sharedNoSuchMethodException;
            }
        }
    }


    /**
     * The lock-holding part of the constructor lookup. It checks the cache and missing set again,
     * and a NoSuchMethodException from the hook records the signature as missing before it is
     * rethrown.
     */
    private ConstructorHandler loadConstructor(MethodSignature msig, List<ClassHandler> parameter) throws NoSuchMethodException {
    	
        boolean locked = acquire();
        ConstructorHandler constr;
        try {
            if (locked) {
                constr = (declaredConstructorCache != null ? declaredConstructorCache.get(msig) : null);
                if (constr != null || missingSignatures.contains(msig)) {
                    return constr;
                }
            }
			try {
				constr = createConstructor(parameter);
			} catch (NoSuchMethodException e) {
                missingSignatures.add(msig.copy());
				throw e;
			} 
			// msig is the caller's scratch signature. copySignature still shares its array, but
			// cacheConstructor copies the key before storing it.
			cacheConstructor(copySignature(new MethodSignature(), msig), constr);
			
			return constr;
        } finally {
            release();
        }
    }

    /**
     * Same flow as the string overload, except the key's parameter names come from the handlers
     * through getClassName, so no resolution step is needed.
     */
    @Override
    public ConstructorHandler getConstructor(List<ClassHandler> parameter) throws NoSuchMethodException {
        MethodSignature msig = signatureHolder.get();
        msig = fillSignatureFromHandlers(msig, parameter);
        ConstructorHandler constr = (declaredConstructorCache != null ? declaredConstructorCache.get(msig) : null);
        if (constr == null && !missingSignatures.contains(msig)) {
            constr = loadConstructor(msig, parameter);
        }

        checkConstructorFound(msig, constr);
        return constr;
    }

    public Iterator<ConstructorHandler> iteratorOfConstructors() {
        // The flag is set before the hook runs, so a call that re-enters this method during
        // loading returns whatever is cached so far instead of loading again.
        if (!constructorsLoaded) {
            constructorsLoaded = true;
            loadConstructorsImpl();
        }
        return constructorValues();
    }

    protected Iterator<ConstructorHandler> constructorValues() {
        if (declaredConstructorCache != null) {
            return declaredConstructorCache.values().iterator();
        }
        return IteratorUtils.emptyIterator();
    }

    /**
     * Calls the bean's one-argument addPropertyChangeListener. The handler is looked up through
     * getMethod, so inherited methods count, and it is kept for later calls. A class without the
     * method turns the lookup failure into UnsupportedOperationException.
     */
    public void addPropertyChangeListener(Object bean, PropertyChangeListener listener) {
        try {
            if (addListenerMethod == null) { // not thread safe
                addListenerMethod = getMethod("addPropertyChangeListener", PropertyChangeListener.class.getName());
            }
            addListenerMethod.invoke(bean, new Object[]{listener});
        } catch (NoSuchMethodException nsme) {
            throw new UnsupportedOperationException(nsme);
        }
    }

    public void addPropertyChangeListener(Object bean, String property, PropertyChangeListener listener) {
        try {
            // Unlike the one-argument form, this lookup is not kept in a field. It relies on the
            // method caches each time.
            MethodHandler mh = getMethod("addPropertyChangeListener", String.class.getName(), PropertyChangeListener.class.getName());
            mh.invoke(bean, new Object[]{property, listener});
        } catch (NoSuchMethodException nsme) {
            throw new UnsupportedOperationException(nsme);
        }
    }

    public void removePropertyChangeListener(Object bean, PropertyChangeListener listener) {
        try {
            MethodHandler mh = getMethod("removePropertyChangeListener", PropertyChangeListener.class.getName());
            mh.invoke(bean, new Object[]{listener});
        } catch (NoSuchMethodException nsme) {
            throw new UnsupportedOperationException(nsme);
        }
    }

    /**
     * Lets a caller install or clear a field by hand. Clearing marks the name unresolved and
     * removes it from both maps, so later lookups fail without calling createFieldHandler.
     */
    public void setFieldHandler(String name, FieldHandler fieldHandler) {
        if (fieldHandler != null) {
            if (unresolvedFieldNames != null) {
                unresolvedFieldNames.remove(name);
            }
            cacheFieldHandler(name, fieldHandler);
        } else {
            markFieldUnresolved(name);
            declaredFieldCache.remove(name);
            if (fields != null) {
                fields.remove(name);
            }
        }
    }

    /**
     * Installs or clears a declared method under the given signature. Clearing marks the signature
     * missing and drops the removed handler from the full method list if that list has been built.
     * The lookup cache is left untouched.
     */
    public void setMethodHandler(MethodHandler methodHandler, String name, String... parameterTypes) {
        MethodSignature msig = new MethodSignature();
        msig = fillSignatureNamed(msig, name, parameterTypes);
        if (methodHandler != null) {
            if (missingSignatures != null) {
                missingSignatures.remove(msig);
            }
            cacheDeclaredMethod(msig, methodHandler);
        } else {
            missingSignatures.add(msig.copy());
            MethodHandler removed = declaredMethodCache != null ? declaredMethodCache.remove(msig) : null;
            if (methods != null) {
                methods.remove(removed);
            }
        }
    }

    public boolean isPlain() {
        return false;
    }

    /**
     * Resolves each type name through the registry and calls the hook directly, bypassing every
     * constructor cache and the missing set.
     */
    @Deprecated
    protected ConstructorHandler getConstructorByNames(String... parameterTypes) throws NoSuchMethodException, ClassNotFoundException {
        List<ClassHandler> parameter = new ArrayList<ClassHandler>(parameterTypes.length);
        for (String name : parameterTypes) {
            parameter.add(resolveClassHandlerByName(name));
        }
        return createConstructor(parameter);
    }

    protected abstract ConstructorHandler createConstructor(List<ClassHandler> parameter) throws NoSuchMethodException;

    protected abstract void loadSuperClassesImpl();

    /**
     * Locked, double-checked load. The flag is set in the finally block, so a failing
     * loadSuperClassesImpl still counts as loaded and leaves only the super classes added before
     * the failure.
     */
    private void loadSuperClasses() {
        acquire();
        try {
            if (superClassesLoaded) {
                return;
            }
            loadSuperClassesImpl();
        } finally {
            superClassesLoaded = true;
            release();
        }
    }

    protected abstract void loadDeclaredFieldsImpl();

    protected abstract void loadDeclaredMethodsImpl();

    protected abstract void loadConstructorsImpl();

    /**
     * Only reads the declared-method cache for the signature. It creates nothing and changes no
     * state.
     */
    protected MethodHandler setState(MethodSignature msig) {
        MethodHandler mh = declaredMethodCache != null ? declaredMethodCache.get(msig) : null;
        return mh;
    }

    protected Iterator<Map.Entry<MethodSignature, MethodHandler>> declaredMethodEntries() {
        if (declaredMethodCache != null) {
            return declaredMethodCache.entrySet().iterator();
        }
        return IteratorUtils.emptyIterator();
    }

    protected FieldHandler getCachedField(String name) {
        FieldHandler fh = (declaredFieldCache != null ? declaredFieldCache.get(name) : null);
        return fh;
    }

    /**
     * Only reads the constructor cache for the signature, returning null when absent. Nothing is
     * created.
     */
    protected ConstructorHandler initIfAbsent(MethodSignature msig) {
        ConstructorHandler constr = (declaredConstructorCache != null ? declaredConstructorCache.get(msig) : null);
        return constr;
    }

    /**
     * Each thread reuses a single MethodSignature as the lookup key, so probes allocate nothing.
     * The object is overwritten by the next lookup on that thread, which is why every stored key
     * is copied.
     */
    private final ThreadLocal<MethodSignature> signatureHolder = new ThreadLocal<MethodSignature>() {
        protected MethodSignature newSignature() {
            return new MethodSignature();
        }

        @Override
        protected MethodSignature initialValue() {
            return newSignature();
        }
    };

    /**
     * Declared-only lookup by handler list. It checks the missing set, then the declared cache,
     * and calls the hook only while the declared methods are not fully loaded. A null name leaves
     * msig null, which checkMethodFound reports first.
     */
    public MethodHandler findDeclaredMethod(String name, List<ClassHandler> parameter) throws NoSuchMethodException {
        MethodHandler mh = null;
        MethodSignature msig = null;
        if (name != null) {
            msig = signatureHolder.get();
            msig = fillSignatureFromClasses(msig, name, parameter);
            if (!missingSignatures.contains(msig)) {
                mh = declaredMethodCache != null ? declaredMethodCache.get(msig) : null;
                if (mh == null && !declaredMethodsLoaded) {
                    mh = loadMethod(name, msig, parameter);
                }
            }
        }

        checkMethodFound(name, msig, mh);
        return mh;
    }


    private void checkMethodFound(String name, MethodSignature msig, MethodHandler mh) throws NoSuchMethodException {
        // The name check comes first, so msig is only read when a name was given and the signature
        // was filled.
        if (name == null) {
            if (getFeatureAccessModule().isDebuggingEnabled()) {
                throw new NoSuchMethodException("method name cannot be null");
            } else {
                throw sharedNoSuchMethodException;
            }
        }
        if (mh == null) {
            if (getFeatureAccessModule().isDebuggingEnabled()) {
                throw new NoSuchMethodException("Method " + msig + " not declared in class " + getName());
            } else {
                throw sharedNoSuchMethodException;
            }
        }
    }

    /**
     * Declared-only lookup by type names. Names are resolved to handlers only when the hook must
     * be called.
     */
    public MethodHandler getDeclaredMethod(String name, String... parameterTypes) throws NoSuchMethodException {
        MethodHandler mh = null;
        MethodSignature msig = null;
        if (name != null) {
            msig = signatureHolder.get();
            msig = fillSignatureNamed(msig, name, parameterTypes);
            if (!missingSignatures.contains(msig)) {
                mh = declaredMethodCache != null ? declaredMethodCache.get(msig) : null;
                if (mh == null && !declaredMethodsLoaded) {
                    List<ClassHandler> parameter = resolveParameterTypes(parameterTypes);
                    mh = loadMethod(name, msig, parameter);
                }
            }
        }

        checkMethodFound(name, msig, mh);
        return mh;
    }


    private List<ClassHandler> resolveParameterTypes(String... parameterTypes) throws NoSuchMethodException {
        List<ClassHandler> parameter;
        try {
            // Type names are turned into handlers in the context of this class, and a
            // ClassNotFoundException becomes NoSuchMethodException.
            parameter = ParameterTypeResolver.resolve(this, parameterTypes);
        } catch (ClassNotFoundException cnfe) {
            if (getFeatureAccessModule().isDebuggingEnabled()) {
                NoSuchMethodException e = new NoSuchMethodException("Class of a parameter not found: " + cnfe.getMessage());
                e.initCause(cnfe);
                throw e;
            } else {
                throw sharedNoSuchMethodException;
            }
        }
        return parameter;
    }


    /**
     * Double-checked call of createMethod for a declared method. Known-missing signatures and a
     * fully loaded declared set both return without calling the hook.
     */
    protected MethodHandler loadMethod(String name, MethodSignature msig, List<ClassHandler> parameter) throws NoSuchMethodException {
        if (missingSignatures.contains(msig)) {
            return null;
        }
        MethodHandler mh;

        mh = declaredMethodCache != null ? declaredMethodCache.get(msig) : null;
        if (mh == null && !declaredMethodsLoaded) {
            boolean locked = acquire();
            try {
                if (locked) {
                    // recheck
                    mh = declaredMethodCache != null ? declaredMethodCache.get(msig) : null;
                    if (mh != null || declaredMethodsLoaded || missingSignatures.contains(msig)) {
                        return mh;
                    }
                }
				try {
					mh = createMethod(name, parameter);
					// The stored key is rebuilt from the handlers' names through getClassName, not
					// taken from msig, so it follows this class's naming of parameter types.
					cacheDeclaredMethod(fillSignatureFromClasses(new MethodSignature(), name, parameter), mh);
                    return mh;
				} finally {
                    // The finally block also runs when createMethod throws, so that signature is
                    // remembered as missing before the exception propagates.
                    if (mh == null) {
                        missingSignatures.add(msig.copy());
                    }
				}
            } finally {
                release();
            }
        }
        return mh;
    }

    @Deprecated
    protected MethodHandler loadMethodByNames(String name, String... parameterTypes) throws NoSuchMethodException, ClassNotFoundException {
        // Resolves each type name through the registry and calls createMethod directly, with no
        // caching or missing-signature bookkeeping.
        List<ClassHandler> parameter = new ArrayList<ClassHandler>(parameterTypes.length);
        for (String pname : parameterTypes) {
            parameter.add(resolveClassHandlerByName(pname));
        }
        return createMethod(name, parameter);
    }

    protected abstract MethodHandler createMethod(String name, List<ClassHandler> parameter) throws NoSuchMethodException;

    @Override
    public MethodHandler getMethod(String name, String... parameterTypes) throws NoSuchMethodException {
        MethodHandler mh = null;
        MethodSignature msig = null;
        if (name != null) {
            msig = signatureHolder.get();
            msig = fillSignatureNamed(msig, name, parameterTypes);
            mh = findMethodCached(msig);
            if (mh != null) {
                return mh;
            }
            List<ClassHandler> parameter = resolveParameterTypes(parameterTypes);
            mh = lookupMethod(msig, parameter);
        }

        checkMethodFound(name, msig, mh);
        return mh;
    }

    /**
     * Under the lock it checks the caches again, tries this class's declared method and then asks
     * each super class in order, stopping at the first hit. The outcome, null included, goes into
     * the lookup cache, so the next request with the same signature either hits or fails in
     * findMethodCached without searching.
     */
    protected MethodHandler lookupMethod(MethodSignature msig, List<ClassHandler> parameter) throws NoSuchMethodException {
        MethodHandler mh;
        acquire();
        try {
            mh = findMethodCached(msig);
            if (mh != null) {
                return mh;
            }
            try {
                mh = loadMethod(msig.methodName, msig, parameter);
                if (mh != null) {
                    return mh;
                }
            } catch (NoSuchMethodException e) {
                // method will be searched in the rest of the class hierarchy
            }
            Iterator<ClassHandler> supers = iteratorOfSuperClasses();
            while (mh == null && supers.hasNext()) {
                ClassHandler supr = supers.next();
                try {
                    // The super class gets the handler list, so its lookup needs no name
                    // resolution and applies its own caches.
                    mh = supr.getMethod(msig.methodName, parameter);
                } catch (NoSuchMethodException nsme) {
                }
            }
            cacheMissingMethod(copySignature(new MethodSignature(), msig), mh);
        } finally {
            release();
        }
        return mh;
    }


    /**
     * Returns a handler from the declared cache or the lookup cache. It throws when the absence is
     * already known: the lookup cache holds null for the key, or all methods are loaded and the
     * key is absent. Null means nothing is known yet.
     */
    private MethodHandler findMethodCached(MethodSignature msig) throws NoSuchMethodException {
        MethodHandler mh = declaredMethodCache != null ? declaredMethodCache.get(msig) : null;
        if (mh != null) {
            return mh;
        }
        if (methodLookupCache != null) {
            mh = methodLookupCache.get(msig);
            if (mh != null) {
                return mh;
            } else if (allMethodsLoaded || methodLookupCache.containsKey(msig)) {
                // method is not defined by the class and/or its parents
                if (getFeatureAccessModule().isDebuggingEnabled()) {
                    throw new NoSuchMethodException("Method " + msig + " not declared in class " + getName());
                } else {
                    throw sharedNoSuchMethodException;
                }
            }
        }
        return mh;
    }


    /**
     * The key is copied because callers may pass a signature that shares its array with the
     * scratch key. Despite the name, found handlers are stored here too.
     */
    private void cacheMissingMethod(MethodSignature key, MethodHandler mh) {
        if (methodLookupCache == null) {
            methodLookupCache = new LinkedHashMap<MethodSignature, MethodHandler>();
        }
        methodLookupCache.put(key.copy(), mh);
    }

    /**
     * Same as the name-based overload, but the key's parameter names come from the handlers, and
     * nothing needs resolving.
     */
    @Override
    public MethodHandler getMethod(String name, List<ClassHandler> parameter) throws NoSuchMethodException {
        MethodHandler mh = null;
        MethodSignature msig = null;
        if (name != null) {
            msig = signatureHolder.get();
            msig = fillSignatureFromClasses(msig, name, parameter);
            mh = findMethodCached(msig);
            if (mh != null) {
                return mh;
            }
            mh = lookupMethod(msig, parameter);
        }

        checkMethodFound(name, msig, mh);
        return mh;
    }

    /**
     * Constructor keys use the class's simple name, as in "Foo(int)" for class "a.b.Foo".
     */
    protected MethodSignature fillSignature(MethodSignature msig, String... parameterTypes) {
        return fillSignatureNamed(msig, getSimpleName(), parameterTypes);
    }

    protected MethodSignature fillSignatureFromHandlers(MethodSignature msig, List<ClassHandler> parameter) {
        return fillSignatureFromClasses(msig, getSimpleName(), parameter);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class ").append(getName());
        return builder.toString();
    }

    /**
     * Builds the key from a handler's own name and parameter types. A null handler throws
     * NullPointerException.
     */
    protected MethodSignature signatureOf(MethodSignature msig, MethodHandler mh) {
        if (mh == null) {
            throw new NullPointerException();
        }
        return fillSignatureNamed(msig, mh.getName(), mh.getParameterTypes());
    }

    /**
     * Refills the given signature in place and keeps the array by reference. Callers copy the
     * result before storing it.
     */
    protected MethodSignature fillSignatureNamed(MethodSignature msig, String name, String... parameterTypes) {
        if (name == null) {
            throw new NullPointerException();
        }
        msig.methodName = name;
        msig.parameterTypes = parameterTypes;
        return msig;
    }

    protected MethodSignature fillSignatureFromClasses(MethodSignature msig, String name, List<ClassHandler> parameter) {
        if (name == null) {
            throw new NullPointerException();
        }
        // Parameter names come from getClassName, which subclasses may override, so keys built
        // from handlers match the names used when caching.
        String[] p = new String[parameter.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = getClassName(parameter.get(i));
        }
        return fillSignatureNamed(msig, name, p);
    }

    protected String getClassName(ClassHandler ch) {
        return ch.getName();
    }

    /**
     * Copies the name and the array reference only. The caching methods call copy on the key to
     * get their own array.
     */
    protected MethodSignature copySignature(MethodSignature to, MethodSignature from) {
        to.methodName = from.methodName;
        to.parameterTypes = from.parameterTypes;
        return to;
    }

    /**
     * Every declared method key is stored as a copy.
     */
    protected void cacheDeclaredMethod(MethodSignature msig, MethodHandler mh) {
        if (declaredMethodCache == null) {
            declaredMethodCache = new ConcurrentHashMap<MethodSignature, MethodHandler>();
        }
        // make sure the parametertypes array is not changed outside
        declaredMethodCache.put(msig.copy(), mh);
    }

    /**
     * Super classes are kept in the order added, which decides which super class wins in field and
     * method searches.
     */
    protected void addSuperClass(ClassHandler superClass) {
        if (superClassList == null) {
            superClassList = new ArrayListImpl<ClassHandler>();
        }
        superClassList.add(superClass);
    }

    protected void cacheConstructor(MethodSignature msig, ConstructorHandler constr) {

        if (declaredConstructorCache == null) {
            declaredConstructorCache = new ConcurrentHashMap<MethodSignature, ConstructorHandler>();
        }
        // make sure the parametertypes array is not changed outside
        declaredConstructorCache.put(msig.copy(), constr);
    }

    @Override
    public boolean isAssignableFrom(ClassHandler cls) throws UnsupportedOperationException {
        if (this.equals(cls)) {
            return true;
        }
        Iterator<ClassHandler> i = cls.iteratorOfSuperClasses();
        while (i.hasNext()) {
            if (this.isAssignableFrom(i.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public and unknown visibility are visible to all. Private is visible when this handler is
     * the feature's class or one of its enclosing classes, found by identity along
     * getDeclaringClass. Protected is visible from a subclass or the same package, package-private
     * only from the same package, and any other value is not visible.
     */
    public boolean isVisibleTo(FeatureHandler mutator) {
        Visibility visibility = mutator.getVisibility();
        if (visibility == Visibility.PUBLIC || visibility == Visibility.UNKNOWN) {
            // return true for unknown
            return true;
        }
        if (visibility == Visibility.PRIVATE) {
            ClassHandler cls = mutator.getClassHandler();
            while (cls != null && cls != this) {
                cls = cls.getDeclaringClass();
            }
            if (cls == this) {
                return true;
            }
        } else if (visibility == Visibility.PROTECTED && mutator.getClassHandler().isAssignableFrom(this)) {
            // return true for protected access from subclass
            return true;
        } else if (visibility == Visibility.PROTECTED || visibility == Visibility.PACKAGE) {
            // otherwise accessible only from the same package
            return this.getPackage().equals(mutator.getClassHandler().getPackage());
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof ClassHandler) {
            return getName().equals(((ClassHandler) other).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public String getName() {
        return name;
    }


	/**
	 * Always returns true and ignores its argument.
	 */
	public boolean undelete(Object listener) {
		return true;
	}
}
