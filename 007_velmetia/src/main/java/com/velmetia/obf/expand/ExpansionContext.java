/*
 * Holds the state shared across one visit of the called definitions. This covers the error
 * reporter, the execution context, the set that collects analysis issues, and a map from each
 * definition to its DefinitionInfo. The visitor sets the current info as it moves between
 * definitions. Two profile types are looked up by name on first request and then reused. printTree
 * writes a DefinitionInfo call tree to standard output.
 */
package com.velmetia.obf.expand;

import com.velmetia.codegen.oaw.extensions.ExtendedExecutionContext;
import com.velmetia.codegen.oaw.extensions.PluginResourceManager;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xtend.expression.AnalysationIssue;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.typesystem.Type;

/**
 * Aggregate passed through during the visit of the called definitions
 * that collects information.
 */
public class ExpansionContext {
	private Type styledElementType;
	private Type memberFragmentTupleType;

	private XpandExecutionContext executionContext;

	private DefinitionInfo currentInfo;

	private final Set<AnalysationIssue> issues;
	/**
	 * The map is keyed by object identity, so two definition objects that are equal but distinct
	 * get separate entries.
	 */
	private final Map<XpandDefinition,DefinitionInfo> infoByDefinition;

	private final ErrorReporter reporter;
	
	public ExpansionContext(ErrorReporter report, ExtendedExecutionContext ctx,
			Set<AnalysationIssue> issues) 
	{
		this.reporter = report;

		// The stored context is the result of cloneContext, not the object that was passed in.
		executionContext = ctx.cloneContext();

		// The issue set is kept as given and not copied, so issues added here show up in the
		// caller's set.
		this.issues = issues;
		infoByDefinition = new IdentityHashMap<>();
	}

	public Map<XpandDefinition,DefinitionInfo> getInfoByDefinition() {
		return infoByDefinition;
	}

	public void setCurrentInfo(DefinitionInfo info) {
		currentInfo = info;
	}

	public DefinitionInfo getCurrentInfo() {
		return currentInfo;
	}

	public PluginResourceManager getResourceManager() {
		// The cast goes through Object and throws ClassCastException if the resource manager is
		// not a PluginResourceManager.
		return (PluginResourceManager) (Object) getExecutionContext()
				.getResourceManager();
	}

	public XpandExecutionContext getExecutionContext() {
		return executionContext;
	}

	public void setExecutionContext(ExecutionContext executionContext) {
		setExecutionContext((XpandExecutionContext) executionContext);
	}

	public void setExecutionContext(XpandExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	public Set<AnalysationIssue> getIssues() {
		return issues;
	}

	public Type getStyledElementType(ExecutionContext ctx) {
		// lazy init
		if (styledElementType == null) {
			// The type is resolved with the first ctx passed, and later calls ignore their ctx. If
			// the lookup returns null, it runs again on the next call.
			styledElementType = ctx.getTypeForName(
					"UMLLabProfile::StyledElement");
		}

		return styledElementType;
	}

	public Type getMemberFragmentTupleType(ExecutionContext ctx) {
		// lazy init
		if (memberFragmentTupleType == null) {
			memberFragmentTupleType = ctx
					.getTypeForName(
							"UMLLabProfile::MemberFragmentTuple");
		}

		return memberFragmentTupleType;
	}

	public ErrorReporter getReporter() {
		return reporter;
	}

	public static void printTree(DefinitionInfo info, String indent,
			Set<DefinitionInfo> stack) {
		// With indent "" this prints "* info", each call statement at "  ", and each child at "
		// ", so every level adds two spaces.
		System.out.println(new StringBuilder(String.valueOf(indent)).append("* ").append(
				info).toString());
		Collection c = info.getReferenceMap().values();

		// A leaf never enters the stack, so a leaf reached many times is never reported as
		// looping.
		if (c.size() == 0) {
			return;
		}

		// Entries are removed from stack once their subtree is printed, so only a definition with
		// references that is reached again within its own subtree prints as looping.
		if (!stack.add(info)) {
			System.out.println(new StringBuilder("  ").append(indent).append(
					" --> ... looping").toString());
			return;
		}
		indent = new StringBuilder("  ").append(indent).toString();

		for (Iterator i = c.iterator(); i.hasNext();) {
			DefinitionInfo.CallReference queue = (DefinitionInfo.CallReference) i.next();
			System.out.println(new StringBuilder(String.valueOf(indent)).append(queue.getStatement()).toString());
			for (Iterator j = queue.getReferences().iterator(); j.hasNext();) {
				DefinitionInfo child = (DefinitionInfo) j.next();
				printTree(child, new StringBuilder("  ").append(indent).toString(), stack);
			}
		}
		stack.remove(info);
	}
}
