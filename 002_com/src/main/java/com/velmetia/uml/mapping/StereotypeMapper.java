/*
 * Connects stereotype types to UML elements for the matching engine, and the factory accepts only
 * stereotype class handlers. A getStereotypeApplication method call gets a StereotypeAppBinder,
 * which applies the stereotype to the element found under the call's receiver key. Any other use
 * instantiates the single concrete metaclass the stereotype extends. It also registers a
 * StereotypeApplier in the node's values, which applies the stereotype to the new element when it
 * is computed. Neither binder accepts any keys.
 */
package com.velmetia.uml.mapping;

import com.velmetia.ast.Method;
import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.jz.StereotypeClassHandler;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeMapper implements HandlerFactory {

	/**
	 * Holds one element and the stereotype handler whose stereotype is applied to it.
	 */
	private final class StereotypeApplier extends ElementBinding {

		private final Element element;
		private final ClassHandler stereotypeHandler;

		private StereotypeApplier(final ClassHandler classHandler, final Element element, final ClassHandler stereotypeHandler) {
			super(classHandler);
			this.element = element;
			this.stereotypeHandler = stereotypeHandler;
		}

		@Override
		protected Object compute(final InfoNode node, final LoadState loadState, final ResolverContext resolverContext) throws Exception {
			// Applies the stereotype at most once. NULL_VALUE signals success, while null signals
			// that the element cannot carry this stereotype.
			final Stereotype instance = ((StereotypeClassHandler) this.stereotypeHandler).getStereotype();
			if (this.element.isStereotypeApplicable(instance)) {
				if (!this.element.isStereotypeApplied(instance)) {
					this.element.applyStereotype(instance);
				}
				return NULL_VALUE;
			} else {
				return null;
			}
		}

		@Override
		public boolean accepts(final String key) {
			return false;
		}

	}

	/**
	 * Reads its element from the node under elementKey instead of from its own collected values.
	 */
	private final class StereotypeAppBinder extends ElementBinding {

		private final String elementKey;

		private StereotypeAppBinder(final ClassHandler classHandler, final String elementKey) {
			super(classHandler);
			this.elementKey = elementKey;
		}

		@Override
		protected Object compute(final InfoNode node, final LoadState loadState, final ResolverContext resolverContext) throws Exception {
			final Object elementObj = node.getValues().get(this.elementKey);
			if (elementObj instanceof Element) {
				final Element element = (Element) elementObj;
				// The stereotype comes from this binder's own handler, which is the class handler
				// given to createHandler.
				final Stereotype stereotype = ((StereotypeClassHandler) this.getHandler()).getStereotype();
				if (!element.isStereotypeApplicable(stereotype)) {
					return null;
				} else {
					if (element.getStereotypeApplication(stereotype) == null) {
						element.applyStereotype(stereotype);
					}
					return element;
				}
			} else {
				return null;
			}
		}

		@Override
		public boolean accepts(final String key) {
			return false;
		}

	}

	@Override
	public Object createHandler(final ClassHandler classHandler, final Variable variable, final InfoNode node) {
		if (variable instanceof Method && "getStereotypeApplication".equals(variable.getName())) {
			// The receiver's cached literal names the node value that holds the element.
			final String key = variable.getReceiver().getCache().getLiteral();
			return new StereotypeAppBinder(classHandler, key);
		}
		final FeatureAccessModule fam = classHandler.getFeatureAccessModule();
		final Set<ClassHandler> handlers = new LinkedHashSet<ClassHandler>();
		ClassHandler elementHandler;
		try {
			elementHandler = fam.getClassHandler("org.eclipse.uml2.uml.Element");
		} catch (final Exception e) {
			throw new RuntimeException("Classloader problems?!", e);
		}
		// Only a single metaclass can be instantiated; none, several, or an abstract or interface
		// one yields null.
		this.collectStereotypeClasses(classHandler, handlers, elementHandler);
		if (handlers.size() == 1) {
			final ClassHandler superType = handlers.iterator().next();
			if (!superType.isAbstract() && !superType.isInterface()) {
				try {
					final Element create = (Element) superType.newInstance();
					// The same handler is passed twice: once as the binding's handler and once as
					// the source of the stereotype.
					final StereotypeApplier applier = new StereotypeApplier(classHandler, create, classHandler);
					// The key is made distinct per created element, so several appliers can sit in
					// the same node.
					node.getValues().put("test" + create.hashCode(), applier);
					return create;
				} catch (final Exception e) {
					throw new RuntimeException("Problems creating stereotype.", e);
				}
			}
		}
		return null;// multiple inheritance / none
	}

	/**
	 * Walks the supertypes depth-first, expanding stereotype supertypes and keeping other
	 * supertypes that are Element or a subtype of it. The set drops metaclasses reached on more
	 * than one path while keeping first-seen order.
	 */
	private void collectStereotypeClasses(final ClassHandler classHandler, final Set<ClassHandler> handlers, final ClassHandler elementHandler) {
		for (final Iterator<?> iterator = classHandler.iteratorOfSuperClasses(); iterator.hasNext();) {
			final ClassHandler superClass = (ClassHandler) iterator.next();
			if (superClass instanceof StereotypeClassHandler) {
				this.collectStereotypeClasses(superClass, handlers, elementHandler);
			} else if (elementHandler.isAssignableFrom(superClass)) {
				handlers.add(superClass);
			}
		}
	}

	@Override
	public boolean accepts(final ClassHandler classHandler) {
		return classHandler instanceof StereotypeClassHandler;
	}

}
