/*
 * Adapts a java.lang.Class to the feature-access model by loading supertypes, declared methods,
 * public constructors and fields through reflection on demand. Each class those members reference
 * is registered with the factory when the factory is a ClassHandlerRegistry. prepare runs a
 * bytecode analysis once to attach parameter names and to link reference fields to their opposite
 * reference. A class may be a singleton, found through a static "get" method when no non-private
 * constructor exists, and newInstance, deserialize and readValue then return that value.
 * Serializable values are written as "S:"-prefixed hex text or as a marker byte plus length and
 * serialization bytes, using static streams that a class-wide flag guards.
 */
package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.ParameterizedFeatureHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.features.error.SerializationNotSupportedException;
import com.velmetia.features.io.PositionTrackingInputStream;
import com.velmetia.features.io.PositionTrackingOutputStream;
import com.velmetia.features.AbstractClassHandler.MethodSignature;
import com.velmetia.obf.access.AccessDescriptor;
import com.velmetia.obf.access.AccessMarker;
import com.velmetia.obf.analysis.BytecodeAnalyzer;
import com.velmetia.fieldaccess.AbstractReferenceField;
import com.velmetia.fieldaccess.AnnotatedFieldResolver;
import com.velmetia.fieldaccess.SpecConfigurable;
import com.velmetia.lookup.TypeNames;
import com.velmetia.reflect.DirectPlainFieldHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * ClassHandler backed by a java.lang.Class, using reflection.
 */

public class ObjectClassHandler extends AnnotatedFieldResolver implements ReflectiveClassHandler {

    /**
     * Handed to the superclass through getAccessorPrefixes.
     */
    public static final String ACCESSOR_PREFIXES[] = { "get", "is", "iteratorOf" };

    /**
     * getCanonicalName can throw InternalError, and then the binary name is used. It returns null
     * for anonymous and local classes, and then the binary name is converted by
     * TypeNames.toJavaName.
     */
    public static String canonicalNameOf(Class<?> javaClass) {
        String name;
        try {
            name = javaClass.getCanonicalName();
        } catch (InternalError e) {
            // fall back to the binary name
            name = javaClass.getName();
        }
        if (name == null) {
            // classes without a canonical name
            name = TypeNames.toJavaName(javaClass.getName());
        }
        return name;
    }

    /**
     * Holds the MethodHandler of the static getter until getSingletonValue first runs, then the
     * object that getter returned, or whatever setSingleton stored; singletonChecked makes the
     * getter lookup happen at most once.
     */
    private Object singleton;
    private boolean singletonChecked;

    @Override
    public boolean isSingleton() {
        // The first call runs the lookup. Later calls only test singleton, so a non-null value
        // from setSingleton makes the class a singleton without any lookup.
        if (singleton == null && ! singletonChecked) {
            return resolveSingletonGetter();
        } else {
            return singleton != null;
        }
    }

    public boolean isAbstract() {
        return Modifier.isAbstract(javaClass.getModifiers());
    }

    public boolean isInterface() {
        return javaClass.isInterface();
    }

