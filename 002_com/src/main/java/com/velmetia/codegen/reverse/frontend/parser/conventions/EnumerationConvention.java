/*
 * Convention and factory for enumeration values. An instance without a handler acts as a
 * prototype: createConvention reads the feature handler from a variable's kind and returns a new
 * instance bound to it. createComponent then resolves an enum type from that feature and builds a
 * WordListMatcher over its literal names; when no feature is bound it reports an error and returns
 * null.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.ast.Variable;
import com.velmetia.grammar.component.Component;
import com.velmetia.obf.ecore.EnumClassHandler;
import com.velmetia.grammar.matcher.WordListMatcher;
import com.velmetia.obf.ast.FeatureHandlerReference;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EEnumLiteral;

public class EnumerationConvention extends Convention implements ConventionFactory {

	private static final long serialVersionUID = 1L;
	private final FeatureHandlerReference featureMatcher;

	public EnumerationConvention() {
		// No feature is bound, so getFeatureHandler returns null and createComponent only reports
		// an error.
		this(null);
	}

	public EnumerationConvention(FeatureHandler s) {
		// A null handler stays null rather than being wrapped, which keeps the null checks below
		// meaningful.
		featureMatcher = s != null ? new FeatureHandlerReference(s) : null;
	}

	@Override
	public Convention createConvention(Variable var) {
		EnumerationConvention result = null;
		// var.getKind() must be non-null; the handler it yields may be null, which gives an
		// unbound instance.
		FeatureHandler selector = var.getKind().getFeatureHandler();
		result = new EnumerationConvention(selector);
		return result;
	}

	public FeatureHandler getFeatureHandler() {
		return featureMatcher != null ? featureMatcher.getFeatureHandler() : null;
	}

	@Override
	public Component createComponent(Template template) {
		Component result = null;
		// Callers receive null in this branch, after the error is reported.
		if (featureMatcher == null) {
			ErrorReporter.getInstance().report(ErrorCode.ErrorCategory.ERROR, "Error converting EnumerationConvention into a matcher. Feature not initialized.");
		} else {
			FeatureHandler feature = getFeatureHandler();
			ClassHandler actualType = feature.getType();
			EnumClassHandler enumType;
			// Two cases are accepted: a feature whose type is an enum class, or a feature named
			// "name" whose owning class is an enum, which then matches that enum's own literals.
			// Anything else throws IllegalStateException.
			if (actualType instanceof EnumClassHandler) {
				enumType = (EnumClassHandler)actualType;
			} else {
				actualType = feature.getClassHandler();
				if (actualType instanceof EnumClassHandler && "name".equals(feature.getName())) {
					enumType = (EnumClassHandler)actualType;
				} else {
					throw new IllegalStateException();
				}
			}
			EList<EEnumLiteral> literalsList = enumType.getEEnumType().getELiterals();
			List<char[]> wordList = new ArrayList<char[]>();
			// Words keep the literal order of the EList, one char array per literal name.
			for (Iterator<EEnumLiteral> iterator = literalsList.iterator(); iterator.hasNext();) {
				EEnumLiteral literal = iterator.next();
				wordList.add(literal.getName().toCharArray());
			}

			result = new WordListMatcher(wordList);
		}

		return result;
	}

}
