/*
 * Builds change adapters for arbitrary classes by reflection and hands them to the AdapterRegistry
 * cache: findAdapter calls createAdapter, which asks selectStrategy for a strategy and lets it
 * build the adapter. Each strategy's kindOf reports whether it can serve property changes,
 * vetoable changes, both or neither for a class. selectStrategy takes the first strategy found for
 * each side and, when they differ, joins them in a CombinedStrategy. The built-in strategies look
 * for fire methods, for getters returning a change support, and for fields holding one, each
 * searching up the superclass chain.
 */
package com.velmetia.obf.changes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeSupport;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A factory for creating Adapters.
 *
 * <p><code>AdapterFactory</code> encapsulates the algorithms for locating or instantiating adapters.
 */
public class AdapterFactory extends AdapterRegistry {

    /**
     * Kept in priority order, highest first; addStrategy inserts at the front, so after init the
     * order is field, getter, method.
     */
    private List<Strategy> strategies = new ArrayList<>(5);

    /**
     * The strategy list is already initialized when init runs, because field initializers execute
     * right after the super call.
     */
    public AdapterFactory() {
        super(false);
        init();
    }

    /**
     * AdapterRegistry.getDefault passes true here; the registry constructor throws
     * IllegalStateException if a default already exists.
     */
    protected AdapterFactory(boolean setAsDefault) {
        super(setAsDefault);
        init();
    }

    /**
     * Registration order is the reverse of priority: FieldStrategy, added last, is consulted first
     * and MethodStrategy last.
     */
    protected void init() {
        addStrategy(new MethodStrategy());
        addStrategy(new GetterStrategy());
        addStrategy(new FieldStrategy());
    }

    /**
     * Returns null when no strategy supports the class, one strategy when it covers both sides, or
     * a combination otherwise. Example: for a class with a PropertyChangeSupport field and a
     * fireVetoableChange method, the field strategy reports PROPERTY_CHANGE, the getter strategy
     * NOT and the method strategy VETOABLE_CHANGE, giving CombinedStrategy(field, method).
     */
    protected Strategy selectStrategy(Class<?> clazz) {
        // lastPC and lastVC keep the first strategy covering property changes and vetoable changes
        // respectively; later matches never replace them.
        Strategy lastPC = null;
        Strategy lastVC = null;
        for (Strategy strategy : strategies) {
            Strategy.Kind kind = strategy.kindOf(clazz);
            switch (kind) {
                // FULL falls through to PROPERTY_CHANGE so one strategy can fill both slots; NOT
                // matches no case and is skipped.
                case FULL:
                    if (lastVC == null) lastVC = strategy;
                case PROPERTY_CHANGE:
                    if (lastPC == null) lastPC = strategy;
                    break;
                case VETOABLE_CHANGE:
                    if (lastVC == null) lastVC = strategy;
                    break;
            }
            // Stopping once both sides are covered spares lower-priority strategies the reflective
            // scan.
            if (lastPC != null && lastVC != null) break;
        }
        // Covers the single-strategy case, including a FULL strategy, and returns null when
        // nothing matched.
        if (lastVC == null || lastVC == lastPC) return lastPC;
        if (lastPC == null) return lastVC;
        return new CombinedStrategy(lastPC, lastVC);
    }

    /**
     * findAdapter passes a null result to setAdapter, which removes rather than stores it, so a
     * class without a strategy is examined again on every lookup.
     */
    @Override
    protected <T> Adapter<? super T> createAdapter(Class<T> clazz) {
        final Strategy strategy = selectStrategy(clazz);
        return strategy == null ? null : strategy.adapterFor(clazz);
    }

    /**
     * Strategies added last are consulted first.
     */
    public void addStrategy(Strategy s) {
        // Adding the same strategy twice keeps both entries; changes here do not affect adapters
        // the registry has already cached.
        strategies.add(0, s);
    }

    public void removeStrategy(Strategy s) {
        strategies.remove(s);
    }

    /**
     * Joins two strategies: first serves only property changes and second only vetoable changes,
     * whatever else each could handle.
     */
    public static final class CombinedStrategy implements Strategy {
        final Strategy first, second;

        public CombinedStrategy(Strategy first, Strategy second) {
            this.first = first;
            this.second = second;
        }