    /**
     * Marks the check as done before looking anything up, so a failed lookup is not repeated on
     * later isSingleton calls.
     */
    private boolean resolveSingletonGetter() {
        singletonChecked = true;
        ConstructorHandler constructor;
        try {
            constructor = getConstructor();
        } catch (NoSuchMethodException e) {
            constructor = null;
        }
        // A getter is only considered when there is no default constructor or it is private; any
        // other visible constructor means the class is not a singleton.
        if (constructor == null || constructor.getVisibility().equals(Visibility.PRIVATE)) {
            // try the static getter
            try {
                MethodHandler method = getMethod("get");
                // The "get" method must be static, so it can be invoked with a null target, and
                // must return a type this class is assignable from.
                if (method.isStatic() && isAssignableFrom(method.getType())) {
                    singleton = method;
                    return true;
                } else {
                    return false;
                }
            } catch (NoSuchMethodException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The first call replaces the stored getter with its result, so the static method is invoked
     * at most once. If it returns null, singleton becomes null, and isSingleton then reports false
     * because the check is not repeated.
     */
    public Object getSingletonValue() {
        if (singleton instanceof MethodHandler) {
            singleton = ((MethodHandler) singleton).invoke((Object) null);
        }
        return singleton;
    }

    public void setSingleton(Object singleton) {
        this.singleton = singleton;
    }

    @Override
    public Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException {
        // Singletons hand back the shared value rather than constructing a new object.
        if (isSingleton()) {
            return getSingletonValue();
        } else {
            return super.newInstance();
        }
    }

    /**
     * The "removeYou" lookup runs once per handler; when the class has no such method,
     * removeMethod stays null and deleteInstance does nothing.
     */
    private boolean removeChecked = false;

    private MethodHandler removeMethod;

    public void deleteInstance(final Object instance) throws ClassCastException, IllegalStateException {
        if (!removeChecked) {
            removeChecked = true;
            try {
                removeMethod = getMethod("removeYou");
            } catch (NoSuchMethodException e) {
                // just skip this
            }
        }
        if (removeMethod != null) {
            try {
                // An InvocationException from the delete method is rethrown as a FeatureException
                // carrying the cause.
                removeMethod.invoke(instance);
            } catch (InvocationException e) {
                throw new FeatureException("failed to call delete method", e);
            }
        }
    }

    /**
     * The reflected class that every load, instance check and annotation lookup below works on.
     */
    protected final Class<?> javaClass;

    public ObjectClassHandler(String name, DefaultFeatureAccessModule domainAccess, ClassHandlerFactory manager) throws ClassNotFoundException {
        // Loads the class by name through the factory, then continues as if the Class had been
        // given directly.
        this(loadClass(manager, name), domainAccess, manager);
    }

    /**
     * Reflective handlers already carry their Class; any other handler is resolved by loading its
     * name through its own factory.
     */
    protected static Class<?> resolveClass(ClassHandler handler)
            throws ClassNotFoundException {
        if (handler instanceof ReflectiveClassHandler) {
            return ((ReflectiveClassHandler) handler).getOwnerClass();
        } else {
            return loadClass(handler.getClassHandlerFactory(), handler.getName());
        }
    }

    private static Class<?> loadClass(ClassHandlerFactory manager, String name) throws ClassNotFoundException {
        Class<?> result;
        // Registry factories load through loadClassUsing; any other factory falls back to
        // Class.forName without an explicit loader.
        if (manager instanceof ClassHandlerRegistry) {
            result = ((AbstractClassHandlerFactory) manager).loadClassUsing(name);
        } else {
            result = ClassLoaderHandlerFactory.loadClass(name, null);
        }
        return result;
    }

    /**
     * constructs the ClassHandler of java.lang.Object, made by the module's default factory
     *
     * @param domainAccess  the module requesting the ClassHandler
     */
    public ObjectClassHandler(DefaultFeatureAccessModule domainAccess) {
        // Uses the module's default factory as the manager of the handler for Object.
        this(Object.class, domainAccess, domainAccess.getDefaultClassHandlerFactory());
    }

    /**
     * constructs a ClassHandler from a java.lang.Class
     *
     * @param javaClass     the class for which we shall get a handler
     * @param domainAccess  the module requesting the ClassHandler
     * @param manager       the factory creating class handlers
     */
    protected ObjectClassHandler(Class<?> javaClass, DefaultFeatureAccessModule domainAccess, ClassHandlerFactory manager) {
        this(javaClass, domainAccess, manager, canonicalNameOf(javaClass));
    }

    protected ObjectClassHandler(Class<?> javaClass, DefaultFeatureAccessModule domainAccess, ClassHandlerFactory manager, String name) {
        super(domainAccess, manager, name);
        this.javaClass = javaClass;
        // Registers this handler with the module for javaClass while it is still being
        // constructed.
        domainAccess.registerClassHandlerType(this, javaClass);
    }

    public Object instantiate() throws IllegalAccessException, InstantiationException {
        // Calls Class.newInstance directly, so it bypasses the singleton check in newInstance and
        // any ConstructorHandler.
        return getOwnerClass().newInstance();
    }

    @Override
    protected FieldHandler findDeclaredField(String name) throws NoSuchFieldException {
        return new DirectPlainFieldHandler(this, name, false);
    }

    @Override
    protected ConstructorHandler createConstructor(List<ClassHandler> parameterTypes) throws NoSuchMethodException {
         return new ReflectiveConstructorHandler(this, parameterTypes);
    }

    @Override
    public Class<?> getOwnerClass() {
        return javaClass;
    }

    /**
     * Set before the analysis runs, so a failing analysis is not retried and a nested call on the
     * same thread returns at once; the method is synchronized against other threads.
     */
    private boolean analyzed;

    @Override
    public synchronized void prepare() {
        if (!analyzed) {
            analyzed = true;
            try {
                BytecodeAnalyzer analyzer = new BytecodeAnalyzer(this);
                for (Iterator<ParameterizedFeatureHandler> it = analyzer.analyzedMethods(); it.hasNext(); ) {
                    ParameterizedFeatureHandler handler = it.next();
                    if (handler instanceof ReflectiveMethodHandler) {
                        ReflectiveMethodHandler methodHandler = (ReflectiveMethodHandler) handler;
                        // Parameter names come from the bytecode, because plain reflection does
                        // not supply them here.
                        methodHandler.setParameterNames(analyzer.getParameterNames(handler));
                        if (methodHandler.getAccessedField() instanceof AbstractReferenceField) {
                            AbstractReferenceField referenceField = (AbstractReferenceField) methodHandler.getAccessedField();
                            // Only reference fields that have no opposite yet are linked. The
                            // accessor's called handlers are searched for one on the field's
                            // target class that refers back to the field's owner class.
                            if (referenceField.getAssociatedReference() == null) {
                                for (FeatureHandler called : analyzer.getCalledHandlers(methodHandler)) {
                                    if (called.getClassHandler() == referenceField.getType()) {
                                        // called for its side effects only
                                        referenceField.getType().iteratorOfFields();
                                        if (called instanceof ReferenceHandler) {
                                            ReferenceHandler refHandler = (ReferenceHandler) called;
                                            if (called.getType() == referenceField.getOwnerClassHandler()) {
                                                referenceField.setAssociatedReference(refHandler);
                                            }
                                        } else if (called instanceof SpecConfigurable) {
                                            SpecConfigurable spec = (SpecConfigurable) called;
                                            if (spec.getAccessedField() instanceof ReferenceHandler) {
                                                ReferenceHandler refHandler = (ReferenceHandler) spec.getAccessedField();
                                                if (refHandler.getType() == referenceField.getOwnerClassHandler()) {
                                                    referenceField.setAssociatedReference(refHandler);
                                                }
                                            }
                                        } // else we cannot set a reference!
                                    }
                                }
                            }
                        }
                    } else if (handler instanceof ReflectiveConstructorHandler) {
                        ReflectiveConstructorHandler constructor = (ReflectiveConstructorHandler) handler;
                        constructor.setParameterNames(analyzer.getParameterNames(handler));
                    }
                }
            } catch (Throwable e) {
                // Any Throwable is logged as a warning rather than thrown; methods and
                // constructors then keep whatever parameter names they already had.
                FeatureAccessModule.LOG.log(Level.WARNING, "Analyzing byte code of " + this + " failed.", e);
            }
        }
    }


    @Override
    public boolean isAssignableFrom(ClassHandler cls) {
        // When both handlers have a Class, Java's assignability decides; a null argument gives
        // false; every other case goes to the superclass rule.
        if (cls instanceof ReflectiveClassHandler) {
            if (getOwnerClass() == null || ((ReflectiveClassHandler) cls).getOwnerClass() == null) {
                return super.isAssignableFrom(cls);
            } else {
                return getOwnerClass().isAssignableFrom(((ReflectiveClassHandler) cls).getOwnerClass());
            }
        } else if (cls == null) {
            return false;
        } else {
            return super.isAssignableFrom(cls);
        }
    }

    public boolean isInstance(Object instance) {
        return javaClass.isInstance(instance);
    }

    /**
     * Only registry factories learn about the referenced classes; other factories are left
     * untouched.
     */
    private void registerClass(Class<?> cls) {
        ClassHandlerFactory manager = getClassHandlerFactory();
        if (manager instanceof ClassHandlerRegistry) {
            ((ClassHandlerRegistry) manager).register(cls);
        }
    }

    @Override
    protected void doLoadSuperClasses() {
        try {

            Class<?> superClass = getOwnerClass().getSuperclass();
            Class<?>[] interfaces = getOwnerClass().getInterfaces();

            // getSuperclass returns null for interfaces, so an interface with no superinterfaces
            // gets Object as its supertype.
            if (superClass == null && getOwnerClass().isInterface() && interfaces.length == 0) {
                superClass = Object.class;   // Tricky: interface-types do not define the supertype Object
            }
            if (superClass != null) {
                registerClass(superClass);
                // The class is registered before its handler is requested, so a registry factory
                // already knows it when asked.
                addSuperClass(getClassHandlerForObject(superClass));
            }
            for (Class<?> interfaceClass : interfaces) {
                registerClass(interfaceClass);
                addSuperClass(getClassHandlerForObject(interfaceClass));
            }
        } catch (ClassNotFoundException ex) {
             // A class that cannot be resolved while linking supertypes is rethrown unchecked as a
             // FeatureException.
             throw new FeatureException("Classloader Problem?", ex);
        }
    }

    @Override
    protected void doLoadMethods() {
        // enter is paired with the exit in the finally block, so the two stay balanced even when
        // loading throws.
        enter();
        try {
            // getDeclaredMethods covers methods of every visibility declared in this class, but
            // none that are inherited.
            Method[] methods = getOwnerClass().getDeclaredMethods();
            // One signature object is refilled for each method, so a fresh copy is made before it
            // is used as a cache key.
            MethodSignature sig = new MethodSignature();
            for (Method method : methods) {
                if (method.isSynthetic()) {
                    // ignore synthetic methods
                    continue;
                }
                try {
                    // A reflective handler is built and cached only when attach returns null for
                    // the signature.
                    if (attach(signatureOf(sig, method.getName(), method.getParameterTypes())) == null) {
                        ReflectiveMethodHandler target = handlerFor(method);
                        cacheDeclaredMethod(copySignature(new MethodSignature(), sig), target);
                    }
                } catch (ClassNotFoundException ex) {
                    throw new RuntimeException("Classloader Problems?", ex);
                }
            }
        } finally {
            exit();
        }
    }


    @Override
    protected void doLoadConstructors() {
        enter();
        try {
            // getConstructors returns only public constructors, unlike the declared-methods scan
            // above.
            Constructor<?>[] constructors = getOwnerClass().getConstructors();
            for (Constructor<?> constructor : constructors) {
                MethodSignature sig = new MethodSignature();
                try {
                    Class<?>[] parameterTypes = constructor.getParameterTypes();
                    // Parameter classes are registered before the handler is built, so a registry
                    // factory can resolve them.
                    registerClasses(parameterTypes);
                    if (tryAttach(signatureOf(sig, constructor.getName(), parameterTypes)) == null) {
                        ReflectiveConstructorHandler target = new ReflectiveConstructorHandler(this, constructor);
                        // The cache key is built from the handler's own parameter types rather
                        // than from the scratch signature used for the lookup.
                        cacheConstructor(constructorSignature(new MethodSignature(), target.getParameterTypes()), target);
                    }
                } catch (ClassNotFoundException ex) {
                    throw new RuntimeException("Classloader Problems?", ex);
                }
            }
        } finally {
            exit();
        }
    }

    @Override
    protected MethodHandler doLoadMethod(String name, List<ClassHandler> args) throws NoSuchMethodException {
        // Builds a handler on demand for a method named with argument types that the bulk load did
        // not provide.
        return new ReflectiveMethodHandler(this, name, args).initialize();
    }

    @Override
    protected String getClassName(ClassHandler toClassHandler) {
        try {
            // Names the type of a handler through its Java class when it can be resolved, and
            // otherwise uses the superclass naming.
            return TypeNames.classNameOf(resolveClass(toClassHandler));
        } catch (ClassNotFoundException e) {
            return super.getClassName(toClassHandler);
        }
    }

    /**
     * One flag for all instances, because the output streams below are static. It is tested and
     * set under the class lock and cleared in a finally block.
     */
    private static boolean serializing = false;

    // implement dynamic serialization.
    /**
     * HexOutputStream - writes the bytes of the written data as hexadecimal digits to an Appendable.
     */
    public static class HexOutputStream extends OutputStream {

        private Appendable appendable;

        @Override
        public void write(int out) throws IOException {
            Appendable appendable = getAppendable();
            if (appendable != null) {
                // Each byte becomes two lowercase hex digits, high nibble first; for example 0xA5
                // gives 'a' then '5'. Only the low 8 bits of out are used.
                appendable.append(HEX_DIGITS[(out & 0xf0) >>> 4]);
                appendable.append(HEX_DIGITS[(out & 0x0f)]);
            }
        }

        private static final char HEX_DIGITS[] = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        /**
         * Reused between writes and grown when a block needs more than its capacity, so it always
         * holds the digits of the latest block.
         */
        private char[] charBuffer = new char[256];

        private int charCount = 0;

        /**
         * Exposes charBuffer to an Appendable without copying. Its length is charCount, and
         * subSequence throws, so the view is only passed to append(CharSequence).
         */
        private CharSequence charSequenceView = new CharSequence() {

            @Override
            public int length() {
                return charCount;
            }

            @Override
            public char charAt(int index) {
                return charBuffer[index];
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String toString() {
                return new String(charBuffer, 0, charCount);
            }
        };

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            Appendable appendable = getAppendable();
            if (appendable != null) {
                char[] buf = charBuffer;
                // Each byte needs two characters; for example a 200-byte block needs 400 and grows
                // the default 256-character buffer.
                if (buf.length < len * 2) {
                    charBuffer = buf = new char[len * 2];
                }
                int bufIdx = 0;
                for (int idx=off; idx < off + len; idx++) {
                    byte currentByte = b[idx];
                    buf[bufIdx++] = HEX_DIGITS[(currentByte & 0xF0) >>> 4];
                    buf[bufIdx++] = HEX_DIGITS[currentByte & 0x0F];
                }
                charCount = bufIdx;
                // A Writer receives the char array directly; any other Appendable receives the
                // view over the same characters.
                if (appendable instanceof Writer) {
                    ((Writer)appendable).write(buf, 0, bufIdx);
                } else {
                    appendable.append(charSequenceView);
                }
            }
        }

        public Appendable getAppendable() {
            return appendable;
        }

        public void setAppendable(Appendable appendable) {
            this.appendable = appendable;
        }

    }

    public static class HexInputStream extends InputStream {

        private Reader reader;

        public Reader getReader() {
            return reader;
        }

        public void setReader(Reader reader) {
            this.reader = reader;
        }

        /**
         * Reads two characters per byte and returns -1 if either is missing. A character below 'a'
         * is taken as a decimal digit; for example "a5" gives (10 << 4) | 5 = 165.
         */
        @Override
        public int read() throws IOException {
            int nibble1 = reader.read();
            int nibble2 = reader.read();
            if (nibble1 == -1 || nibble2 == -1) {
                return -1;
            } else {
                char char1 = (char) nibble1;
                char char2 = (char)nibble2;
                return (byte)(char1 < 'a' ? char1 - '0' : (char1 - 'a') + 10)<<4 | (byte)(char2 < 'a' ? char2 - '0' : (char2 - 'a') + 10);
            }
        }
    }

    /**
     * writes a string for this object to the appendable (if it is Serializable)
     *
     * otherwise an exception is thrown
     *
     * @param object    the object to serialize
     * @param appendable the target of the serialized value
     *
     * @throws IOException
     */
    @Override
    public void serialize(Object object, Appendable appendable) throws IOException {
        // Singletons write nothing, since deserialize returns the singleton value for any input.
        if (isSingleton()) {
            return;
        }
        if (object == null) {
            // Per the Appendable contract, a null argument appends the four characters "null".
            appendable.append(null);
        } else {
            // Check and set happen under the class lock, so a nested or concurrent call throws
            // IllegalStateException instead of interleaving output on the shared streams.
            synchronized (ObjectClassHandler.class) {
                if (serializing) {
                    throw new IllegalStateException("Serialize may not be reentrant and does not support multi threading in DefaultClasshandler!");
                }
                serializing = true;
            }
            try {
                if (object instanceof Serializable) {
                    appendable.append("S:");
                    // The reset clears back-references to earlier objects. It runs while no
                    // appendable is attached, so its marker is not output.
                    hexObjectOutput.reset();
                    // The stream header was written only once, during static initialization, so it
                    // is re-added here to make each string a complete stream that a new
                    // ObjectInputStream can read.
                    appendable.append(serialHeader);
                    // The appendable is attached only while the object is written and detached
                    // after, so nothing else reaches it.
                    hexWriter.setAppendable(appendable);
                    hexObjectOutput.writeObject(object);
                    hexWriter.setAppendable(null);
                    // This reset clears back-references for the next call; its marker goes to the
                    // detached writer and is not output.
                    hexObjectOutput.reset();
                } else {
                    // Values that are not Serializable have no generic encoding here and are
                    // rejected.
                    throw new SerializationNotSupportedException(
                            "failed to serialize value of type " + getName() + ": no generic implementation", this
                    );
                }
            } finally {
                // Cleared even when writing fails, so later calls are not locked out.
                serializing = false;
            }
        }
    }

    private static final HexOutputStream hexWriter = new HexOutputStream();
    private static ObjectOutputStream hexObjectOutput;
    private static String serialHeader;
    private static ObjectOutputStream byteObjectOutput;
    private static byte[] headerBytes;
    private static final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    /**
     * Starts with the stream header bytes at index 0, and each payload is read in after them so
     * the buffer forms a complete stream.
     */
    private static byte[] readBuffer = new byte[4096];
    static {
        try {
            // for string serialization
            StringBuilder globalBuffer = new StringBuilder();
            // The hex of the stream header is captured in a temporary builder, then the appendable
            // is detached and the text kept as serialHeader.
            hexWriter.setAppendable(globalBuffer);
            hexObjectOutput = new ObjectOutputStream(hexWriter);
            hexObjectOutput.flush(); // it will write a standard header
            hexWriter.setAppendable(null);
            serialHeader = globalBuffer.toString(); // so we can reinsert it
            // for byte array serialization
            byteObjectOutput = new ObjectOutputStream(byteBuffer);
            // Flushing forces the stream header into byteBuffer, so headerBytes holds exactly the
            // header and nothing else.
            byteObjectOutput.flush();
            headerBytes = byteBuffer.toByteArray();
            System.arraycopy(headerBytes, 0, readBuffer, 0, headerBytes.length);
        } catch (IOException e) {
            // Any setup failure is rethrown unchecked and aborts initialization of the class.
            throw new RuntimeException("Error initializing default class handler", e);
        }
    }

    /**
     * deserialize a previously "serialized" object
     *
     * @param str   the string to be deserialized
     *
     * @return the corresponding object
     */
    @Override
    public Object deserialize(String str) {
        // Singletons ignore the string and return the shared value.
        if (isSingleton()) {
            return getSingletonValue();
        }
        // An empty string returns null without any logging.
        if (str.length() > 0) {
            if (str.startsWith("S:")) {
                try {
                    StringReader reader = new StringReader(str);
                    // Skips the "S:" prefix so the hex data, starting with the stream header that
                    // serialize wrote, goes to the decoder.
                    reader.skip(2);
                    HexInputStream input = new HexInputStream();
                    input.setReader(reader);
                    ObjectInputStream readValue = new ObjectInputStream(input);
                    Object result = readValue.readObject();
                    readValue.close();
                    return result;
                } catch (Exception e) {
                    // Any failure, such as a bad digit, truncated data or an unknown class, is
                    // rethrown unchecked with the cause.
                    throw new RuntimeException("failed to deserialize data", e);
                }
            } else {
                // Text without the "S:" prefix is logged as SEVERE and discarded, and the method
                // returns null.
                FeatureAccessModule.LOG.log(Level.SEVERE, "class handler for type " + getName() + " seems to be missing - value discarded in deserialize: " + str);
            }
        }
        return null;
    }

    public void writeValue(Object value, PositionTrackingOutputStream outstr) throws IOException {
        if (value == null) {
            // Null is encoded as a single marker byte with no payload.
            outstr.write(MARKER_NULL);
        } else {
            synchronized(ObjectClassHandler.class) {
                if (serializing) {
                    throw new IllegalStateException("Serialize may not be reentrant and does not support multi threading in DefaultClasshandler!");
                }
                serializing = true;
            }
            try {
                if (value instanceof Serializable) {
                    outstr.write(MARKER_SERIALIZED);
                    byteObjectOutput.reset();
                    // The header already sent at static initialization is dropped from byteBuffer,
                    // so only this object's bytes are counted and copied; readValue puts the
                    // header back.
                    byteBuffer.reset();         // header is not serialized
                    byteObjectOutput.writeObject(value);
                    byteObjectOutput.flush();
                    byteObjectOutput.reset();
                    // write array length and then byte array
                    outstr.writeInt(byteBuffer.size());
                    byteBuffer.writeTo(outstr);
                    byteBuffer.reset();
                } else {
                    throw new SerializationNotSupportedException(
                            "failed to serialize value of type " + getName() + ": no generic implementation", this
                    );
                }
            } finally {
                // serializing is static, so this clears the same class-wide flag that the lock
                // set.
                this.serializing = false;
            }
        }
    }

    private static final int MARKER_NULL = 0;
    private static final int MARKER_SERIALIZED = 1;
    /**
     * The first byte chooses the decoding; end of stream (-1) or any other unknown value falls to
     * the default branch.
     */
    public Object readValue(PositionTrackingInputStream instr) throws IOException {
        int header = instr.read();
        switch (header) {
            case MARKER_NULL:
                // Null stored for a singleton type still yields the singleton value.
                if (isSingleton()) {
                    return getSingletonValue();
                }
                return null;
            case MARKER_SERIALIZED:
                try {
                    int length = instr.readInt();
                    /*---------------------------------------------
                     * reading of byte array of length, placed after the stream header
                     *---------------------------------------------*/
                    synchronized (ObjectClassHandler.class) {
                        // The buffer must hold the header and the payload; when it is replaced,
                        // the header is copied to the front of the new array again. For example, a
                        // 5000-byte payload needs 5000 plus the header length.
                        if (readBuffer.length < length + headerBytes.length) {
                            readBuffer = new byte[length + headerBytes.length];
                            System.arraycopy(headerBytes, 0, readBuffer, 0, headerBytes.length);
                        }
                        // read may return fewer bytes than asked, so the loop repeats until length
                        // bytes are stored after the header.
                        for (int idx=0; idx < length;) {
                            int count = instr.read(readBuffer, idx + headerBytes.length, length - idx);
                            if (count < 0) {
                                throw new EOFException("unexpected end of stream");
                            }
                            idx += count;
                        }
                        // The payload is consumed before the singleton check, so the stream stays
                        // positioned at the next value either way.
                        if (isSingleton()) {
                            return getSingletonValue();
                        }
                        // The buffer starts with the stored header, so a new ObjectInputStream can
                        // read the framed bytes as a complete stream.
                        ByteArrayInputStream byteInput = new ByteArrayInputStream(readBuffer);
                        ObjectInputStream readValue = new ObjectInputStream(byteInput);
                        Object result = readValue.readObject();
                        readValue.close();
                        return result;
                    }
                } catch (Exception e) {
                    throw new RuntimeException("failed to deserialize data", e);
                }
            default:
                // An unknown marker is logged as SEVERE and then rethrown as
                // IllegalStateException.
                FeatureAccessModule.LOG.log(Level.SEVERE, "class handler for type " + getName() + " seems to be missing - value not read in deserialize.");
                throw new IllegalStateException("unknown marker: " + header);
        }
    }

    /**
     * Canonical parameter type names make up the lookup key; the given sig is filled and returned,
     * so callers can reuse one object.
     */
    private MethodSignature signatureOf(MethodSignature sig, String methodName, Class<?>... parameterTypes) {
        String[] parameterTypeNames = new String[parameterTypes.length];
        for (int idx=0; idx < parameterTypeNames.length; idx++) {
            parameterTypeNames[idx] = canonicalNameOf(parameterTypes[idx]);
        }
        return fillSignature(sig, methodName, parameterTypeNames);
    }

    /**
     * Parameter and return classes are registered first, so a registry factory knows them before
     * the handler is initialized.
     */
    private ReflectiveMethodHandler handlerFor(Method method)
            throws NullPointerException, ClassNotFoundException {
        if (method != null) {
            registerClasses(method.getParameterTypes());
            registerClass(method.getReturnType());
            return new ReflectiveMethodHandler(this, method).initialize();
        } else {
            throw new NullPointerException("method cannot be null");
        }
    }

    private void registerClasses(Class<?>[] cls) {
        for (Class<?> cl : cls) {
            registerClass(cl);
        }
    }

    @Override
    protected String[] getAccessorPrefixes() {
        return ACCESSOR_PREFIXES;
    }

    @Override
    public ClassHandler getDeclaringClass() {
        // Only member classes have a declaring class; top-level, local and anonymous classes get
        // null.
        Class<?> cls = javaClass.getDeclaringClass();
        if (cls != null) {
            try {
                return getClassHandlerForObject(cls);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Classloader problems?", e);
            }
        } else {
            return null;
        }
    }

    private List<Annotation> annotations;

    private List<Annotation> declaredAnnotations;

    /**
     * Wrapped on the first call and cached. getAnnotations also includes annotations inherited
     * from superclasses, which the declared variant below leaves out.
     */
    public Iterator<Annotation> iteratorOfAnnotations() {
        if (annotations == null) {
            annotations = AnnotationWrapper.wrapAnnotations(javaClass.getAnnotations());
        }
        return annotations.iterator();
    }

    public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
        if (declaredAnnotations == null) {
            declaredAnnotations = AnnotationWrapper.wrapAnnotations(javaClass.getDeclaredAnnotations());
        }
        return declaredAnnotations.iterator();
    }

    @Override
    protected FieldHandler createHandler(String appSpecificName, FieldHandler description) {
        // The superclass is asked first; if it has nothing, a direct handler is looked up by the
        // given name, and null is returned when the class has no such field.
        FieldHandler result = super.createHandler(appSpecificName, description);
        if (result == null) {
            try {
                result = new DirectPlainFieldHandler(this, appSpecificName);
            } catch (NoSuchFieldException ex) {
                result = null;
            }
        }
        return result;
    }

    @Override
    protected void doLoadFields() {
        enter();
        try {
            super.doLoadFields();
            Class<?> cls = getOwnerClass();
            Field[] fields = cls.getDeclaredFields();
            for (Field field : fields) {
                // Fields carrying AccessDescriptor or AccessMarker are skipped by this scan.
                AccessDescriptor desc = field.getAnnotation(AccessDescriptor.class);
                if (desc != null) {
                    continue;
                } else {
                    AccessMarker marker = field.getAnnotation(AccessMarker.class);
                    if (marker != null) {
                        continue;
                    }
                }
                // A static final String is read as a field name: a constant whose value is "name"
                // makes getField("name") run, and on success the constant's own name is not looked
                // up.
                if (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
                    if (field.getType() == String.class) {
                        try {
                            // Needed to read constants that are private or otherwise not
                            // accessible; if reading or the lookup fails, the constant's own name
                            // is tried instead.
                            field.setAccessible(true);
                            String name = (String) field.get(null);
                            getField(name);
                            continue;
                        } catch (IllegalAccessException e) {
                            // fall back to the field's own name
                        } catch (NoSuchFieldException e) {
                            // fall back to the field's own name
                        }
                    }
                }
                String name = field.getName();
                try {
                    // getField is called to load and cache the handler; a field it cannot map is
                    // skipped.
                    getField(name);
                } catch (NoSuchFieldException e) {
                    continue;
                }
            }
        } finally {
            exit();
        }
    }

}
