package com.velmetia.obf.analysis;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.ParameterizedFeatureHandler;
import com.velmetia.obf.handlers.ReflectiveClassHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;

/**
 * Analyzes a class file and collects the fields and methods accessed from within
 * each method body, together with the parameter names of each method.
 */
public class BytecodeAnalyzer {

    private final ClassHandler classHandler;
    /**
     * Both maps are filled only in the constructor. LinkedHashMap keeps class-file method order
     * for analyzedMethods.
     */
    private final Map<ParameterizedFeatureHandler, List<FeatureHandler>> calledHandlers = new LinkedHashMap<ParameterizedFeatureHandler, List<FeatureHandler>>();
    private final Map<ParameterizedFeatureHandler, List<String>> paramNames = new LinkedHashMap<ParameterizedFeatureHandler, List<String>>();

    /**
     * Instantiates a new bytecode analyzer for the class of the given handler.
     * 
     * @param handler
     *            the handler
     */
    public BytecodeAnalyzer(final ClassHandler handler) {
        this.classHandler = handler;
        try {
            InputStream resourceAsStream;
            // Reflective handlers read the class file through their own class's loader, and other
            // handlers use the context loader. If the loader is null, which is the case for
            // bootstrap classes, the system loader is used.
            ClassLoader loader = handler instanceof ReflectiveClassHandler ? ((ReflectiveClassHandler) handler).getOwnerClass().getClassLoader() : Thread.currentThread()
                            .getContextClassLoader();
            if (loader == null) {
                loader = ClassLoader.getSystemClassLoader();
            }
            String className = handler.getName();
            
            // nested classes are stored as Outer$Inner
            ClassHandler dc = handler.getDeclaringClass();
            // Applies one '$' per enclosing level. With one declaring class, "a.Outer.Inner"
            // becomes "a.Outer$Inner".
            while (dc != null) {
            	int lastIndexOf = className.lastIndexOf('.');
            	className = className.substring(0, lastIndexOf) + "$" + className.substring(lastIndexOf + 1, className.length());
            	dc = dc.getDeclaringClass();
            }
            resourceAsStream = loader.getResourceAsStream(className.replace('.', '/') + ".class");
            if (resourceAsStream == null) {
                throw new IllegalStateException("Could not find class resource for " + className);
            }
            final ClassReader cr;
            try {
                cr = new ClassReader(resourceAsStream);
            } finally {
                resourceAsStream.close();
            }
            final MethodSignatureCollector mst = new MethodSignatureCollector(calledHandlers, classHandler, paramNames);
            // Stack map frames are not needed to collect calls and parameter names, so they are
            // skipped.
            cr.accept(mst, new Attribute[0], ClassReader.SKIP_FRAMES);
        } catch (final IOException e) {
            throw new IllegalStateException("IOException while reading class from classloader resource", e);
        }
    }

    /**
     * Gets the called methods by a method.
     * 
     * @param handler
     *            the handler
     * @return List of called methods
     * @throws IllegalStateException
     */
    public List<FeatureHandler> getCalledHandlers(final ParameterizedFeatureHandler handler) throws IllegalStateException {
        // This is an identity check: the handler must belong to this exact class handler instance.
        if (classHandler != handler.getClassHandler()) {
            throw new IllegalArgumentException("method not in " + classHandler);
        }
        // Returns null for methods that were never visited, such as static initializers.
        return calledHandlers.get(handler);
    }

    /**
     * Gets the parameter names of an analyzed method, in case its debug information includes them.
     * 
     * @param handler
     *            the handler
     * @return parameter list, or null if not all names are known
     */
    public List<String> getParameterNames(final ParameterizedFeatureHandler handler) {
        if (classHandler != handler.getClassHandler()) {
            throw new IllegalArgumentException("method not in " + classHandler);
        }
        List<String> list = paramNames.get(handler);
        // Names are returned only when one was recorded per parameter. That requires a local
        // variable table in the class file.
        return list.size() == handler.sizeOfParameterTypes() ? list : null;
    }

    /**
     * Gets the analyzed methods.
     * 
     * @return List of methods that's call hierarchy has been analyzed
     */
    public Iterator<ParameterizedFeatureHandler> analyzedMethods() {
        return calledHandlers.keySet().iterator();
    }

}