        public <T> Adapter<? super T> adapterFor(final Class<T> clazz) {
            // Both adapters are resolved once here; either may be null, which turns the matching
            // call into a no-op.
            final Adapter firstAdapter = first.adapterFor(clazz);
            final Adapter secondAdapter = second.adapterFor(clazz);
            return new Adapter<T>() {
                public void firePropertyChange(T object, PropertyChangeEvent evt) {
                    if (firstAdapter != null) firstAdapter.firePropertyChange(object, evt);
                }

                public void vetoableChange(T object, PropertyChangeEvent evt) throws PropertyVetoException {
                    if (secondAdapter != null) secondAdapter.vetoableChange(object, evt);
                }
            };
        }

        /**
         * Keeps only the property side of first and the vetoable side of second, then merges them.
         * Example: first FULL becomes PROPERTY_CHANGE and second VETOABLE_CHANGE stays, giving
         * FULL; first VETOABLE_CHANGE becomes NOT, so the result is at most VETOABLE_CHANGE.
         */
        public Kind kindOf(Class<?> clazz) {
            Strategy.Kind lastPC;
            if (first == null) lastPC = Strategy.Kind.NOT;
            else {
                lastPC = first.kindOf(clazz);
                if (lastPC == Strategy.Kind.FULL) lastPC = Strategy.Kind.PROPERTY_CHANGE;
                else if (lastPC == Strategy.Kind.VETOABLE_CHANGE) lastPC = Strategy.Kind.NOT;
            }
            Strategy.Kind lastVC;
            if (second == null) lastVC = Strategy.Kind.NOT;
            else {
                lastVC = second.kindOf(clazz);
                if (lastVC == Strategy.Kind.FULL) lastVC = Strategy.Kind.VETOABLE_CHANGE;
                else if (lastVC == Strategy.Kind.PROPERTY_CHANGE) lastVC = Strategy.Kind.NOT;
            }
            if (lastPC == Strategy.Kind.PROPERTY_CHANGE) return lastVC == Strategy.Kind.VETOABLE_CHANGE ? Strategy.Kind.FULL : Strategy.Kind.PROPERTY_CHANGE;
            return lastVC == Strategy.Kind.VETOABLE_CHANGE ? Strategy.Kind.VETOABLE_CHANGE : Strategy.Kind.NOT;
        }
    }

    public static final class MethodStrategy implements Strategy {

        private static Method findFirePropertyChange(Class<?> clazz) {
            return findMethod(clazz, "firePropertyChange");
        }

        private static Method findFireVetoableChange(Class<?> clazz) {
            return findMethod(clazz, "fireVetoableChange");
        }

