package com.velmetia.obf.rewrite;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.text.regions.TextRegion;
import com.velmetia.obf.xpand.XpandStatementFactory;
import com.velmetia.xpandpp.ast.ForRegion;

import java.util.List;

import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.LetStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xtend.expression.ast.Cast;
import org.eclipse.internal.xtend.expression.ast.FeatureCall;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.internal.xtend.expression.ast.OperationCall;

/**
 * Turns an «IF type.isInstance(this)» block whose body binds this to a cast
 * of itself into a for region, and expands the region again when formatting.
 */
public class InstanceOfLoopRewriter extends BaseRewriter  implements RewriteHandler {

	/**
	 * Handles the AST rewrite of the template
	 *
	 * @param scopeElement current element
	 * @param parent containing element
	 * @param regions text regions to be changed
	 * @param replacements replaced elements
	 * @param factory AST factory
	 * @return true if the element was rewritten
	 */
	@Override
	public boolean process(final ISyntaxElement scopeElement,
			final ISyntaxElement parent,
			final List<TextRegion> regions,
			final List<Replacement> replacements,
			final XpandStatementFactory factory) {
		
		// determine if we have the right candidate
		final IfStatement testIf;
		
		if (scopeElement instanceof IfStatement) {
			testIf = (IfStatement) scopeElement;
		} else {
			return false;
		}
		
		if (! (testIf.getCondition() instanceof OperationCall) ) {
			return false;
		}
		
		final OperationCall condition = (OperationCall) testIf.getCondition();
		if (!("isInstance".equals(condition.getName().toString())) || !(condition.getTarget() instanceof FeatureCall) ) {
			return false;
		}
		// The type named here must equal the cast type in the LET statement below.
		final Identifier tailType = ((FeatureCall)condition.getTarget()).getName();
		// The condition must have exactly one argument, and that argument must be the plain
		// feature call this.
		if ( condition.getParams().length !=1 || !(condition.getParams()[0] instanceof FeatureCall)  
				|| !"this".equals(((FeatureCall)condition.getParams()[0]).getName().toString())) {
			return false;
		}

		// the preset is valid, now look for the LET statement
		for (final Statement dispatchStmt : testIf.getBody()) {

			// Text statements are skipped, and the first statement that is neither text nor LET
			// rejects the IF.
			if (!(dispatchStmt instanceof TextStatement)) {

				// any other statement must be a LET statement
				if ( !(dispatchStmt instanceof LetStatement) ) {
					return false;
				}
				final LetStatement letStmt = (LetStatement) dispatchStmt;

				// now check the definition
				if (!("this".equals(letStmt.getVarName().toString())) ||
						!(letStmt.getVarValue() instanceof Cast) 
				) {
					// A LET that does not rebind this to a cast is skipped, and the search
					// continues with the next statement.
					continue;
				}
				final Cast cast = (Cast) letStmt.getVarValue();
				if ( !(tailType.equals(cast.getType())) || !(cast.getTarget() instanceof FeatureCall) ||
						!"this".equals(((FeatureCall)cast.getTarget()).getName().toString())) {
					continue;
				}
				
				// this is the loop then 
				final ForRegion region = factory.createForRegionWithBody(letStmt.getBodyAsList(), tailType, testIf);
				region.setFileName(testIf.getFileName());
				// The region replaces the IF in the parent before its plain regions and its body
				// replacement are recorded.
				replaceStatement(testIf, region, parent);
				regions.addAll(region.getPlainRegions());
				replacements.add(new Replacement(region, region.getBody()));
				
				return true;
			}
		}

		return false;
	}

	/**
	 * Processes element for generation.
	 * 
	 * @param scopeElement statement being processed
	 * @param parent parent for the statement being processed
	 * @param options code generation options
	 * @param regions text regions to be changed
	 * @param replacements replaced elements
	 * @param factory AST factory
	 * @return true if the element is a for region
	 */
	@Override
	public boolean processWithFormat(final ISyntaxElement scopeElement,
			final ISyntaxElement parent,
			final CodeGenOptions options,
			final List<TextRegion> regions,
			final List<Replacement> replacements,
			final XpandStatementFactory factory) {
		
		// determine if we have the right candidate
		final ForRegion forStatement;
		
		if (scopeElement instanceof ForRegion) {
			forStatement = (ForRegion) scopeElement;
		} else {
			return false;
		}
		
		// This reverses process: the expanded text is registered, the region is swapped back for
		// its IF, and the IF's body is recorded as its replacement.
		regions.addAll(forStatement.getExpandedRegions(options));
		replaceStatement( forStatement, forStatement.getIfStatement(), parent );
		replacements.add( new Replacement( forStatement.getIfStatement(), forStatement.getIfStatement().getBody()) );
		
		return true;
	}


}
