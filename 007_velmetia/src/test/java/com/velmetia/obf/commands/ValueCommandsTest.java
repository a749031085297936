package com.velmetia.obf.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ModelMapper.LayoutInfo;
import com.velmetia.obf.matching.ModelMapper.TrackedList;
import com.velmetia.obf.matching.ObjectValue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The oAW template functions run backwards: given the text that a call such as
 * {@code name.toFirstUpper()} or {@code text.replaceAll(p, r)} produced, each command tells the
 * engine what its receiver held (a single assignment of the receiver), or changes the model
 * object it is handed.
 */
class ValueCommandsTest {

	/** {@code ${receiver.call}}: the call's receiver is its parent expression. */
	private static Variable call(String receiver, String name) {
		Variable target = variable(receiver);
		Variable call = variable(name);
		call.setReceiver(target);
		return call;
	}

	private static Variable variable(String name) {
		Variable v = new Variable();
		v.setName(name);
		return v;
	}

	private static StringValueNode text(String literal) {
		TextNode t = new TextNode();
		t.setLiteral(literal);
		StringValueNode node = new StringValueNode();
		node.addChild(t);
		return node;
	}

	private static String single(Set<Assignment> result, Variable call) {
		assertEquals(1, result.size());
		SingleAssignment a = (SingleAssignment) result.iterator().next();
		assertSame(call.getReceiver(), a.getTarget());
		return a.firstAssignment().asString();
	}

	@Test
	void firstUpperIsUndoneOnTheReceiverOnceNamesAreRead() {
		Variable call = call("attribute", "toFirstUpper");
		InfoNode env = new InfoNode("this", null);
		NameCaseTransformer camel = new NameCaseTransformer(true);

		assertEquals("name", single(camel.handle(null, List.of(), new StringValue("Name"), call, env,
				LoadState.COLLECTIONS, null), call));
		assertEquals("Name", single(new NameCaseTransformer(false).handle(null, List.of(),
				new StringValue("name"), call, env, LoadState.COLLECTIONS, null), call));
		// before any pass past the simple one nothing is read
		assertNull(camel.handle(null, List.of(), new StringValue("Name"), call, env, LoadState.SIMPLE, null));

		// a receiver that already holds a value keeps it
		SingleAssignment known = new SingleAssignment();
		known.setTarget(call.getReceiver());
		known.addAssignment(new StringValue("other"));
		env.getStore().add(known);
		assertEquals(Collections.emptySet(), camel.handle(null, List.of(), new StringValue("Name"), call,
				env, LoadState.COLLECTIONS, null));
	}

	@Test
	void replaceAllGivesTheReplacedTextToItsReceiver() {
		Variable call = call("text", "replaceAll");
		// the replacement comes first, then the pattern
		List<TreeNode> params = Arrays.asList(text("b"), text("a+"));
		assertEquals("cbb", single(new StringReplacer().handle(null, params, new StringValue("caab"), call,
				new InfoNode("this", null), LoadState.SIMPLE, null), call));
	}

	@Test
	void passThroughHandsTheValueItselfToTheReceiver() {
		Variable call = call("text", "trim");
		StringValue value = new StringValue("x");
		Set<Assignment> result = new ValuePassthrough().handle(null, List.of(), value, call,
				new InfoNode("this", null), LoadState.CREATE_CLASSES, null);
		assertSame(value, ((SingleAssignment) result.iterator().next()).firstAssignment());
	}

	@Test
	void membershipFollowsTheBooleanAndIgnoresUnboundVariables() {
		InfoNode env = new InfoNode("this", null);
		Object element = new Object();
		env.getValues().put("${e}", element);
		List<Object> collection = new ArrayList<>();
		List<TreeNode> params = List.of(variable("e"));
		MembershipFunction contains = new MembershipFunction();

		assertEquals(Collections.emptySet(), contains.handle(collection, params, BooleanValue.of(true), null, env, null, null));
		contains.handle(collection, params, BooleanValue.of(true), null, env, null, null);
		assertEquals(List.of(element), collection);
		contains.handle(collection, params, BooleanValue.of(false), null, env, null, null);
		assertTrue(collection.isEmpty());

		assertNull(contains.handle(collection, params, new StringValue("true"), null, env, null, null));
		assertNull(contains.handle(collection, List.of(variable("unbound")), BooleanValue.of(true), null, env, null, null));
		assertNull(contains.handle("no collection", params, BooleanValue.of(true), null, env, null, null));
	}

	@Test
	void indexOfLeavesAListThatLacksTheElementAsItIs() {
		InfoNode env = new InfoNode("this", null);
		Object other = new Object();
		env.getValues().put("${e}", new Object());
		List<Object> list = new ArrayList<>(List.of(other));

		assertNull(new ListIndexMover().handle(list, List.of(variable("e")), new StringValue("0"), null, env, null, null));
		assertEquals(List.of(other), list);
	}

	@Test
	void aListHandedToAListTakesItsFlagOnceCollectionsAreRead() {
		TrackedList<Object> collection = new TrackedList<>(true);
		TrackedList<Object> value = new TrackedList<>();
		Variable call = call("list", "set");
		NoOpSetter setter = new NoOpSetter();

		assertNull(setter.handle(collection, List.of(), new ObjectValue(value), call, null, LoadState.SIMPLE, null));
		assertFalse(value.isFlagged());

		Set<Assignment> result = setter.handle(collection, List.of(), new ObjectValue(value), call, null,
				LoadState.COLLECTIONS, null);
		assertTrue(value.isFlagged());
		SingleAssignment a = (SingleAssignment) result.iterator().next();
		assertSame(call.getReceiver(), a.getTarget());
		assertSame(value, ((ObjectValue) a.firstAssignment()).getValue());

		// the flag resetter clears what was copied
		TrackedList<Object> reset = new TrackedList<>(true);
		new FlagResetter().handle(collection, List.of(), new ObjectValue(reset), call, null, LoadState.COLLECTIONS, null);
		assertFalse(reset.isFlagged());
		assertFalse(reset.isCollected());
	}

	@Test
	void upToFillsTheLoopsValuesAndGivesItsEnd() {
		// FOREACH 3.upTo(n): the loop read four items
		NumberLiteral start = new NumberLiteral();
		start.setNumber(Integer.valueOf(3));
		Variable call = variable("upTo");
		call.setReceiver(start);
		Variable end = variable("n");
		TrackedList<Object> items = new TrackedList<>();
		InfoNode env = new InfoNode("this", null);
		env.getBindings().put(null, new LayoutInfo(items, List.of(), 4));

		Set<Assignment> result = new RangeFunction().handle(null, List.of(end), new ObjectValue(items), call, env,
				LoadState.SIMPLE, null);
		assertEquals(List.of(BigInteger.valueOf(3), BigInteger.valueOf(4), BigInteger.valueOf(5), BigInteger.valueOf(6)), items);
		SingleAssignment a = (SingleAssignment) result.iterator().next();
		assertSame(end, a.getTarget());
		assertEquals("6", a.firstAssignment().asString());

		// a list that is no loop's gives nothing
		assertEquals(Collections.emptySet(), new RangeFunction().handle(null, List.of(end),
				new ObjectValue(new TrackedList<>()), call, env, LoadState.SIMPLE, null));
	}
}
