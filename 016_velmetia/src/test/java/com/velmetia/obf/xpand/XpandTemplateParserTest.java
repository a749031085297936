package com.velmetia.obf.xpand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.text.regions.RegionReplacer;
import com.velmetia.xpandpp.ast.GroupStatement;
import com.velmetia.xpandpp.ast.OptionalStatement;

import java.io.StringReader;

import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xtend.xtend.parser.ParseException;
import org.junit.jupiter.api.Test;

public class XpandTemplateParserTest {

	private static Definition parseDefinition(String text, ErrorCollector errors) {
		Template template = XpandTemplateParser.file(new StringReader(text), "T.xpt", errors);
		return (Definition) template.getDefinitions()[0];
	}

	@Test
	public void parsesOptionalRegionAndExpandsItToAnIf() {
		String text = "\u00abDEFINE gen FOR Object\u00bbA\u00abOPTIONAL\u00bbB\u00abENDOPTIONAL\u00bbC\u00abENDDEFINE\u00bb";
		ErrorCollector errors = new ErrorCollector();

		OptionalStatement optional = (OptionalStatement) parseDefinition(text, errors).getBody()[1];
		String expanded = RegionReplacer.getInstance().replaceRegions(text,
				optional.getExpandedRegions(new CodeGenOptions("\n")), true);

		assertEquals("\u00abDEFINE gen FOR Object\u00bbA\u00abIF getBooleanAlias(true)\u00bbB\u00abENDIF\u00bbC\u00abENDDEFINE\u00bb",
				expanded);
		assertTrue(errors.getErrors().isEmpty());
	}

	@Test
	public void parsesGroupBranches() {
		String text = "\u00abDEFINE gen FOR Object\u00bb\u00abGROUP\u00bba\u00abNEXT\u00bbb\u00abNEXT\u00bbc\u00abENDGROUP\u00bb\u00abENDDEFINE\u00bb";

		GroupStatement group = (GroupStatement) parseDefinition(text, new ErrorCollector()).getBody()[1];

		assertEquals(3, group.getBranchCount());
	}

	@Test
	public void recognisesOnlyTheBooleanAliasIfAsOptional() {
		String text = "\u00abDEFINE gen FOR Object\u00bb\u00abIF getBooleanAlias(false)\u00bbB\u00abENDIF\u00bb"
				+ "\u00abIF getBooleanAlias(false)\u00bbB\u00abELSE\u00bbC\u00abENDIF\u00bb\u00abENDDEFINE\u00bb";
		Definition definition = parseDefinition(text, new ErrorCollector());
		XpandStatementFactory factory = new XpandStatementFactory("T.xpt");

		OptionalStatement skip = factory.optionalFromIf((IfStatement) definition.getBody()[1]);

		assertEquals("SKIP", skip.getPlainRegions().get(0).getReplacement());
		assertNull(factory.optionalFromIf((IfStatement) definition.getBody()[3]));
	}

	@Test
	public void reportsSyntaxErrorsToTheHandler() {
		ErrorCollector errors = new ErrorCollector();

		XpandTemplateParser.file(new StringReader(
				"\u00abDEFINE gen FOR Object\u00bb\u00abOPTIONAL\u00bbB\u00abENDDEFINE\u00bb"), "T.xpt", errors);

		assertTrue(errors.hasErrors());
	}

	@Test
	public void failsOnASyntaxErrorWithoutAHandler() {
		assertThrows(ParseException.class, () -> XpandTemplateParser.file(new StringReader(
				"\u00abDEFINE gen FOR Object\u00bb\u00abOPTIONAL\u00bbB\u00abENDDEFINE\u00bb"), "T.xpt", null));
	}
}
