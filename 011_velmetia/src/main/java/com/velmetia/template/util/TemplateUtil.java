/*
 * Static helpers over template data: counting the superclass steps between two class handlers,
 * pulling a method name out of a template name, and rendering Xpand syntax elements as one-line
 * descriptions with LF line endings.
 */
package com.velmetia.template.util;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Template;

import java.util.Iterator;

import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xpand2.ast.ForEachStatement;
import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.LetStatement;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.Identifier;

public class TemplateUtil
{

	/**
	 * Walks up from clazz, at each level following the first superclass for which
	 * superClass.isAssignableFrom holds and adding one per step until the handlers are identical.
	 * With C's superclass B and B's superclass A, countSuperClassDepth(A, C) yields 1 + (1 + 0) =
	 * 2. Zero is returned both for identical handlers and when no superclass matches.
	 */
	public static int countSuperClassDepth(ClassHandler superClass, ClassHandler clazz)
	{

		int result = 0;
		if (superClass == clazz)
			return result;

		for (Iterator<ClassHandler> superClassItr = clazz.iteratorOfSuperClasses(); superClassItr.hasNext();)
		{
			ClassHandler ce = superClassItr.next();
			if (superClass.isAssignableFrom(ce))
			{
				result++;
				result += countSuperClassDepth(superClass, ce);
				break;
			}
		}

		return result;
	}

	/**
	 * The name needs at least two '/' characters, else null is returned. The result starts two
	 * characters after the second '/' and ends before the first '(' or at the end of the name, so
	 * "a/b//m(x)" gives "m".
	 */
	public static String getMethodName(Template operation)
	{

		String name = operation.getName();
		int region1 = name.indexOf('/');
		if (region1 == -1)
			return null;
		int region2 = name.indexOf('/', region1 + 1);
		if (region2 == -1)
			return null;
		int region3 = name.indexOf('(');
		if (region3 == -1)
			return name.substring(region2 + 2);
		return name.substring(region2 + 2, region3);
	}



	
	public static String describeElement( ISyntaxElement element) {

		String description = element.toString();
		if (element instanceof TextStatement) {
			TextStatement ts = (TextStatement) element;
			String text = ts.getValue();
			description = "TEXT: \"" + text + "\"";
		} else if (element instanceof IfStatement) {
			IfStatement ifStatement = (IfStatement) element;
			Expression cond = ifStatement.getCondition();
			// The ternary binds loosest: a null condition yields just "ELSE", an else-if yields
			// "ELSEIF cond", and any other condition yields "IF cond".
			description = cond == null ? "ELSE" : (ifStatement.isElseIf() ? "ELSE" : "")
					+ "IF " + cond;
		} else if (element instanceof ForEachStatement) {
			ForEachStatement fe = (ForEachStatement) element;
			Expression target = fe.getTarget();
			Identifier variable = fe.getVariable();
			Identifier iterator = fe.getIteratorName();
			Expression separator = fe.getSeparator();

			StringBuilder sb = new StringBuilder();
			sb.append("FOREACH ").append(target);
			sb.append(" AS ").append(variable);
			if (iterator != null) {
				sb.append(" ITERATOR ").append(iterator);
			}
			if (separator != null) {
				sb.append(" SEPARATOR ").append(separator);
			}
			description = sb.toString();
		} else if (element instanceof FileStatement) {
			FileStatement fs = (FileStatement) element;
			Expression target = fs.getTargetFileName();
			Identifier mode = fs.getMode();
			// A null mode still leaves the trailing space after the target.
			description = "FILE " + target + " " + (mode == null ? "" : mode);
		} else if (element instanceof LetStatement) {
			LetStatement let = (LetStatement) element;
			Expression value = let.getVarValue();
			Identifier varName = let.getVarName();

			StringBuilder sb = new StringBuilder();
			sb.append("LET ").append(value);
			sb.append(" AS ").append(varName);
			description = sb.toString();
		} else if (description.contains(Integer.toHexString(element.hashCode())) || description.length() == 0) {
			throw new UnsupportedOperationException("ISyntaxElement '"
					+ element.getClass().getName() + "' has no toString().");
		}

		return description.replaceAll("\r\n", "\n");
	}
}
