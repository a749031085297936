package com.velmetia.lookup;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.handlers.PrimitiveClassHandler2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility methods for dynamic method lookup.
 */
public class MethodFinder
{
    /**
     * Returns a handler for the method with the specified name and parameter type names.
     *
     * @param handler        class handler to search for method.
     * @param name           method name.
     * @param classNames     variable length list of class names.
     *
     * @return a method handler.
     * @throws NoSuchMethodException if no matching method could be found.
     */
    public static MethodHandler findMethod(ClassHandler handler, String name, String... classNames)
        throws NoSuchMethodException, ClassNotFoundException
    {
        // A null class name stands for an unknown argument type, such as that of a null argument,
        // and matches any parameter. Unknown names may throw ClassNotFoundException.
        FeatureAccessModule module = handler.getFeatureAccessModule();
        List<ClassHandler> classes = new LinkedList<ClassHandler>();
        for (String className : classNames)
        {
            if (className == null)
            {
                classes.add(null);
            }
            else
            {
                classes.add(module.getClassHandler(className));
            }
        }

        return MethodFinder.findMethodByTypes(handler, name, classes);
    }


    /**
     * Returns a handler for the method with the specified name and parameter types. If this class does not contain a
     * method with an exact match for the specified parameter types the inheritance hierarchy is searched to find the
     * closest match.
     *
     * @param handler handler of the class to start searching or the matching method
     * @param name    method name.
     * @param types   method parameter types.
     *
     * @return a method handler.
     * @throws NoSuchMethodException if no matching method could be found.
     */
    public static MethodHandler findMethodByTypes(ClassHandler handler, String name, List<ClassHandler> types)
        throws NoSuchMethodException
    {

        // An exact lookup is tried only when every type is known; a miss falls through to the
        // hierarchy search.
        if (!types.contains(null))
        {
            try
            {
                return handler.getMethod(name, types);
            }
            catch (NoSuchMethodException ignored)
            {
            }
        }

        // With no parameters the exact lookup already covered the only possible candidate, so
        // nothing more can match.
        if (types.size() == 0)
        {
            throw new NoSuchMethodException(new StringBuilder().append(handler.getName()).append(".").append(name).append("()").toString());
        }

        int bestDistance = Integer.MAX_VALUE;
        MethodHandler bestMethod = null;
        outer:
        for (Iterator i = handler.iteratorOfMethods(); i.hasNext();)
        {
            final MethodHandler method = (MethodHandler) i.next();
            // Only methods with the same name and the same number of parameters are candidates.
            if (name.equals(method.getName()) && method.sizeOfParameterTypes() == types.size())
            {
                int distance = 0;
                int index = 0;
                for (Iterator p = method.iteratorOfParameterTypes(); p.hasNext();)
                {
                    final ClassHandler type = (ClassHandler) p.next();
                    final ClassHandler posibleSubType = types.get(index);

                    // A null type matches any parameter and adds nothing to the distance.
                    if (posibleSubType != null)
                    {
                        // Primitive handlers are compared through their unwrapped handlers on both
                        // sides.
                        final ClassHandler typeHandler = unwrapHandler(type);
                        final ClassHandler subTypeHandler = unwrapHandler(posibleSubType);

                        // One unassignable parameter rules out the whole method.
                        if (!typeHandler.isAssignableFrom(subTypeHandler))
                        {
                            //not the same class or no subclass.
                            continue outer;
                        }
                        final int currentDistance = inheritanceDistance(typeHandler, subTypeHandler);
                        if (currentDistance == -1)
                        {
                            index++;
                            continue;
                        }
                        distance += currentDistance;
                    }
                    index++;
                }
                // A tie clears the best method but keeps its distance, so only a strictly closer
                // later candidate restores one. For example, distances 2, 2, 3 end with no match.
                if (distance == bestDistance)
                {
                    //two matches with the same distance, no way to decide which
                    //one is better.
                    bestMethod = null;
                }
                else if (distance < bestDistance)
                {
                    bestDistance = distance;
                    bestMethod = method;
                }
            }
        }
        // Ambiguity and a missing candidate both end in a NoSuchMethodException that lists the
        // types.
        if (bestMethod != null)
        {
            return bestMethod;
        }
        throw new NoSuchMethodException(new StringBuilder().append(handler.getName()).append(".").append(name).append("(").append(types).append(")").toString());
    }

    private static ClassHandler unwrapHandler(ClassHandler type)
    {
        if (type instanceof PrimitiveClassHandler2)
        {
            return ((PrimitiveClassHandler2) type).getUnwrappedHandler();
        }
        return type;
    }

    /**
     * @param ancestor  ancestor class to calculate distance from.
     * @param type      type to calculate distance from ancestor.
     *
     * @return the distance if there is a relationship or {@code -1} if there's no relation. If an ancestor and a type
     *         are the same the distance is {@code 0}. Each class away from ancestor increment the distance by one.
     */
    static int inheritanceDistance(ClassHandler ancestor, ClassHandler type)
    {
        // Walks iteratorOfSuperClasses depth-first and returns the first path found: for C extends
        // B extends A, distance(A, C) is 2.
        if (ancestor.equals(type))
        {
            return 0;
        }
        for (Iterator i = type.iteratorOfSuperClasses(); i.hasNext();)
        {
            final ClassHandler superClass = (ClassHandler) i.next();
            final int distance = inheritanceDistance(ancestor, superClass);
            if (distance != -1)
            {
                return distance + 1;
            }
        }
        return -1;
    }
}
