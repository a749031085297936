package com.velmetia.layouttree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.obf.xpand.XpandHandler;

import java.io.StringReader;
import java.util.List;
import java.util.Stack;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.parser.XpandParseFacade;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.junit.jupiter.api.Test;

/**
 * The template language's layout handler as the generator's preserver: the text of a template's
 * text statement keeps the layout stored for its element, other statements have none.
 */
public class RemovalTrackerTest {

	@Test
	public void textStatementsGiveTheStoredLayoutOfTheirTextOtherStatementsNone() {
		Template template = XpandParseFacade.file(new StringReader(
				"\u00abDEFINE gen FOR Object\u00bbclass \u00abthis.toString()\u00bb\u00abENDDEFINE\u00bb"), "T.xpt");
		Definition definition = (Definition) template.getDefinitions()[0];
		LayoutNode text = new LayoutNode(definition.getBody()[0], null);
		LayoutNode expression = new LayoutNode(definition.getBody()[1], null);
		EObject element = EcoreFactory.eINSTANCE.createEClass();
		LayoutKey<ISyntaxElement> file = new LayoutKey<ISyntaxElement>(text, element, "/p/A.java");
		Stack<List<Object>> trace = new Stack<List<Object>>();
		trace.push(List.<Object>of(element));
		XpandHandler preserver = new RemovalTracker();
		((RemovalTracker) preserver).initLayout(file);

		preserver.pushOutput(trace, text, "class  ", file);
		preserver.pushOutput(trace, expression, "A", file);

		// the generated text differs in whitespace only: the stored layout is written
		assertEquals("class  ", preserver.renderOutput(trace, text, "class ", file));
		assertNull(preserver.renderOutput(trace, expression, "A", file));
		// another file (key) has no layout stored
		assertNull(preserver.renderOutput(trace, text, "class ", new LayoutKey<ISyntaxElement>(expression, element, "/p/B.java")));
	}
}
