/*
 * Contract for one rewrite step on a syntax node and its parent. Implementations append text
 * regions and replacements to the given lists and return true when they rewrote the node;
 * processWithFormat also gets the code generation options.
 */
package com.velmetia.obf.rewrite;

import java.util.List;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.obf.xpand.XpandStatementFactory;
import com.velmetia.text.regions.TextRegion;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public interface RewriteHandler {
	boolean process(ISyntaxElement element, ISyntaxElement parent, List<TextRegion> textRegions, List<Replacement> replacements, XpandStatementFactory statementFactory);
	boolean processWithFormat(ISyntaxElement element, ISyntaxElement parent, CodeGenOptions options, List<TextRegion> textRegions, List<Replacement> replacements, XpandStatementFactory statementFactory);
}
