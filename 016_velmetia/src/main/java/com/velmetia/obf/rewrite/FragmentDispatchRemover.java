package com.velmetia.obf.rewrite;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.text.regions.TextRegion;
import com.velmetia.obf.xpand.XpandStatementFactory;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.FeatureCall;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.IntegerLiteral;
import org.eclipse.internal.xtend.expression.ast.OperationCall;

/**
 * Removes generated dispatch definitions and writes them out as switch statements.
 * 
 */
public class FragmentDispatchRemover extends BaseRewriter {

	/**
	 * Processes element for generation.
	 * 
	 * @param scopeElement statement being processed
	 * @param parent parent for the statement being processed
	 * @param options code generation options
	 * @param regions text regions to be changed
	 * @param replacements replaced elements
	 * @param factory AST factory
	 * @return true if the element is a dispatch definition
	 */
	@Override
	public boolean processWithFormat(final ISyntaxElement scopeElement,
			final ISyntaxElement parent,
			final CodeGenOptions options,
			final List<TextRegion> regions,
			final List<Replacement> replacements,
			final XpandStatementFactory factory) {

		// we need to format the statement correctly
		if ( isFragmentDispatch(scopeElement) ) {
			
			// The dispatcher is written back as template text, delimiters included, that replaces
			// its span together with the delimiters around it. A new dispatcher has an empty span
			// at its fragment's opening delimiter, so nothing is replaced there.
			final Definition dispatch = (Definition) scopeElement;
			final StringBuilder sb = new StringBuilder(400);
			// print definition line
			sb.append("«");
			sb
				.append("DEFINE ")
				.append(dispatch.getName()).append(" ")
				.append(dispatch.getParamString(false))
				.append(" FOR ")
				.append(dispatch.getTargetType());
			sb.append("»").append(options.getSeparator());
			

			// Only text and IF statements can be written here; isFragmentDispatch does not check
			// what follows the IF, so anything else fails at this point.
			for ( Statement stmt : dispatch.getBody()) {
				if (stmt instanceof TextStatement) {
					sb.append(((TextStatement)stmt).getValue());
				} else if (stmt instanceof IfStatement) {
					unparseIf( (IfStatement) stmt, options, sb );
				} else {
					throw new IllegalArgumentException("Unexpected statement found while unparsing");
				}
			}

			// insert termination statement
			sb.append("«");
			sb.append("ENDDEFINE");
			// Two separators leave a blank line after ENDDEFINE.
			sb.append("»").append(options.getSeparator()).append(options.getSeparator());

			// register the region for processing
			final int delimiter = dispatch.getEnd() > dispatch.getStart() ? 1 : 0;
			regions.add(new TextRegion( dispatch.getStart() - delimiter, dispatch.getEnd() + delimiter, sb.toString()));
			
			return true;
		}
		
		return false;
	}

	/**
	 * Each else-if link is written as ELSEIF after the previous body, and ENDIF follows only the
	 * last link; a chain of three cases gives IF, ELSEIF, ELSEIF, ENDIF.
	 */
	private void unparseIf( final IfStatement stmt, final CodeGenOptions options, final StringBuilder sb ) {
		sb.append("«");
		if (stmt.isElse() || stmt.isElseIf()) {
			sb.append("ELSE");
		}
		sb.append("IF ");
		unparseExpression(stmt.getCondition(), sb);
		sb.append("»").append(options.getSeparator());
		// Text before the EXPAND is written as is, then each EXPAND up to the _FRG_ one that
		// each generated case holds.
		for (Statement bodyStmt : stmt.getBody()) {
			if (bodyStmt instanceof TextStatement) {
				sb.append(((TextStatement) bodyStmt).getValue());
			} else if (bodyStmt instanceof ExpandStatement) {
				sb.append("«");
				sb.append(bodyStmt.toString());
				sb.append("»").append(options.getSeparator());
				if (((ExpandStatement) bodyStmt).getDefinition().toString().contains("_FRG_")) {
					break;
				}
			}
		}
		if (stmt.getElseIf() != null ) {
			unparseIf(stmt.getElseIf(), options, sb);
		} else {
			sb.append("«").append("ENDIF").append("»").append(options.getSeparator());
		}
	}
	
