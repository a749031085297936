/*
 * Adds missing header lines for the uml import, the UMLLabProfile import and the Utility extension
 * at the very start of a template's text. Only processWithFormat does any work, and only on
 * Template elements; process never handles anything.
 */
package com.velmetia.obf.rewrite;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.obf.xpand.XpandStatementFactory;
import com.velmetia.text.regions.TextRegion;

import java.util.List;

import org.eclipse.internal.xpand2.ast.ImportDeclaration;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public class ImportHeaderRewriter extends BaseRewriter {
	private static final String UML_PACKAGE = "uml";
	private static final String UTILITY_NAME = "Utility";
	private boolean needsUmlLabProfileImport = true;
	private boolean needsUmlImport = true;
	private boolean needsUtilityExtension = true;

	@Override
	public boolean process(ISyntaxElement element, ISyntaxElement parent,
			List<TextRegion> textRegions, List<Replacement> replacements,
			XpandStatementFactory statementFactory) {
		return false;
	}

	@Override
	public boolean processWithFormat(ISyntaxElement element,
			ISyntaxElement parent, CodeGenOptions options,
			List<TextRegion> textRegions, List<Replacement> replacements,
			XpandStatementFactory statementFactory) {
		if(element instanceof Template) {
			Template template = (Template)element;
			// The flags are copied into locals so each template is checked on its own; the fields
			// start true and are not changed in this class.
			boolean umlLab = needsUmlLabProfileImport;
			boolean ext = needsUtilityExtension;
			boolean uml = needsUmlImport;
			for(ImportDeclaration imp : template.getImports()) {
				if("UMLLabProfile".equals(imp.getImportString().toString()))
					umlLab = false;
				if(UML_PACKAGE.equals(imp.getImportString().toString()))
					uml = false;
			}
			for(ImportDeclaration imp : template.getExtensions()) {
				if(ext && UTILITY_NAME.equals(imp.getImportString().toString())) {
					ext = false;
					break;
				}
			}
			// Nothing is inserted once both the profile import and the Utility extension exist;
			// the uml flag plays no part in this check.
			if(!umlLab && !ext)
				return true;
				
			// A template without definitions gets no header but is still reported as handled.
			if(template.getDefinitions().length > 0) {
				int idx = 0;
				StringBuilder b = new StringBuilder(200);
				if(uml) {
					b.append("\u00ab").append("IMPORT ").append(UML_PACKAGE).append("\u00bb").append(options.getSeparator());
				}
				if(umlLab) {
					b.append("\u00ab").append("IMPORT ").append("UMLLabProfile").append("\u00bb").append(options.getSeparator());
				}
				if(ext) {
					b.append("\u00ab").append("EXTENSION ").append(UTILITY_NAME).append("\u00bb").append(options.getSeparator());
				}
				// A zero-length region at offset 0 inserts the header before all other text. For
				// example, a template importing only uml and with no extensions gets «IMPORT
				// UMLLabProfile» and «EXTENSION Utility», each followed by the separator.
				textRegions.add(new TextRegion(idx,idx,b.toString()));
			}
			return true;
		}
		return false;
	}
}
