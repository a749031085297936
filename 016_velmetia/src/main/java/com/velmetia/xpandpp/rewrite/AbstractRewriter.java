/*
 * Drives phased, rule-based rewriting of an Xpand template tree, and subclasses supply the
 * per-node logic. rewriteTemplate sets the current phase and loops over the phases from
 * HandlerRegistry. In each pass, rewriteElement offers the element to that phase's handlers
 * through the subclass's applyRule, and the Replacements gathered by the first handler that
 * accepts are dispatched. replaceStatement swaps a node inside its parent's body, and the changes
 * list collects text regions exposed through getChanges. Factories are created once per file name
 * and reused.
 */
package com.velmetia.xpandpp.rewrite;

import com.velmetia.codegen.oaw.visitor.TemplateVisitor;
import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.text.regions.TextRegion;
import com.velmetia.obf.rewrite.HandlerRegistry;
import com.velmetia.obf.rewrite.HandlerRegistry.Phase;
import com.velmetia.obf.rewrite.Replacement;
import com.velmetia.obf.rewrite.RewriteHandler;
import com.velmetia.obf.xpand.XpandStatementFactory;
import com.velmetia.xpandpp.ast.GroupStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.StatementWithBody;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public abstract class AbstractRewriter extends TemplateVisitor<ISyntaxElement> {
	/**
	 * Handlers grouped by phase; rewriteElement asks it for the handlers of the current mode.
	 */
	private final HandlerRegistry passes = new HandlerRegistry();
	/**
	 * Filled by subclasses and handed to every handler; getChanges returns this same list, so
	 * callers also see later additions.
	 */
	protected final List<TextRegion> changes = new ArrayList<TextRegion>();
	/**
	 * One factory per source file name, filled lazily by getFactory.
	 */
	private final Map<String,XpandStatementFactory> factories = new LinkedHashMap<String,XpandStatementFactory>(); 
	
	// sentinel returned when no rule matched
	protected final Object noMatch = new Object();
	protected final CodeGenOptions options;
	
	/**
	 * Current phase: set and advanced only by rewriteTemplate, read by rewriteElement and
	 * isRewriting, and null once the last phase has run.
	 */
	private HandlerRegistry.Phase mode;
	
	public AbstractRewriter(CodeGenOptions options) {
		this.options = options;
	}
		
	// children are visited with their parent element as context
	@Override
	protected List<? extends Object> dispatchAll(ISyntaxElement element,
			ISyntaxElement[] children, ISyntaxElement ctx) {
		// The ctx argument is dropped, so each child receives its direct parent, which is what
		// replaceStatement needs to find the child in that parent's body.
		return super.dispatchAll(element, children,element);
	}
	
	/**
	 * Matches by List.indexOf, so by equals. Throws IllegalArgumentException when the parent is of
	 * an unhandled type or does not contain original; a null parent fails with
	 * NullPointerException at getClass.
	 */
	protected void replaceStatement(Statement original, Statement replacement, ISyntaxElement parent) {
		int index = -1;
		if (parent instanceof StatementWithBody) {
			StatementWithBody enclose = (StatementWithBody)parent;
			// The position found in the list view is written into the body array itself.
			index = enclose.getBodyAsList().indexOf(original);
			if (index > -1)	
				enclose.getBody()[index] = replacement;
		} else if (parent instanceof AbstractDefinition) {
			AbstractDefinition def = (AbstractDefinition)parent;
			index = def.getBodyAsList().indexOf(original);
			if (index > -1)	
				def.getBody()[index] = replacement;			
		} else if (parent instanceof GroupStatement) {
			GroupStatement grp = (GroupStatement)parent;
			List<Statement> group = null;
			// Branches are searched in order and the first one holding original wins; with
			// branches [a,b] and [c,d], replacing d gives index 1 in the second branch.
			for (Statement[] statements : grp.getBranches()) {
				// Arrays.asList writes through to its array, so the set below changes the branch
				// itself.
				List<Statement> list = Arrays.asList(statements);
				index = list.indexOf(original);
				if (index > -1) {
					group = list;
					break;
				}
			}
			if (index > -1)
				group.set(index, replacement);
		} else { 
			throw new IllegalArgumentException("Cannot determine parent of replaced statement for "+parent.getClass().getName());
		}
		// Reached for all three handled parent kinds; index stays -1 when original was not found,
		// including a group with no branches.
		if (index < 0) 
			throw new IllegalArgumentException("Malformed AST - statement not contained in parent.");
	}

	public List<TextRegion> getChanges() {
		return changes;
	}

	protected abstract boolean applyRule(ISyntaxElement contents, ISyntaxElement reference, 
			List<Replacement> rep,XpandStatementFactory fact,
			RewriteHandler rule);
	
	/**
	 * A statement uses the file name of its containing definition, and a definition or template
	 * uses its own; any other element type is rejected.
	 */
	protected XpandStatementFactory getFactory(ISyntaxElement statement) {
		String fileName = null;
		if (statement instanceof Statement) {
			fileName = ((Statement)statement).getContainingDefinition().getFileName();
		} else if (statement instanceof AbstractDefinition) {
			fileName = ((AbstractDefinition)statement).getFileName();
		} else if (statement instanceof Template){
			fileName = ((Template)statement).getFileName();
		} else {
			throw new IllegalArgumentException("unsupported element type");
		}
		
		XpandStatementFactory factory = factories.get(fileName);
		if (factory == null) {
			// A missing entry, including one for a null file name, creates and caches a new
			// factory.
			factories.put(fileName, factory = new XpandStatementFactory(fileName));
		}
		return factory;
	}
	
	/**
	 * Tries the current phase's handlers in order and stops at the first whose applyRule returns
	 * true, then dispatches what that rule put into reps; returns noMatch when none accepts.
	 */
	protected Object rewriteElement(ISyntaxElement element, ISyntaxElement reference){
	
		List<Replacement> reps = new ArrayList<Replacement>();
		XpandStatementFactory fact = getFactory(element);
		
		for (Iterator<RewriteHandler> it = passes.handlersFor(mode).iterator(); it.hasNext();)
			if (applyRule(element, reference, reps, fact, it.next()))
				return applyChanges(reps, reference);
		return noMatch;
	}

	protected boolean isRewriting() {
		if (mode == Phase.REWRITE) 
			return true;
		return false;
	}

	/**
	 * Each Replacement has its replacements dispatched with its source as their parent; only the
	 * last call's result list is returned, and null when reps is empty.
	 */
	private Object applyChanges(List<Replacement> reps, ISyntaxElement reference) {
		List<? extends Object> node = null;
		for (Replacement r:reps) {
			node = dispatchAll(r.source,r.replacements,reference);
		}
		return node;
	}
	
	/**
	 * Runs one pass per phase, from firstPhase until nextPhase returns null. Afterwards mode is
	 * null and t holds the last pass's result.
	 */
	public Object rewriteTemplate(Template template, ISyntaxElement reference) {
		Object t = null;
		mode = Phase.firstPhase();
		do {
			t = rewriteElement(template, reference);
			// With no matching handler in this pass, the template's children are visited through
			// the superclass.
			if (noMatch == t)
				super.visitTemplate(template, reference);
				mode = Phase.nextPhase(mode);
		} while (null != mode);		
		return t;
	}
	
	/**
	 * Any template reached by the visitor goes through the full phase loop.
	 */
	@Override
	public Object visitTemplate(Template template, ISyntaxElement context) {
		return rewriteTemplate(template, context);
	}
}