        /**
         * At each class from clazz upward it tries the PropertyChangeEvent form before the
         * (String, Object, Object) form, so a subclass's three-argument method wins over a
         * superclass's event form. A static match is skipped and the search goes on to the
         * superclass; null is returned after Object.
         */
        private static Method findMethod(Class<?> clazz, String name) {
            try {
                Method m = clazz.getDeclaredMethod(name, PropertyChangeEvent.class);
                int mod = m.getModifiers();
                if (Modifier.isStatic(mod)) m = null;
                else {
                    // Non-public methods, and methods of non-public classes, are made accessible
                    // so that invoke below does not throw IllegalAccessException.
                    if (!Modifier.isPublic(mod) || !Modifier.isPublic(m.getDeclaringClass().getModifiers())) m.setAccessible(true);
                    return m;
                }
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (SecurityException e) {
                return null;
            }
            Method m;
            try {
                m = clazz.getDeclaredMethod(name, String.class, Object.class, Object.class);
                int mod = m.getModifiers();
                if (Modifier.isStatic(mod)) m = null;
                else {
                    if (!Modifier.isPublic(mod) || !Modifier.isPublic(m.getDeclaringClass().getModifiers())) m.setAccessible(true);
                    return m;
                }
            } catch (NoSuchMethodException e) {
                // ignore
            }
            final Class<?> superclass = clazz.getSuperclass();
            return superclass == null ? null : findMethod(superclass, name);
        }

        public <T> Adapter<? super T> adapterFor(final Class<T> clazz) {
            final Method propertyMethod = findFirePropertyChange(clazz);
            // The arity chosen here decides the invoke form: one parameter gets the event itself,
            // otherwise its name, old and new values separately.
            final boolean propertyTakesEvent = propertyMethod != null && propertyMethod.getParameterTypes().length == 1;
            final Method vetoableMethod = findFireVetoableChange(clazz);
            final boolean vetoableTakesEvent = vetoableMethod != null && vetoableMethod.getParameterTypes().length == 1;

            return new Adapter<T>() {
                public void firePropertyChange(T object, PropertyChangeEvent evt) {
                    if (propertyMethod != null) try {
                        if (propertyTakesEvent) propertyMethod.invoke(object, evt);
                        else propertyMethod.invoke(object, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                    } catch (IllegalArgumentException e) {
                        assert (false) : "Should not happen";
                    } catch (IllegalAccessException e) {
                        assert (false) : "Should not happen";
                    } catch (InvocationTargetException e) {
                        // Runtime exceptions from the target pass through unchanged; checked ones
                        // are wrapped in RuntimeException.
                        final Throwable ex = e.getCause();
                        if (ex instanceof RuntimeException) throw (RuntimeException) ex;
                        throw new RuntimeException(ex);
                    }
                }

                public void vetoableChange(T object, PropertyChangeEvent evt) throws PropertyVetoException {
                    if (vetoableMethod != null) try {
                        if (vetoableTakesEvent) vetoableMethod.invoke(object, evt);
                        else vetoableMethod.invoke(object, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                    } catch (IllegalArgumentException e) {
                        assert (false) : "Should not happen";
                    } catch (IllegalAccessException e) {
                        assert (false) : "Should not happen";
                    } catch (InvocationTargetException e) {
                        final Throwable ex = e.getCause();
                        // A veto from the target's fire method is rethrown as-is so callers see
                        // the PropertyVetoException, not a wrapper.
                        if (ex instanceof PropertyVetoException) throw (PropertyVetoException) ex;
                        if (ex instanceof RuntimeException) throw (RuntimeException) ex;
                        throw new RuntimeException(ex);
                    }
                }
            };
        }

        public Kind kindOf(Class<?> clazz) {
            final Method propertyMethod = findFirePropertyChange(clazz);
            final Method vetoableMethod = findFireVetoableChange(clazz);
            return (propertyMethod == null ? (vetoableMethod == null ? Strategy.Kind.NOT : Strategy.Kind.VETOABLE_CHANGE) : (vetoableMethod == null ? Strategy.Kind.PROPERTY_CHANGE : Strategy.Kind.FULL));
        }
    }

    public static final class FieldStrategy implements Strategy {

        private static Field findPropertyChangeSupportField(Class<?> clazz) {
            return findSupportField(clazz, PropertyChangeSupport.class);
        }

        private static Field findVetoableChangeSupportField(Class<?> clazz) {
            return findSupportField(clazz, VetoableChangeSupport.class);
        }

        /**
         * Takes the first non-static declared field whose type is supportClass or a subtype, such
         * as a VetoableChangeNotifier field for VetoableChangeSupport. getDeclaredFields has no
         * guaranteed order, so with several matching fields in one class the choice is
         * unspecified; fields of a subclass take precedence over those of its superclasses.
         */
        private static <R> Field findSupportField(Class<?> clazz, Class<R> supportClass) {
            try {
                final Field[] fields = clazz.getDeclaredFields();
                for (Field f : fields) {
                    if (!Modifier.isStatic(f.getModifiers()) && supportClass.isAssignableFrom(f.getType())) {
                        if (!Modifier.isPublic(f.getModifiers())) f.setAccessible(true);
                        return f;
                    }
                }
            } catch (SecurityException e) {
                return null;
            }
            final Class<?> superclass = clazz.getSuperclass();
            return superclass == null ? null : findSupportField(superclass, supportClass);
        }

        /**
         * Returns null when neither field exists; with both, a CombinedAdapter pairs the
         * field-backed property adapter with the field-backed vetoable accessor.
         */
        public <T> Adapter<? super T> adapterFor(Class<T> clazz) {
            final Field propertyField = findPropertyChangeSupportField(clazz);
            final Field vetoableField = findVetoableChangeSupportField(clazz);
            if (vetoableField == null) {
                if (propertyField == null) return null;
                else return new PropertyChangeAdapter.FieldChangeAdapter<>(propertyField);
            } else {
                if (propertyField == null) return new VetoableSupportAccessor.FieldSupportAccessor<>(vetoableField);
                else return new CombinedAdapter<>(new PropertyChangeAdapter.FieldChangeAdapter<>(propertyField), new VetoableSupportAccessor.FieldSupportAccessor<>(vetoableField));
            }
        }

        public Kind kindOf(Class<?> clazz) {
            final Field propertyField = findPropertyChangeSupportField(clazz);
            final Field vetoableField = findVetoableChangeSupportField(clazz);
            return (propertyField == null ? (vetoableField == null ? Strategy.Kind.NOT : Strategy.Kind.VETOABLE_CHANGE) : (vetoableField == null ? Strategy.Kind.PROPERTY_CHANGE : Strategy.Kind.FULL));
        }
    }

    public static final class GetterStrategy implements Strategy {

        /**
         * The conventional name is searched through the whole superclass chain before any other
         * getter is tried, so an inherited getPropertyChangeSupport beats a differently named
         * getter on the class itself.
         */
        private static Method findPropertyChangeSupportGetter(Class<?> clazz) {
            Method found = findSupportGetter(clazz, "getPropertyChangeSupport", PropertyChangeSupport.class);
            if (found == null) found = findSupportGetter(clazz, null, PropertyChangeSupport.class);
            return found;
        }

        private static Method findVetoableChangeSupportGetter(Class<?> clazz) {
            Method found = findSupportGetter(clazz, "getVetoableChangeSupport", VetoableChangeSupport.class);
            if (found == null) found = findSupportGetter(clazz, null, VetoableChangeSupport.class);
            return found;
        }

        /**
         * With a null name, accepts the first declared non-static, parameterless method starting
         * with get whose return type is supportClass or a subtype. With a name, accepts only that
         * parameterless method, and a static or wrongly typed match falls through to the
         * superclass.
         */
        private static <R> Method findSupportGetter(Class<?> clazz, String name, Class<R> supportClass) {
            try {
                if (name == null) {
                    for (Method m : clazz.getDeclaredMethods()) {
                        if (m.getName().startsWith("get") && !Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 0 && supportClass.isAssignableFrom(m.getReturnType())) {
                            if (!Modifier.isPublic(m.getModifiers())) m.setAccessible(true);
                            return m;
                        }
                    }
                } else {
                    Method m = clazz.getDeclaredMethod(name);
                    if (!Modifier.isStatic(m.getModifiers()) && supportClass.isAssignableFrom(m.getReturnType())) {
                        if (!Modifier.isPublic(m.getModifiers())) m.setAccessible(true);
                        return m;
                    }
                }
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (SecurityException e) {
                return null;
            }
            final Class<?> superclass = clazz.getSuperclass();
            return superclass == null ? null : findSupportGetter(superclass, name, supportClass);
        }

        public <T> Adapter<? super T> adapterFor(Class<T> clazz) {
            final Method propertyMethod = findPropertyChangeSupportGetter(clazz);
            final Method vetoableMethod = findVetoableChangeSupportGetter(clazz);
            if (vetoableMethod == null) {
                if (propertyMethod == null) return null;
                else return new PropertyChangeAdapter.MethodChangeAdapter<>(propertyMethod);
            } else {
                if (propertyMethod == null) return new VetoableSupportAccessor.MethodSupportAccessor<>(vetoableMethod);
                else return new CombinedAdapter<>(new PropertyChangeAdapter.MethodChangeAdapter<>(propertyMethod), new VetoableSupportAccessor.MethodSupportAccessor<>(vetoableMethod));
            }
        }

        public Kind kindOf(Class<?> clazz) {
            final Method propertyMethod = findPropertyChangeSupportGetter(clazz);
            final Method vetoableMethod = findVetoableChangeSupportGetter(clazz);
            return (propertyMethod == null ? (vetoableMethod == null ? Strategy.Kind.NOT : Strategy.Kind.VETOABLE_CHANGE) : (vetoableMethod == null ? Strategy.Kind.PROPERTY_CHANGE : Strategy.Kind.FULL));
        }
    }

}
