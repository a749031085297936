package com.velmetia.obf.handlers;

import com.velmetia.features.ClassHandler;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Splits a qualified name from the pattern into container and simple name, names the binding, and
 * for Property or Type bindings sets eContainer to a namespace created once per container name.
 */
public class ContainerResolver extends AbstractHandler implements MarkerHandler {

	@Override
	@SuppressWarnings({ "unchecked" })
	public Set<Assignment> handle(Object subject, List<TreeNode> feature, Value pattern, Variable registerName,
			InfoNode store, LoadState loadState, ResolverContext helper) {
		String fev = pattern.asString();
		// The last "::" splits the name: "a::b::C" gives name "C" and cname "a::b". Without a
		// separator, cname stays empty.
		int sep = fev.lastIndexOf("::"); //$NON-NLS-1$
		String name = sep == -1 ? fev : fev.substring(sep + "::".length()); //$NON-NLS-1$
		String cname = ""; //$NON-NLS-1$
		if (sep != -1)
			cname = fev.substring(0, sep);

		if (subject instanceof ElementBinding) {
			ElementBinding binding = (ElementBinding) subject;
			binding.putValue(HandlerFactory.NAME_FEATURE, new StringValue(name));
			// Only handlers whose name ends in Property or Type are supported; other bindings
			// throw. Subjects that are not bindings are left alone.
			if (binding.getHandler().getName().endsWith("Property") || binding.getHandler().getName().endsWith("Type")) { //$NON-NLS-1$//$NON-NLS-2$
				try {
					ObjectValue value = getOrCreateNamespace(cname, Activator.getDefault().getFeatureAccessModule().getClassHandlerForType(UMLPackage.Literals.CLASSIFIER), store.getPackage(), store);
					// No container could be resolved, for example because the store has no
					// package.
					if (value == null)
						return null;
					binding.putValue("eContainer", value); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Classloader problems", e); //$NON-NLS-1$
				}
			} else {
				throw new UnsupportedOperationException("Class not supported."); //$NON-NLS-1$
			}
		}

		return Collections.emptySet();
	}

	private static final String PREFIX = "@create_"; //$NON-NLS-1$
	/**
	 * This method creates reusable containers for classifiers.
	 * 
	 * @param namespace the qualified name of the container
	 * @param handler the class handler used to create the container
	 * @param pkg the package the container is placed in
	 * @param store the current set of variables
	 * @return the holder of the container, or null if none could be created
	 */
	public ObjectValue getOrCreateNamespace(String namespace, ClassHandler handler, org.eclipse.uml2.uml.Package pkg, InfoNode store) {
		// Without a package no container can be placed, so null.
		if (pkg == null)
			return null;
		// Without a container name the package itself is the container.
		if (namespace.isEmpty())
			return new ObjectValue(pkg);
		Map registers = store.getValues();
		String realName = PREFIX + namespace;
		Object value = registers.get(realName);
		// The first request creates the container through the helper and caches it, even when it
		// is not a binding, so later calls reuse it.
		if (value == null) {
			value = getHelper().resolve(handler, null, store);
			if (value == null)
				return null;
			registers.put(realName, value);
			// A non-binding result is wrapped in a new ObjectValue on every call.
			if (!(value instanceof ElementBinding))
				return new ObjectValue(value);
			ElementBinding nsValue = (ElementBinding) value;

			Namespace internalNS = pkg;
			String name = namespace;
			int sep = name.lastIndexOf("::"); //$NON-NLS-1$
			// Only a separator past position 0 splits: "a::b::C" names the container "C" in
			// namespace "a::b", found or created under pkg. "C" alone is placed directly in pkg.
			if (sep > 0) {
				String ns2 = name.substring(0, sep);
				internalNS = UmlLabUtil.getInstance().findOrCreateNamespace(pkg, ns2, true, true);
				name = name.substring(sep + "::".length()); //$NON-NLS-1$
			}

			nsValue.putValue("eContainer", new ObjectValue(internalNS));  //$NON-NLS-1$
			StringValue sv = new StringValue(name);
			nsValue.putValue(HandlerFactory.NAME_FEATURE, sv);

			ObjectValue holder = new ObjectValue(nsValue);
			// The holder is kept on the binding so later lookups return this same holder.
			nsValue.setHolder(holder);
			return holder;
		} else {
			// A cached binding returns its stored holder; any other cached value gets a fresh
			// wrapper.
			return value instanceof ElementBinding ? ((ElementBinding) value).getHolder() : new ObjectValue(value);
		}
	}

}
