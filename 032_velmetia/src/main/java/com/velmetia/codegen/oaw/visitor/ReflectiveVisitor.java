/*
 * Lets a visitor subclass receive each syntax node in the visit method named for the node's most
 * specific runtime class, not one picked by static overloading. dispatch hands a node to
 * invokeVisitor, which gets class handlers for the node and the data. It then asks findVisitMethod
 * for a method whose parameter types are the closest supertypes of both, and invokes it
 * reflectively on this visitor. Found methods are cached per node type in a map owned by the
 * instance.
 */
package com.velmetia.codegen.oaw.visitor;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.registry.ModelRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public abstract class ReflectiveVisitor<T> {

    private final FeatureAccessModule featureAccessModule = ModelRegistry.getInstance().getFeatureAccessModule();
    private final ClassHandler classHandler;
    private final Map<ClassHandler, MethodHandler> methodCache;

    private ClassHandler objectClassHandler;

    public ReflectiveVisitor() {
        try {
            // Field initializers run before this body, so featureAccessModule is already set. The
            // handler is for this object's runtime class, so visit methods are looked up on the
            // concrete subclass.
            classHandler = featureAccessModule.getClassHandler(this);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Feature access module not correctly initialized?");
        }
        methodCache = new LinkedHashMap<ClassHandler, MethodHandler>();
    }

    /*
     * The behaviour of this method is unusual because we want it to invoke the
     * visit method on the most specialized runtime type of the first argument,
     * not on its static type.
     */
    public Object dispatch(ISyntaxElement element, T data) {
        if (element != null) {
            return invokeVisitor(element, data);
        }
        return null;
    }

    /**
     * Visits nodes in array order and flattens one level: null results are dropped, a Collection
     * adds its items and anything else is added as is. For example, results null, x and [y, z]
     * give [x, y, z]. A null array gives an empty list. The list is a new ArrayList, so callers
     * may add to it.
     */
    protected List<? extends Object> dispatchAll(ISyntaxElement parent, ISyntaxElement[] elements, T data) {
        List<Object> results = new ArrayList<Object>();
        if (elements != null) {
            for (ISyntaxElement node: elements) {
                Object tempResult = dispatch(node, data);
                if (tempResult != null) {
                    if (tempResult instanceof Collection<?>) {
                        for (Object object: (Collection<?>)tempResult) {
                            results.add(object);
                        }
                    } else {
                        results.add(tempResult);
                    }
                }
            }
        }
        return results;
    }

    private final Object invokeVisitor(ISyntaxElement element, T data) {
        try {
            ClassHandler runtimeTypeCh = featureAccessModule.getClassHandler(element);
            ClassHandler dataClassHandler;
            if (data != null) {
                dataClassHandler = featureAccessModule.getClassHandler(data);
            }
            else {
                dataClassHandler = featureAccessModule.getClassHandlerForType(Object.class);
            }
            MethodHandler method = findVisitMethod(runtimeTypeCh, dataClassHandler);
            if (method == null) {
                String msg = new StringBuilder()
                        .append("Cannot find method in visitor for type '")
                        .append(runtimeTypeCh)
                        .append("' with data param '")
                        .append(dataClassHandler)
                        .append("'.")
                        .toString();
                throw new UnsupportedOperationException(msg);
            }
            try {
                return method.invoke(this, new Object[] { element, data });
            } catch (InvocationException e) {
                Throwable cause = e.getCause();
                // Reflective invocation wraps what the visit method throws; unchecked causes are
                // rethrown unwrapped so callers see the original exception. InvocationException
                // itself is unchecked, since this method declares no checked exceptions.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                }
                throw e;
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private MethodHandler findVisitMethod(ClassHandler runtimeType, ClassHandler dataType) {
        // The cache key is the node type alone, so the method found on the first call for a node
        // type is reused on later calls whatever the data's type.
        MethodHandler method = methodCache.get(runtimeType);
        if (method != null) {
            return method;
        }
        method = null;
        List<ClassHandler> argTypes1 = getTypeHierarchy(runtimeType);
        List<ClassHandler> argTypes2 = getTypeHierarchy(dataType);
        List<ClassHandler> methodArgTypes = new ArrayList<ClassHandler>(2);
        methodArgTypes.add(argTypes1.get(0));
        methodArgTypes.add(argTypes2.get(0));
        int index1 = 0;
        int index2 = 0;
        // Tries node types from most to least specific, and for each node type tries every data
        // type in order, naming the method after the node type. With node types [N1, N2, ...] and
        // data types [D, Object] the pairs run (N1, D), (N1, Object), (N2, D) and so on. Null is
        // returned after the last pair fails.
        while (method == null) {
            String methodName = new StringBuilder()
                    .append("visit")
                    .append(argTypes1.get(index1).getSimpleName())
                    .toString();
            try {
                method = classHandler.getMethod(methodName, methodArgTypes);
            } catch (NoSuchMethodException e) {
                index2++;
                if (index2 == argTypes2.size()) {
                    index1++;
                    if (index1 == argTypes1.size()) {
                        return null;
                    }
                    index2 = 0;
                    methodArgTypes.set(0, argTypes1.get(index1));
                    methodArgTypes.set(1, argTypes2.get(index2));
                } else {
                    methodArgTypes.set(1, argTypes2.get(index2));
                }
            }
        }
        methodCache.put(runtimeType, method);
        return method;
    }

    /**
     * Object is left out while collecting and appended at the end, so it is the last type tried
     * for either argument.
     */
    private List<ClassHandler> getTypeHierarchy(ClassHandler type) {
        List<ClassHandler> result = new ArrayList<ClassHandler>();
        collectSuperClasses(type, result);
        result.add(getObjectClassHandler());
        return result;
    }

    private void collectSuperClasses(ClassHandler type, List<ClassHandler> superClasses) {
        // Collects depth first, each type before its supertypes, and skips a type already listed,
        // so a type reached along two paths is tried only at its first position.
        if (type == getObjectClassHandler() || superClasses.contains(type)) {
            return;
        }
        superClasses.add(type);
        Iterator<ClassHandler> iterator = type.iteratorOfSuperClasses();
        while (iterator.hasNext()) {
            collectSuperClasses(iterator.next(), superClasses);
        }
    }

    private ClassHandler getObjectClassHandler() {
        if (objectClassHandler != null) {
            return objectClassHandler;
        }
        try {
            objectClassHandler = featureAccessModule.getClassHandler(Object.class.getName());
            return objectClassHandler;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Classloader problems?", e);
        }
    }
}
