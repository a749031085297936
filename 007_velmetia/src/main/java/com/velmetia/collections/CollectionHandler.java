/*
 * Decides whether a class handler stands for a collection type and supplies the value bindings for
 * such handlers. accepts first tries the superclass match on the Collection class name; if that
 * fails it fetches the type system's collection and list types, looks up their class handlers once
 * and caches them in the two fields, then compares the tested handler against each with equals.
 * createHandler hands out an ElementHandler whose compute returns whatever value its holder
 * currently carries.
 */
package com.velmetia.collections;

import com.velmetia.features.ClassHandler;
import com.velmetia.ast.Variable;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.TypeMatcher;

import java.util.Collection;

import org.eclipse.xtend.typesystem.Type;

public class CollectionHandler
        extends TypeMatcher {
    /**
     * Cached handlers for the type system's collection and list types, filled lazily by accepts;
     * both stay null until a lookup succeeds.
     */
    private ClassHandler collectionHandler;
    private ClassHandler listHandler;

    private final class ElementHandler
            extends ElementBinding {
        private ElementHandler(
                ClassHandler classHandler) {
            super(classHandler);
        }

        /**
         * Returns null when no holder is attached, so callers must handle a missing value as well
         * as the self-reference case below.
         */
        protected Object compute(
                InfoNode environment,
                LoadState scope,
                ResolverContext context) {
            ObjectValue resolver = getHolder();

            if (resolver == null) {
                return null;
            }
            Object element = resolver.getValue();

            // Resolving to this handler itself yields no value
            if (equals(element)) {
                return null;
            }
            return element;
        }

        /**
         * Returns false for any name, so lookups by name never match this binding.
         */
        public boolean accepts(String name) {
            return false;
        }
    }

    /**
     * Creates a handler for {@link Collection} types.
     */
    public CollectionHandler() {
        super(Collection.class.getName(), true);
    }

    public Object createHandler(
            ClassHandler handler,
            Variable expressionNode,
            InfoNode environment) {
        // Each call builds a fresh binding; the expression node and environment arguments are not
        // used.
        return new ElementHandler(handler);
    }

    @Override
    public boolean accepts(ClassHandler handlerToTest) {
        if (super.accepts(handlerToTest)) {
            return true;
        }

        // The lookup repeats on every call while either handler is still null; when it throws
        // ClassNotFoundException the call answers false without comparing against whichever
        // handler was already found.
        if ((collectionHandler == null) || (listHandler == null)) {
            Type collectionType = TypeSystemPlugin.getInstance().getTypeSystem().getCollectionType(null);
            Type listType = TypeSystemPlugin.getInstance().getTypeSystem().getListType(null);

            try {
                collectionHandler = getFeatureAccessModule().getClassHandlerForType(collectionType);
                listHandler = getFeatureAccessModule().getClassHandlerForType(listType);
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

        if ((collectionHandler != null) && collectionHandler.equals(handlerToTest)) {
            return true;
        }

        if ((listHandler != null) && listHandler.equals(handlerToTest)) {
            return true;
        }

        return false;
    }
}
