/*
 * Abstract base for mappings that yield a named UML element from a name and a container namespace.
 * createAccess hands out an ElementResolver bound to the variable's handler. Once both parameters
 * are set, the resolver returns an existing member of the handler's metaclass, or else asks the
 * subclass's createElement for a new one.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.emf.EClassHandler;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.values.Value;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

public abstract class ElementMapper extends InstanceFeature {

	private final class ElementResolver extends ParameterizedBuilder {

		private ElementResolver(final ClassHandler handler) {
			super(handler);
		}

		@Override
		protected Object build(final InfoNode info, final EvaluationOptions options, final Diagnostics diagnostics) {
			Object result = null;
			// acceptsParameter admits only the name and container keys, so a count of two is taken
			// to mean both are set. Any other count leaves the result null.
			if (this.getParameters().size() == 2) {
				// The element (name) and its parent have already been resolved
				Object container = ((ObjectValue) this.getParameters().get(
						ValueMapping.CONTAINER_KEY)).getValue();
				// A container value that is not a Namespace yields null rather than an exception.
				if (container instanceof Namespace) {
					String name = ((Value) this.getParameters().get(ValueMapping.NAME_KEY)).getStringValue();
					Namespace parent = (Namespace) container;
					// The lookup is case-sensitive and limited to the handler's EClass. A
					// same-named member of another metaclass is not returned, so a new element is
					// created beside it.
					NamedElement child = parent.getMember(name, false,
							((EClassHandler) this.getHandler()).getEClass());

					return ((child != null) ? child : createElement(parent, name));
				}
			}

			return result;
		}

		@Override
		public boolean acceptsParameter(final String name) {
			return ValueMapping.NAME_KEY.equals(name) || ValueMapping.CONTAINER_KEY.equals(name);
		}
	}

	public ElementMapper(final EClass eClass) {
		super(eClass);
	}

	/**
	 * @see ValueMapping#createAccess(ClassHandler,
	 *      Variable,
	 *      InfoNode)
	 */
    @Override
    public Object createAccess(final ClassHandler handler, final Variable variable, final InfoNode info) {
		return new ElementResolver(handler);
    }

	/**
	 * Called by ElementResolver.build only when the namespace has no matching member. It must
	 * create the element inside that namespace.
	 */
	protected abstract NamedElement createElement(Namespace namespace, String name);
}
