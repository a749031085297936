/*
 * Keeps the size and call statistics gathered for one template definition while the called
 * definitions are visited. Statement and call counters grow through the increment methods. Each
 * expand statement maps to a CallReference that lists the DefinitionInfo objects it reaches. The
 * inlining decision stays null until a value is stored.
 */
package com.velmetia.obf.expand;

import com.velmetia.features.ClassHandler;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.xtend.typesystem.Type;

public class DefinitionInfo {
	/**
	 * The targets of one expand statement. The list is wrapped unmodifiable at construction, and
	 * the wrapper still shows later changes made through the list that was passed in.
	 */
	public static class CallReference {
		private final boolean recursive;
		private final ExpandStatement call;

		private final List<DefinitionInfo> references;

		public CallReference(boolean recursive, ExpandStatement call,
				List<DefinitionInfo> references) {
			this.recursive = recursive;
			this.call = call;
			this.references = Collections.unmodifiableList(references);
		}

		public boolean isRecursive() {
			return recursive;
		}

		public ExpandStatement getStatement() {
			return call;
		}

		public List<DefinitionInfo> getReferences() {
			return references;
		}

	}
	/**
	 * Holds one of three states: null means no decision has been stored yet, and otherwise it is
	 * TRUE or FALSE. Callers test for null to decide whether to compute the value.
	 */
	private Boolean cachedInlining = null;
	private int statementCount;

	private int callCount;
	private boolean fragment;
	private final AbstractDefinition definition;

	private final Map<ExpandStatement, CallReference> references;
	private final ClassHandler handler;
	private final List<Type> types;

	public DefinitionInfo(AbstractDefinition definition, ClassHandler handler,
			List<Type> types) {
		this.definition = definition;
		this.handler = handler;
		this.types = types;

		// The LinkedHashMap keeps expand statements in the order they were added. getReferenceMap
		// returns this same map, so callers fill it directly.
		references = new LinkedHashMap<>();
	}

	public void incrementCalls() {
		callCount++;
	}

	public void incrementStatements() {
		statementCount++;
	}

	public Map<ExpandStatement, CallReference> getReferenceMap() {
		return references;
	}

	public int getSize() {
		return statementCount;
	}

	public int getCallCount() {
		return callCount;
	}

	public void setFragment(boolean fragment) {
		this.fragment = fragment;
	}

	public boolean isFragment() {
		return fragment;
	}

	public ClassHandler getHandler() {
		return handler;
	}

	public List<Type> getTypes() {
		return types;
	}

	public AbstractDefinition getDefinition() {
		return definition;
	}

	public Boolean getCachedInlining() {
		return cachedInlining;
	}

	/**
	 * @param cachedInlining
	 *            The cachedInlining to set.
	 */
	public void setCachedInlining(Boolean cachedInlining) {
		this.cachedInlining = cachedInlining;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(statementCount).append(" stmts, called ").append(callCount)
				.append(" times, references ");
		// Adds up the statement counts of every target of every call. A target reached from two
		// statements is counted twice, so a 5-statement target referenced twice adds 10.
		int refStmt = 0;
		for (Iterator i = references.values().iterator(); i.hasNext();) {
			CallReference queue = (CallReference) i.next();
			for (Iterator j = queue.references.iterator(); j.hasNext();) {
				DefinitionInfo info = (DefinitionInfo) j.next();
				refStmt += info.statementCount;
			}
		}
		b.append(refStmt).append(" stmts");
		if (isFragment()) {
			b.append(" (fragment)");
		}
		if (getHandler() != null) {
			b.append(" (style: ").append(handler).append(")");
		}
		b.append(": ").append(definition.getQualifiedName()).append(
				definition.getParamString(true));
		b.append(" : ").append(definition.getType().toString());
		return b.toString();
	}
}
