package com.velmetia.obf.expand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.codegen.oaw.extensions.ExtendedExecutionContext;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.parser.XpandParseFacade;
import org.eclipse.xpand2.output.OutputImpl;
import org.junit.jupiter.api.Test;

public class XpandExpanderTest {

	@Test
	public void countsTheCallsAndStatementsOfADefinition() {
		String text = "\u00abDEFINE gen FOR Object\u00bb  \nHello \u00abthis.toString()\u00bb"
				+ "\u00abIF true\u00bbx\u00abELSE\u00bb \u00abENDIF\u00bb\u00abENDDEFINE\u00bb";
		Template template = XpandParseFacade.file(new StringReader(text), "T.xpt");
		Definition definition = (Definition) template.getDefinitions()[0];
		ExpansionContext context = new ExpansionContext(null,
				new ExtendedExecutionContext(new OutputImpl(), null), new HashSet<>());
		XpandExpander expander = new XpandExpander();

		expander.visitDefinition(definition, context, Collections.emptyList(), null);
		expander.visitDefinition(definition, context, Collections.emptyList(), null);

		DefinitionInfo info = context.getInfoByDefinition().get(definition);
		assertSame(definition, info.getDefinition());
		assertEquals(2, info.getCallCount());
		// the text before the call, the call and the IF branch; the blank ELSE branch is not counted
		assertEquals(3, info.getSize());
	}
}
