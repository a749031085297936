package com.velmetia.collections;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.expression.ExpressionNode;
import com.velmetia.obf.evaluation.Context;
import com.velmetia.obf.evaluation.Environment;
import com.velmetia.obf.evaluation.Resolver;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.typesystem.TypeServices;

import java.util.Collection;

import org.eclipse.xtend.typesystem.Type;

/**
 * Class handler for java.util.Collection. It also counts the type system's Collection and List
 * handlers as collection handlers.
 */
public class CollectionHandler
        extends BaseCollectionHandler {
    private ClassHandler collectionHandler;
    private ClassHandler listHandler;

    private final class ElementHandler
            extends HandlerBase {
        /**
         * Element handler. It accepts no feature name, and it yields only what its resolver
         * resolves to.
         */
        private ElementHandler(
                ClassHandler classHandler) {
            super(classHandler);
        }

        protected Object resolveValue(
                Environment environment,
                Scope scope,
                Context context) {
            Resolver resolver = getResolver();

            // When there is no resolver, the handler has no value and returns null instead of
            // failing.
            if (resolver == null) {
                return null;
            }
            Object element = resolver.resolve();

            // Resolving to this handler itself yields no value
            if (equals(element)) {
                return null;
            }
            return element;
        }

        public boolean supportsName(String name) {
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
            ExpressionNode expressionNode,
            Environment environment) {
        return new ElementHandler(handler);
    }

    @Override
    public boolean isCollectionHandler(ClassHandler handlerToTest) {
        if (super.isCollectionHandler(handlerToTest)) {
            return true;
        }

        // The two handlers are looked up lazily and then cached. While either one is still null,
        // both lookups run again on every call.
        if ((collectionHandler == null) || (listHandler == null)) {
            Type collectionType = TypeServices.getInstance().getTypeSystem().getCollectionType(null);
            Type listType = TypeServices.getInstance().getTypeSystem().getListType(null);

            try {
                collectionHandler = getFeatureAccessModule().getClassHandlerForType(collectionType);
                listHandler = getFeatureAccessModule().getClassHandlerForType(listType);
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

        // The null checks are needed because a lookup may return null without throwing.
        if ((collectionHandler != null) && collectionHandler.equals(handlerToTest)) {
            return true;
        }

        if ((listHandler != null) && listHandler.equals(handlerToTest)) {
            return true;
        }

        return false;
    }
}
