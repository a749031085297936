package com.velmetia.obf.expand;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.oawgenerator.OawSingleLineStatement;
import com.velmetia.obf.templates.ReferenceIndex;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public class ExpansionState extends ReferenceIndex {
	// Collections that get filled during expansion
	private final LocalNameRegistry declarations;

	/** to quickly get the definition of a given name */
	private final Map<String, OutletTarget<?>> definitionsByName;

	/**
	 * Syntax elements are keyed by identity, not by equals.
	 */
	private final Map<ISyntaxElement, OawSingleLineStatement> elementOwners;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ExpansionState() {
		super();
		declarations = new LocalNameRegistry();
		definitionsByName = new LinkedHashMap();
		elementOwners = new IdentityHashMap<>();
	}

	/** Consistently removes any state about instance */
	@Override
	public void removeEntity(Template instance) {
		super.removeEntity(instance);

		// Every element and every definition owned by the instance is removed.
		for (Iterator i = elementOwners.entrySet().iterator(); i.hasNext();) {
			if (((Map.Entry) i.next()).getValue() == instance) {
				i.remove();
			}
		}

		for (Iterator i = definitionsByName.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			if (((OutletTarget) entry.getValue()).getOwner() == instance) {
				i.remove();
			}
		}
	}

	/**
	 * Clears the collected definitions, element owners and declarations.
	 */
	@Override
	public void reset() {
		super.reset();
		definitionsByName.clear();
		elementOwners.clear();
		declarations.reset();
	}

	public OutletTarget<?> findDefinition(String fqn) {
		return definitionsByName.get(fqn);
	}


	public void registerDefinition(String fqn, OutletTarget<?> target) {
		// A second registration under the same name replaces the first while keeping its insertion
		// position.
		definitionsByName.put(fqn, target);
	}

	public LocalNameRegistry getDeclarations() {
		return declarations;
	}

	public Map<ISyntaxElement, OawSingleLineStatement> getElementOwners() {
		return elementOwners;
	}
}
