/*
 * Works out whether template AST nodes can be resolved ahead of time, stores that verdict on each
 * rule-like lookup, and then moves the directives and expressions found beneath it under that
 * lookup. isOptimizable classifies a node by its runtime type and, for compound nodes, first runs
 * applyOptimization on their nested rules, so checking and rewiring happen together as one
 * recursion. applyOptimization records the verdict and hands off to rewireNodes, which walks the
 * children and annotates, adds or removes items on the declaration. assignTo is the entry point
 * for a connection group's engine, and the visited set in the VisitContext stops a group from
 * being processed twice. The strategy attaches to one MappingSet at a time through accepts.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.codegen.reverse.messages.TemplateErrorCode;
import com.velmetia.obf.model.ConnectionGroup;
import com.velmetia.obf.ast.Assignment3;
import com.velmetia.obf.ast.Body;
import com.velmetia.obf.ast.Conditional;
import com.velmetia.obf.ast.Condition;
import com.velmetia.obf.ast.Engine;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.FactoryNode;
import com.velmetia.obf.ast.IncludeNode;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.Lookup;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Rule;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.SetDirective;
import com.velmetia.obf.ast.TemplateNode;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.mapping.MappingSet;
import com.velmetia.obf.context.VisitContext;
import com.velmetia.obf.report.MessageLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class <code>BlockNodeOptimizer</code> analyzes AST nodes for the ability to optimize them. Each rule is marked with
 * the result of that analysis, and the directives and expressions beneath it are rewired to that rule.
 */
public class BlockNodeOptimizer implements ConventionStrategy<VisitContext> {
	/**
	 * Mapping set this strategy is registered with; null while detached, and changed only through
	 * accepts.
	 */
	private MappingSet parent;

	/**
	 * Engines reached through includes that are currently being rewired.
	 */
	private final Set<Engine> rewiringEngines = new HashSet<Engine>();
	
	@Override
	public boolean isEnabled() {return true;}

	/**
	 * Each call builds a fresh VisitContext, so every context keeps its own visited set and
	 * message log.
	 */
	@Override
	public VisitContext createConvention(final MessageLog log) {
		return new VisitContext(log);
	}

