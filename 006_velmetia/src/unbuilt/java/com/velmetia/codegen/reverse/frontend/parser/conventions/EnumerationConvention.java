/*
 * Turns an enum-typed feature into a matcher for the names of that enum's literals. An instance
 * built without a handler serves as a factory: createConvention reads the handler from the
 * variable's value type and returns a new instance bound to that handler. createMatcher then finds
 * the EMF enum, either as the handler's type or, for a feature named "name", as its owning class.
 * It puts every literal name into a StringSetMatcher.
 */
package com.velmetia.codegen.reverse.frontend.parser.conventions;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.handler.EnumClassHandler;
import com.velmetia.obf.matcher.StringSetMatcher;
import com.velmetia.obf.model.ConnectionGroup;
import com.velmetia.obf.model.FeatureHandlerWrapper;
import com.velmetia.obf.report.MessageLog;
import com.velmetia.obf.report.ProblemType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EEnumLiteral;

public class EnumerationConvention extends ContentConvention2 implements ConventionFactory {
    private static final long serialVersionUID = 1L;

    private final FeatureHandlerWrapper featureHolder;

    public EnumerationConvention() {
		this(null);
	}

	public EnumerationConvention(final FeatureHandler handler) {
		super();
		// A null handler leaves featureHolder null, and createMatcher then logs an error and
		// returns null.
		this.featureHolder = (handler != null) ? new FeatureHandlerWrapper(handler) : null;
	}

	@Override
	public ContentConvention2 createConvention(final Variable methodCall) {
		// Both getValueType() and its handler are used without a null check, so methodCall must
		// carry a value type.
		final FeatureHandler handler = methodCall.getValueType().getHandler();
		return new EnumerationConvention(handler);
	}

	public FeatureHandler getFeatureHandler() {
        return featureHolder != null ? featureHolder.getHandler() : null;
    }

	@Override
	public Component2 createMatcher(final ConnectionGroup connectionGroup) {

		if (featureHolder == null) {
			MessageLog.getInstance().log(
					ProblemType.MessageSeverity.ERROR,
					"Error converting EnumerationConvention into a matcher. Feature not initialized.");
			return null;
		}

		final FeatureHandler featureHandler = getFeatureHandler();
		ClassHandler classHandler = featureHandler.getType();
		
		EnumClassHandler enumClassHandler;
		if (classHandler instanceof EnumClassHandler) {
			enumClassHandler = (EnumClassHandler)classHandler;
		} else {
			// When the feature's own type is not an enum, it is still accepted if its owning class
			// is an enum and the feature is called "name"; any other case throws
			// IllegalStateException.
			classHandler = featureHandler.getClassHandler();
			if (classHandler instanceof EnumClassHandler && "name".equals(featureHandler.getName())) { //$NON-NLS-1$
				enumClassHandler = (EnumClassHandler)classHandler;
			} else {
				throw new IllegalStateException();
			}			
		}

		final EList<EEnumLiteral> eLiterals = enumClassHandler.getEEnum().getELiterals();
		final List<char[]> values = new ArrayList<>();
		// Names are added in the order of the EEnum's literal list.
		for (final EEnumLiteral eEnumLiteral : eLiterals) {
			values.add(eEnumLiteral.getName().toCharArray());
		}
		return new StringSetMatcher(values);
	}
}
