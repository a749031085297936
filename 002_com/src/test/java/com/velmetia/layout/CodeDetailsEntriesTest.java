package com.velmetia.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.ast.TextNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The code details kept per layout node: texts recorded under the loop values that lead to them,
 * found again by the same values, and the comments they hold beyond the template's literal.
 */
class CodeDetailsEntriesTest {

	private static LayoutTracker.Trace<Object> trace(Object... items) {
		return new LayoutTracker.Trace<Object>(Arrays.asList(items));
	}

	@Test
	void textRecordedUnderItsLoopValuesIsFoundByThemAndTheFirstTextOfAPathStays() {
		Class customer = UMLFactory.eINSTANCE.createClass();
		AliasTree tree = new AliasTree();
		tree.addPath("/** first */ name", trace(customer, 0), 0);
		tree.addPath("/** second */ name", trace(customer, 0), 0);
		tree.addPath(" id", trace(customer, 1), 0);

		assertEquals("/** first */ name", tree.find(Arrays.<Object>asList(customer, 0), 0).getText());
		assertEquals(" id", tree.find(Arrays.<Object>asList(customer, 1), 0).getText());
		assertNull(tree.find(Arrays.<Object>asList(customer, 2), 0));
		assertNull(tree.find(Arrays.<Object>asList(UMLFactory.eINSTANCE.createClass(), 0), 0));
		assertNull(tree.find(Arrays.<Object>asList(customer), 5));
	}

	@Test
	void dynamicObjectsWithoutAnEntryAreSkippedWhileSearching() {
		Class customer = UMLFactory.eINSTANCE.createClass();
		AliasTree tree = new AliasTree();
		tree.addPath(" text", trace(customer, "x"), 0);

		EObject tuple = new DynamicEObjectImpl();
		assertEquals(" text", tree.find(Arrays.<Object>asList(tuple, customer, "x"), 0).getText());
		assertNull(tree.find(Arrays.<Object>asList(customer, new DynamicEObjectImpl()), 0));
	}

	@Test
	void aTextLeafAcceptsIndexesUpToTheRowSize() {
		TextValue value = new TextValue("a");
		List<Object> row = Arrays.<Object>asList(1, 2, 3);
		assertSame(value, value.find(row, 3));
		assertNull(value.find(row, 4));
	}

	@Test
	void commentsBeyondTheLiteralAreCollectedForTheElementOnce() {
		Class customer = UMLFactory.eINSTANCE.createClass();
		TextNode literal = new TextNode();
		literal.setLiteral("public class");
		Map<EObject, List<String>> comments = new LinkedHashMap<EObject, List<String>>();
		HashSet<TextValue> processed = new HashSet<TextValue>();

		new TextValue("/* kept */ public // trailing\n class").visit(customer, comments, literal, processed);
		assertEquals(Arrays.asList("/* kept */", "// trailing\n"), comments.get(customer));

		// a text without comments leaves no entry for the element
		Class other = UMLFactory.eINSTANCE.createClass();
		new TextValue("public class").visit(other, comments, literal, processed);
		assertFalse(comments.containsKey(other));

		// a text already processed adds nothing
		TextValue done = new TextValue("/* again */ public class");
		processed.add(done);
		done.visit(customer, comments, literal, processed);
		assertEquals(2, comments.get(customer).size());
	}

	@Test
	void whitespaceAndCommentsAreStrippedAndCommentsCollected() {
		List<String> comments = new ArrayList<String>();
		assertEquals("inta=b/c;", LayoutTracker.stripWhitespaceAndComments(" int a = b / c ; // sum\n", comments));
		assertEquals(Arrays.asList("// sum\n"), comments);

		comments.clear();
		assertEquals("x", LayoutTracker.stripWhitespaceAndComments("/** doc */\n x", comments));
		assertEquals(Arrays.asList("/** doc */"), comments);

		// an unterminated block comment is kept as text, without its whitespace
		assertEquals("a/*open", LayoutTracker.stripWhitespaceAndComments("a /* open", null));
		// a final slash is an ordinary character
		assertEquals("a/", LayoutTracker.stripWhitespaceAndComments("a /", null));
	}

	@Test
	void storedStampsMatchOnlyWhenBothAreKnownOfTheSameSignAndEqual() {
		assertTrue(RestoreLayoutCommand.checksumsMatch(42, 42));
		assertFalse(RestoreLayoutCommand.checksumsMatch(42, 43));
		assertFalse(RestoreLayoutCommand.checksumsMatch(-1, -1));
		assertFalse(RestoreLayoutCommand.checksumsMatch(7, -7));
		assertTrue(RestoreLayoutCommand.checksumsMatch(-7, -7));
	}
}