	/**
	 * Writes the expression; an operation call with one parameter is written
	 * as target, operator and operand.
	 * 
	 * @param expr  expression
	 * @param sb buffer to update
	 */
	private void unparseExpression(final Expression expr, final StringBuilder sb) {
		
		if ( expr instanceof OperationCall ) {
			final OperationCall oc = (OperationCall) expr;
			if ( oc.getParams().length == 1 ) {
				// Target, operator and operand are written with no spaces between them.
				sb.append(oc.getTarget().toString());
				sb.append(oc.getName().toString());
				sb.append(oc.getParams()[0].toString());
			}
		} else {
			sb.append(expr.toString());
		}
	}
	
	/**
	 * Handles rewriting the tree.
	 * <p>
	 * Removes any generated dispatch definitions for a file.
	 * 
	 * @param scopeElement statement being processed
	 * @param parent parent for the statement being processed
	 * @param regions text regions to be changed
	 * @param replacements replaced elements
	 * @param factory AST factory
	 * @return true if the element is a dispatch definition
	 */
	@Override
	public boolean process(final ISyntaxElement scopeElement,
			final ISyntaxElement parent,
			final List<TextRegion> regions,
			final List<Replacement> replacements,
			final XpandStatementFactory factory) {
		
		if ( isFragmentDispatch( scopeElement ) ) {
		
			// remove the text of the dispatch definition
			regions.add(new TextRegion( scopeElement.getStart()-1, scopeElement.getEnd()+3, ""));
			
			if (parent instanceof Template) {
				try {
					final Template tplate = (Template) parent;
					final Field f = Template.class.getDeclaredField("definitions");
					f.setAccessible(true);
					
					// copy all other definitions
					final Definition[] defs = new Definition[tplate.getDefinitions().length-1];
					boolean replaced = true;
					int idx = 0;
					for ( XpandDefinition def : tplate.getDefinitions() ) {
						if ( def != scopeElement ) {
							if ( idx == defs.length ) {
								replaced = false;
							}
							defs[idx++] = (Definition) def;
						}
					}
					
					if ( replaced ) {
						f.set(parent, defs);
					}
					
					return true;
				} catch (Exception e) {
					throw new RuntimeException("AST rewrite failed", e);
				}
			} else {
				// For a non-template parent only the text region is registered, and the AST is
				// left unchanged.
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if this element is an XPP expanded dispatch statement.
	 * 
	 * @param scopeElement current statement
	 * @return true if it is one
	 */
	private boolean isFragmentDispatch( final ISyntaxElement scopeElement ) {
		if ( scopeElement instanceof Definition ) {

			// check for "fragment" special context tuple
			final DeclaredParameter[] params = ((Definition)scopeElement).getParams();
			if ( params.length > 0 ) {
				// A dispatcher is recognized by its last parameter, the MemberFragmentTuple named
				// fragment, together with a valid case chain as its first non-text statement.
				final DeclaredParameter lastParam = params[params.length - 1];
				if ("fragment".equals(lastParam.getName().toString())
						&& "MemberFragmentTuple".equals(lastParam.getType().toString())) {

					// next verify properly formatted body.  only text statements may precede the dispatch.
					for (Statement dispatchStmt : ((Definition) scopeElement)
							.getBody()) {

						// the first non-text statement must be the dispatch
						if (dispatchStmt instanceof IfStatement) {
							return isDispatchCase( (IfStatement) dispatchStmt);
						} else if (!(dispatchStmt instanceof TextStatement)) {
							// Any statement other than text before the IF means this is not a
							// dispatcher.
							break;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Every link must compare a feature call against an integer literal with == and expand a _FRG_
	 * definition; the check recurses down the else-if chain, so one bad link rejects the whole
	 * chain.
	 */
	private boolean isDispatchCase(IfStatement dispatchStmt) {
		if ( dispatchStmt.getCondition() instanceof OperationCall ) {
			final OperationCall cond = (OperationCall) dispatchStmt.getCondition();
			if ("==".equals(cond.getName().toString()) &&
					cond.getParams().length == 1 && cond.getTarget() instanceof FeatureCall
					&& cond.getParams()[0] instanceof IntegerLiteral) {
				for (Statement ieStatement : dispatchStmt
						.getBody()) {
					if (ieStatement instanceof ExpandStatement) {
						String def =((ExpandStatement) ieStatement).getDefinition().toString();
						if ( def.contains("_FRG_")) {
							if ( dispatchStmt.getElseIf() != null ) {
								return isDispatchCase(dispatchStmt.getElseIf());
							} else {
								return true;
							}
						}
					} else if (!(ieStatement instanceof TextStatement)) {
						// A statement other than text or EXPAND before the first _FRG_ expand
						// rejects the case.
						return false;
					}
				}
			}
		}
		return false;
	}

}
