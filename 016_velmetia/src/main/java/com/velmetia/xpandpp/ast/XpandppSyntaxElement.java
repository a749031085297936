/*
 * Common contract for extended syntax nodes: expose the wrapped Xpand element, and produce regions
 * that rewrite the node into its keyword form or into standard Xpand.
 */
package com.velmetia.xpandpp.ast;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.text.regions.TextRegion;

import java.util.List;

import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public interface XpandppSyntaxElement extends ISyntaxElement {
	
	public ISyntaxElement getSyntaxElement();
	
	public List<TextRegion> getPlainRegions();
	
	public List<TextRegion> getExpandedRegions(CodeGenOptions options);

}