	/**
	 * Literals, factory nodes and variables count as resolved outright; later checks only run when
	 * those fail. Type tests are ordered, so a node matching several types is handled by the first
	 * matching branch.
	 */
	public boolean isOptimizable(final Node node, final VisitContext visiter) {
		if(node instanceof Literal)
			// Node is a literal value..
			return true;
		if(node instanceof FactoryNode)
			// Node is optimizable
			return true;
		if(node instanceof Variable)
			// Node is resolved
			return true;

		TemplateNode template = null;
		if(node instanceof TemplateNode)
			template = (TemplateNode) node;
		// Optimizes the template's rule, and then its engine only when that rule exists; a null
		// engine is ignored by applyOptimization. The template counts as resolved only if its own
		// rule does.
		if(template != null) {
			final Rule expression = template.getExpression();
			if(expression != null)
				applyOptimization(expression, visiter);
			final Engine engine = template.getEngine();
			if(expression != null)
				applyOptimization(engine, visiter);
			return expression != null && expression.isResolved();
		}

		Conditional conditional = null;
		if(node instanceof Conditional)
			conditional = (Conditional) node;
		// A conditional is resolved if any one of its rule, assignment rules or condition rule is
		// resolved. Each of them is still optimized first, so every nested rule gets its result
		// set, even after the outcome is already known.
		if(conditional != null) {
			boolean resolved = false;
			final Rule decl = conditional.getRule();
			if(decl != null) {
				applyOptimization(decl, visiter);
				resolved = resolved || decl.isResolved();
			}
			
			final Iterator<Assignment3> iter = conditional.getAssignments();
			for(;iter.hasNext();) {
				final Assignment3 assig = iter.next();
				final Rule assignmentRule = assig.getRule();
				if(assignmentRule != null) {
					this.applyOptimization(assignmentRule, visiter);
					resolved = resolved || assignmentRule.isResolved();
				}
			}
			final Condition cond = conditional.getCondition();
			if(cond != null) {
				final Rule conditionRule = cond.getRule();
				if(conditionRule != null) {
					applyOptimization(conditionRule, visiter);
					resolved = resolved || conditionRule.isResolved();
				}
			}
			return resolved;
		}

		Scope scope = null;
		if(node instanceof Scope)
			scope = (Scope) node;
		if(scope != null) {
			boolean resolved = false;
			final Rule decl = scope.getRule();
			if(decl != null) {
				applyOptimization(decl, visiter);
				resolved = resolved || decl.isResolved();
			}
			
			return resolved;
		}
		
		SetDirective directive = null;
		// Only lenient set directives are treated like scopes; a non-lenient one drops through the
		// remaining checks and returns false at the Body test.
		if(node instanceof SetDirective && ((SetDirective) node).isLenient())
			directive = (SetDirective) node;
		if(directive != null) {
			boolean resolved = false;
			final Rule decl = directive.getRule();
			if(decl != null) {
				applyOptimization(decl, visiter);
				resolved = resolved || decl.isResolved();
			}
			
			return resolved;
		}
		
		Lookup lookup = null;
		if(node instanceof Lookup)
			lookup = (Lookup) node;
		// Children are checked before the OR, so every child is still visited after one reports
		// true. For example, children [Literal, unresolved Scope] give true || false = true. A
		// lookup listed as its own child is skipped to avoid recursing on itself.
		if(lookup != null) {
			boolean resolved = false;
			for(Iterator<Node> iter = lookup.getChildren();iter.hasNext();) {
				final Node child = iter.next();
				if(!child.equals(lookup)) {
					final boolean childResolved = isOptimizable(child, visiter);
					resolved = resolved || childResolved;
				}
			}
			return resolved;
		}
		
		// Only include nodes and bodies get this far; any other type returns false.
		IncludeNode includeNode = null;
		if(node instanceof IncludeNode) 
			includeNode = (IncludeNode) node;
		else {
			Body body = null;
			if(node instanceof Body)
				body = (Body) node;
			else
				return false;
			
			ConnectionGroup connectionGroup = null;
			Engine engine = null;

			// When the group has an engine, assignTo optimizes it unless that group was visited
			// already, and the engine's stored result is then returned.
			if(body != null) {
				connectionGroup = body.getConnectionGroup();
				if(connectionGroup != null) {
					engine = connectionGroup.getEngine();
					if(engine != null)
						assignTo(connectionGroup, visiter);
				}
			}
			// A body without a group, or a group without an engine, is logged under the group's
			// name (null when there is no group) but still reported as resolvable.
			if(engine == null) {
				visiter.getMessageLog().record(TemplateErrorCode.BLOCK_NODE_OPTIMIZER_NO_ROOT_NODE, new Object[] {connectionGroup == null ? null : connectionGroup.getName()});
				return true;
			} else
				return engine.isResolved();
		}
		
		Node target = null;
		if(includeNode == null)
			return false;
		else {
			// An include with no target, or one that targets itself, cannot be resolved; any other
			// target is judged by its own type.
			target = includeNode.getTarget();
			if(target == null)
				return false;
			else if(target.equals(includeNode))
				return false;
		}
		return isOptimizable(target, visiter); 
	}

	@Override
	public Class getStrategyType() {
		return null;
	}

	/**
	 * Stores the verdict on the declaration before rewiring, so the flag is already set when
	 * nested nodes are annotated with it.
	 */
	private void applyOptimization(final Lookup declaration, final VisitContext visiter) {
		if(declaration == null)
			return;
		declaration.setResult(isOptimizable((Node) declaration, visiter));
		// The declaration is both the tree to walk and the target that collects the rewired items.
		rewireNodes(declaration, declaration);
	}

