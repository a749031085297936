package com.velmetia.obf.upto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Variable;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.Step;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.InitialAssignment;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.frontend.ThreadLocalIndex;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An index no binding covers is deferred to the step walk, which builds the child result's chain
 * below the walked leaf and keeps the leaf's invocation and its loop access on it.
 */
class UpToRuleTest {

	private static Variable variable(String name) {
		Variable v = new Variable();
		v.setName(name);
		return v;
	}

	@Test
	void anUnboundIndexIsBuiltByTheWalkAndKeepsTheLeafsExpressions() throws Exception {
		ReversePlugin reverse = new ReversePlugin();
		reverse.start(null);
		try {
			// a rule no upTo call matched yet spans '0 upTo 0'
			Loop owner = new Loop();
			owner.setGraph(variable("items"));
			UpToRule rule = new UpToRule();
			rule.setOwner(owner);
			ErrorReporter reporter = ErrorReporter.create();

			// the child result for index 0: one loop access of the rule's loop
			TreeNode childChain = new TreeNode();
			LocalVariableAccess element = new LocalVariableAccess();
			element.setDeclaration(owner);
			childChain.addBinding(element);
			ThreadLocalIndex result = new ThreadLocalIndex();
			result.setProcessor(childChain);
			rule.applyResults(Collections.singletonMap(0, Arrays.asList(result)));

			TreeNode chain = new TreeNode();
			TreeNode leaf = new TreeNode();
			chain.addChild(leaf);
			MacroInvocation invocation = new MacroInvocation();
			invocation.setDeclaration(variable("call"));
			InitialAssignment assignment = new InitialAssignment(invocation, null, null, false);
			Loop outer = new Loop();
			outer.setGraph(variable("outer"));
			LocalVariableAccess outerAccess = new LocalVariableAccess();
			outerAccess.setDeclaration(outer);
			assignment.setLocalVariable(outerAccess);
			leaf.setHandler(assignment);

			WalkContext context = WalkContext.create(new Template("t"), reporter);
			assertNull(rule.resolveIndices(chain, Collections.emptyList(), context));
			Step step = chain.getAttachments().get(0);
			assertEquals(0, step.getDepth());

			Step.walkTree(chain, context);

			List<Expression> kept = new ArrayList<>();
			leaf.getFirstChild().bindingIterator().forEachRemaining(kept::add);
			assertEquals(3, kept.size());
			// the child's loop access is copied, the leaf's invocation and loop access are kept
			assertTrue(kept.contains(assignment) && kept.contains(outerAccess) && !kept.contains(element));
		} finally {
			reverse.stop(null);
		}
	}
}
