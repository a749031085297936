/*
 * Matches UML ValueSpecification types and supplies, for each match, a binding that builds the
 * literal from a single value feature. The class handlers of the literal types are looked up
 * through the feature access module on the first createHandler call and are shared by every
 * binding this handler creates. compute compares the binding's handler against them to choose
 * which literal to build.
 */
package com.velmetia.uml.mapping;

import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;

import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralNull;
import org.eclipse.uml2.uml.LiteralSpecification;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;

public class ValueSpecificationHandler extends TypeMatcher {

    /**
     * The name of the value feature of UML's ValueSpecificationAction, the only feature name the
     * bindings accept.
     */
    public static final String VALUE_FEATURE_NAME = UMLPackage.eINSTANCE.getValueSpecificationAction_Value().getName();
    private ClassHandler stringLiteralHandler;
    private ClassHandler booleanLiteralHandler;
    private ClassHandler integerLiteralHandler;
    private ClassHandler unlimitedNaturalHandler;
    private ClassHandler nullLiteralHandler;
    private ClassHandler literalSpecificationHandler;
    /**
     * Guards initLiteralHandlers so the class handlers are looked up once per handler instance.
     */
    private boolean initialized = false;

    public ValueSpecificationHandler() {
        super(ValueSpecification.class.getName(), true);
    }

    @Override
    public Object createHandler(ClassHandler classHandler, Variable keywordNode, InfoNode infoNode) {
        // Must run before any binding computes, since compute reads the literal handler fields.
        initLiteralHandlers();
        return new LiteralCreator(classHandler);
    }

    private void initLiteralHandlers() {
        if (initialized) {
            return;
        }
        initialized = true;
        FeatureAccessModule features = getFeatureAccessModule();
        try {
            this.stringLiteralHandler = features.getClassHandler(LiteralString.class.getName());
            this.booleanLiteralHandler = features.getClassHandler(LiteralBoolean.class.getName());
            this.integerLiteralHandler = features.getClassHandler(LiteralInteger.class.getName());
            this.unlimitedNaturalHandler = features.getClassHandler(LiteralUnlimitedNatural.class.getName());
            this.nullLiteralHandler = features.getClassHandler(LiteralNull.class.getName());
            this.literalSpecificationHandler = features.getClassHandler(LiteralSpecification.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Binding that accepts only the value feature and creates the UML literal when computed.
     */
    private final class LiteralCreator extends ElementBinding {

        private LiteralCreator(ClassHandler classHandler) {
            super(classHandler);
        }

        @Override
        protected Object compute(InfoNode infoNode, LoadState loadState, ResolverContext resolverContext) {
            // With exactly one value, the literal is built from its text; otherwise a plain instance is created.
            if (1 == getValues().size()) {
                // Reads the value feature's entry and uses its string form, parsed according to
                // the literal type below.
                final String value = ((com.velmetia.obf.lattice.Value) getValues().get(VALUE_FEATURE_NAME)).asString();

                if (stringLiteralHandler.equals(getHandler())) {
                    LiteralString literal = UMLFactory.eINSTANCE.createLiteralString();
                    literal.setValue(value);
                    return literal;
                }
                if (booleanLiteralHandler.equals(getHandler())) {
                    LiteralBoolean literal = UMLFactory.eINSTANCE.createLiteralBoolean();
                    // Boolean.valueOf gives true only for "true", ignoring case; any other text,
                    // such as "yes", gives false.
                    literal.setValue(Boolean.valueOf(value));
                    return literal;
                }
                if (integerLiteralHandler.equals(getHandler())) {
                    LiteralInteger literal = UMLFactory.eINSTANCE.createLiteralInteger();
                    // Integer.valueOf throws NumberFormatException for text that is not a decimal
                    // int, such as "12a".
                    literal.setValue(Integer.valueOf(value));
                    return literal;
                }
                if (unlimitedNaturalHandler.equals(getHandler())) {
                    LiteralUnlimitedNatural literal = UMLFactory.eINSTANCE.createLiteralUnlimitedNatural();
                    // An asterisk maps to the UNLIMITED constant; other text is parsed as an int,
                    // so "5" gives 5.
                    literal.setValue("*".equals(value) ? LiteralUnlimitedNatural.UNLIMITED : Integer.valueOf(value));
                    return literal;
                }
            } else if (nullLiteralHandler.equals(getHandler())
                    || !getHandler().isAbstract() && !literalSpecificationHandler.isAssignableFrom(getHandler())) {
                // Reached without exactly one value when the handler is the null literal or a
                // concrete type that is not a LiteralSpecification; the instance is created empty,
                // and creation failures are rethrown unchecked.
                try {
                    return getHandler().newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Also reached when one value is given but the handler matches none of the four
            // literal types.
            return null;
        }

        @Override
        public boolean accepts(String featureName) {
            if (VALUE_FEATURE_NAME.equals(featureName)) {
                return true;
            }
            return false;
        }
    }
}