	/**
	 * Walks the direct children of node, recursing into nested expressions, engines and include
	 * targets. Each item found is attached to declaration, either by annotating it or by adding or
	 * removing it as an item. prc marks a child as fully handled by a branch, so the later
	 * branches are skipped for that child.
	 */
	private void rewireNodes(final Node node, final Lookup declaration) {
		if(node != null) {
			// The last scope seen, its rule and the last condition rule carry over to the following children.
			Scope scope = null;
			Rule expression2 = null;
			Rule conditionRule = null;
			for(Iterator<Node> iter = node.getChildren();iter.hasNext();) {
				final Node node2 = iter.next();
				if(!node.equals(node2)) {
					boolean prc = false;
					// A set directive is moved only when its variable, its value and the value's
					// expression all exist and differ. It is then taken off the declaration, and
					// its variable and expression are tied to it instead.
					if(node2 instanceof SetDirective) {
						final SetDirective directive = (SetDirective) node2;
						prc = declaration != null;
						if(prc) {
							final Variable variable = directive.getVariable();
							if(variable == null)
								prc = false;
							else {
								final ExpressionWrapper body = directive.getValue();
								if(body == null)
									prc = false;
								else {
									final Expressible expressible = body.getExpression();
									if(expressible == null)
										prc = false;
									else if(variable.equals(expressible))
										prc = false;
									else {
										declaration.removeItem(directive);
										variable.addAnnotation(declaration);
										expressible.addAnnotation(declaration);
										rewireNodes(expressible, declaration);
									}
								}
							}
						}
					}
					// Directives that fail the checks above fall through here with prc still
					// false.
					if(!prc) {
						if(node2 instanceof Expressible) {
							final Expressible expressible = (Expressible) node2;
							if(declaration != null) {
								expressible.addAnnotation(declaration);
								rewireNodes(node2, declaration);
							}
						}
						Rule expression = null;
						// A template whose rule is neither missing nor the declaration has its
						// engine walked. Its rule's directives and expressibles are then
						// annotated.
						if(node2 instanceof TemplateNode) {
							final TemplateNode template = (TemplateNode) node2;
							prc = declaration != null;
							if(prc) {
								expression = template.getExpression();
								if(expression == null)
									prc = false;
								else if(expression.equals(declaration))
									prc = false;
								else {
									final Engine engine = template.getEngine();
									if(engine == null)
										prc = false;
									else
										rewireNodes(engine, declaration);
								}
							}
						}
						if(prc) {
							if(declaration != null && expression != null && !expression.equals(declaration)) {
								for(Iterator<SetDirective> iter2 = expression.getDirectives();iter2.hasNext();)
									iter2.next().addAnnotation(declaration);
							}
							if(declaration != null && expression != null && !expression.equals(declaration)) {
								for(Iterator<Expressible> iter2 = expression.getExpressibles();iter2.hasNext();)
									iter2.next().addAnnotation(declaration);
							}
						} else {
							// A new scope takes the rule's directives off the declaration. Because
							// scope and expression2 outlive this child, later non-template
							// children add that rule's expressibles and the scope's expression and
							// variable again.
							if(node2 instanceof Scope) {
								scope = (Scope) node2;
								if(declaration != null) {
									expression2 = scope.getRule();
									if(expression2 != null && !expression2.equals(declaration)) {
										for(Iterator<SetDirective> iter2 = expression2.getDirectives();iter2.hasNext();)
											declaration.removeItem(iter2.next());
									}
								}
							}
							if(declaration != null && expression2 != null && !expression2.equals(declaration)) {
								for(Iterator<Expressible> iter2 = expression2.getExpressibles();iter2.hasNext();)
									declaration.addItem(iter2.next());
							}
							if(declaration != null && scope != null) {
								final Expressible expressible = scope.getExpressible();
								if(expressible != null) {
									final Variable variable = scope.getVariable();
									if(variable == null)
										;
									else if(variable.equals(expressible))
										;
									else {
										declaration.addItem(expressible);
										declaration.addItem(variable);
										rewireNodes(expressible, declaration);
									}
								}
							}

							Conditional conditional = null;
							Rule rule = null;
							// A conditional is handled only when its rule is not the declaration
							// and its body has an expression.
							if(node2 instanceof Conditional) {
								conditional = (Conditional) node2;
								prc = declaration != null;
								if(prc) {
									rule = conditional.getRule();
									if(rule == null)
										prc = false;
									else if(rule.equals(declaration))
										prc = false;
									else {
										final ExpressionWrapper body = conditional.getBody();
										if(body == null)
											prc = false;
										else {
											final Expressible expressible = body.getExpression();
											if(expressible == null)
												prc = false;
											else {
												expressible.addAnnotation(declaration);
												rewireNodes(expressible, declaration);
											}
										}
									}
								}
							}
							// Unlike the template case, the conditional rule's directives are
							// removed from the declaration, while its expressibles are only
							// annotated.
							if(prc) {
								if(declaration != null && rule != null && !rule.equals(declaration)) {
									for(Iterator<SetDirective> iter2 = rule.getDirectives();iter2.hasNext();)
										declaration.removeItem(iter2.next());
								}
								if(declaration != null && rule != null && !rule.equals(declaration)) {
									for(Iterator<Expressible> iter2 = rule.getExpressibles();iter2.hasNext();)
										iter2.next().addAnnotation(declaration);
								}
								if(declaration != null && conditional != null) {
									// Every assignment whose rule is not the declaration and whose
									// body holds an expression has that expression walked. Its
									// rule's directives are removed and its expressibles
									// annotated, the same way as the conditional's own rule.
									for(Iterator<Assignment3> iter2 = conditional.getAssignments();iter2.hasNext();) {
										final Assignment3 assig = iter2.next();
										final Rule assignmentRule = assig.getRule();
										if(assignmentRule != null && !assignmentRule.equals(declaration)) {
											final ExpressionWrapper body = assig.getBody();
											if(body != null) {
												final Expressible expressible = body.getExpression();
												if(expressible != null) {
													expressible.addAnnotation(declaration);
													rewireNodes(expressible, declaration);
													if(declaration != null && assignmentRule != null && !assignmentRule.equals(declaration)) {
														for(Iterator<SetDirective> iter3 = assignmentRule.getDirectives();iter3.hasNext();)
															declaration.removeItem(iter3.next());
													}
													if(declaration != null && assignmentRule != null && !assignmentRule.equals(declaration)) {
														for(Iterator<Expressible> iter3 = assignmentRule.getExpressibles();iter3.hasNext();)
															iter3.next().addAnnotation(declaration);
													}
												}
											}
										}
									}
								}
								// conditionRule is set only when a condition exists; otherwise the
								// value from an earlier conditional child is used again below.
								if(declaration != null && conditional != null) {
									final Condition condition = conditional.getCondition();
									if(condition != null) {
										conditionRule = condition.getRule();
										if(conditionRule != null && !conditionRule.equals(declaration)) {
											for(Iterator<SetDirective> iter2 = conditionRule.getDirectives();iter2.hasNext();)
												iter2.next().addAnnotation(declaration);
										}
									}
								}
								if(declaration != null && conditionRule != null && !conditionRule.equals(declaration)) {
									for(Iterator<Expressible> iter2 = conditionRule.getExpressibles();iter2.hasNext();)
										iter2.next().addAnnotation(declaration);
								}
							} else {
								// Include targets are followed unless already being walked; only
								// engine targets are walked.
								if(node2 instanceof IncludeNode) {
									final Node node3 = ((IncludeNode) node2).getTarget();
									// Set.add returns false for an engine already on the current
									// include path, so include cycles stop here. Includes whose
									// target is not an engine are not followed.
									if(node3 instanceof Engine && rewiringEngines.add((Engine) node3)) {
										try {
											rewireNodes((Engine) node3, declaration);
										} finally {
											// Removing the engine once its walk ends blocks it
											// only on the active path, so the same engine can
											// still be walked again from a separate include.
											rewiringEngines.remove(node3);
										}
									}
								}
								// A body's expressibles are added to the declaration directly,
								// without recursing into the body.
								if(node2 instanceof Body) {
									final Body declaration2 = (Body) node2;
									if(declaration != null) {
										for(Iterator<Expressible> iter2 = declaration2.getExpressibles();iter2.hasNext();)
											declaration.addItem(iter2.next());
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void assignTo(final ConnectionGroup group, final VisitContext visiter) {
		// Does nothing for a null group, a group without an engine, or a group already visited in
		// this context.
		if(group == null)
			;
		else {
			final Engine engine = group.getEngine();
			if(engine == null)
				;
			else if(visiter.getVisited().contains(group)) 
				;
			else {
				// The group is marked before its engine is optimized, so when the optimization
				// reaches a Body of the same group, assignTo returns at once rather than looping.
				visiter.getVisited().add(group);
				applyOptimization(engine, visiter);
			}
		} 
	}

	@Override
	public boolean accepts(final MappingSet parent) {
		boolean accepted = false;
		// Returns false when parent is already the current one. Otherwise it moves the strategy
		// and returns true; for example, on A, accepts(B) removes it from A, adds it to B and
		// yields true, and a second accepts(B) yields false.
		if(this.parent == parent)
			;
		else {
			MappingSet _strategy = this.parent;
			if(this.parent != null) {
				// The field is cleared before removeStrategy, so a call back into accepts or
				// removeYou made during the removal finds no parent and does nothing.
				this.parent = null;
				_strategy.removeStrategy(this);
			}
			this.parent = parent;
			if(parent != null)
				parent.addStrategy(this);
			accepted = true;
		}
		return accepted;
	}

	@Override
	public MappingSet getMappingTable() {
		return parent;
	}

	/**
	 * Detaches from the current mapping set by passing null to accepts; nothing is registered
	 * afterwards.
	 */
	@Override
	public void removeYou() {
		accepts(null);
	}
}
