/*
 * Ties template-language operations and Utility helper methods, found as handlers through the
 * feature access module, to rule entries, evaluator functions and processing hooks.
 * createStrategyMappings returns an ordered list of rule entries for Utility helpers and String
 * operations. createAliasMappings returns an insertion-ordered map from method and field handlers
 * to function objects, and getUtilityMethods returns the Utility helpers as an ordered set. The
 * remaining hooks add a file-name resolver, register handlers for function expressions and calls,
 * and return fixed lists of processing steps, post-processors and converters. Each builder
 * resolves its handlers when it is called and returns a newly built collection.
 */
package com.velmetia.oaw.featuremap;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.util.Utility;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.annotation.AnnotationEntry;
import com.velmetia.obf.annotation.AnnotationInstance;
import com.velmetia.obf.annotation.ArgumentTypeRule;
import com.velmetia.obf.annotation.CaseConversionRule;
import com.velmetia.obf.annotation.ReplacementRule;
import com.velmetia.obf.functions.IndentFunction;
import com.velmetia.obf.functions.LengthFunction;
import com.velmetia.obf.functions.RangeAliasFunction;
import com.velmetia.obf.contributor.AbstractFeatureContributor;
import com.velmetia.messages.MessageKeys;
import com.velmetia.obf.statements.FunctionCall;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.functions.Converter;
import com.velmetia.obf.functions.FunctionDefinition;
import com.velmetia.obf.processing.DefaultPostProcessor;
import com.velmetia.obf.processing.DefaultPreProcessor;
import com.velmetia.obf.processing.ProcessorStep;
import com.velmetia.obf.registry.RegistrationHandler;
import com.velmetia.obf.registry.RegistryContext;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resolver.ExtensionHook;
import com.velmetia.obf.resolver.FileNameResolver;
import com.velmetia.feature.handler.AbstractFunction;
import com.velmetia.feature.handler.AssociateFunction;
import com.velmetia.feature.handler.CaseFormatEvaluator;
import com.velmetia.feature.handler.ContainerFunction;
import com.velmetia.feature.handler.DefaultParamEvaluator;
import com.velmetia.feature.handler.EmptyCheckStrategy;
import com.velmetia.feature.handler.IdentityEvaluator;
import com.velmetia.feature.handler.ImportsEvaluator;
import com.velmetia.feature.handler.InheritedMemberStrategy;
import com.velmetia.feature.handler.ListIndexMover;
import com.velmetia.feature.handler.MembershipFunction;
import com.velmetia.feature.handler.PassthroughAssigner;
import com.velmetia.feature.handler.PutVariable;
import com.velmetia.feature.handler.ReferenceAssigner;
import com.velmetia.feature.handler.ResetCompletion;
import com.velmetia.feature.handler.SequenceFunction;
import com.velmetia.feature.handler.SetFeatureValue;
import com.velmetia.feature.handler.SizeStrategy;
import com.velmetia.feature.handler.StereotypeApplier;
import com.velmetia.feature.handler.StringReplaceEvaluator;
import com.velmetia.feature.handler.TextBlockEvaluator;
import com.velmetia.obf.types.TypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.internal.xtend.type.baseimpl.types.IntegerTypeImpl;
import org.eclipse.internal.xtend.type.baseimpl.types.StringTypeImpl;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.xtend.typesystem.Type;

public class OafFeatureStrategyMapping extends AbstractFeatureContributor {
    /**
     * Resource name handed out by getMappingFileName; a subclass can override that protected
     * method to point at a different mapping file.
     */
    private static final String DEFAULT_MAPPING_FILE = "defaultOAWFeatureToStrategyMapping.txt";

    protected String getMappingFileName() {
        return DEFAULT_MAPPING_FILE;
    }


    /**
     * Fully qualified class names used both to fetch class handlers and to spell method
     * signatures. As instance fields they are set when the object is built, so
     * createStrategyMappings can use STRING, OUTPUT and ECORE_OBJECT_NAME even though those are
     * declared further down.
     */
    final String OBJECT = Object.class.getName();
    final String ELEMENT = Element.class.getName();
    final String INT = "int";

    /**
     * Builds the rule entries in a fixed order: Utility helpers first, then case conversions,
     * trim, subString and the two replace operations. Any failed class or method lookup aborts the
     * whole method, so callers get either the complete list or an exception, never a partial list.
     */
    public List<AnnotationEntry> createStrategyMappings() {
       //result variable
        List<AnnotationEntry> list = new ArrayList<AnnotationEntry>();
        try {
            // Handlers are looked up by class name; an unknown name raises ClassNotFoundException
            // and ends the method at the first catch.
            ClassHandler utility = this.getFeatureAccessModule().getClassHandler(Utility.class.getName());
            ClassHandler element = this.getFeatureAccessModule().getClassHandler(ELEMENT);
            ClassHandler list_c = this.getFeatureAccessModule().getClassHandler(List.class.getName());
            ClassHandler string = this.getFeatureAccessModule().getClassHandler(STRING);
            ClassHandler object = this.getFeatureAccessModule().getClassHandler(OBJECT);
            ClassHandler ecoreObj = this.getFeatureAccessModule().getClassHandler(ECORE_OBJECT_NAME);
            ClassHandler output = this.getFeatureAccessModule().getClassHandler(OUTPUT);

            // The String[] names must match the helper's parameter order exactly, and the
            // ClassHandler array passed to the entry repeats that order (Object, String, output).
            MethodHandler indent2 = utility.getMethod("indent2", new String[]{OBJECT, STRING, OUTPUT});
            list.add(new AnnotationInstance(utility, indent2, 0, new ClassHandler[] {object, string, output}));
            // Shared lookup so every builder resolves scopeGetImports with the same four-parameter
            // signature.
            MethodHandler scopeGetImports = findScopeGetImports(utility);
            list.add(new AnnotationInstance(utility, scopeGetImports, 1, new ClassHandler[] {element, list_c, output}));
            MethodHandler getRangeAlias = utility.getMethod("getRangeAlias",
                    new String[]{EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName()});
            list.add(new AnnotationInstance(utility, getRangeAlias, 1, new ClassHandler[] {ecoreObj, string, output}));
            // These types are resolved by type object rather than by class name because operations
            // such as toFirstUpper and subString are not members of java.lang.String; each type is
            // built with a null first argument and its display name.
            StringTypeImpl stringType = new StringTypeImpl(null, "String");
            IntegerTypeImpl integerType = new IntegerTypeImpl(null, "Integer");
            ClassHandler stringClass = this.getFeatureAccessModule().getClassHandlerForType(stringType);
            ClassHandler integerClass = this.getFeatureAccessModule().getClassHandlerForType(integerType);
            MethodHandler toFirstUpper = stringClass.getMethod("toFirstUpper", new String[0]);
            MethodHandler toFirstLower = stringClass.getMethod("toFirstLower", new String[0]);
            MethodHandler toUpperCase = stringClass.getMethod("toUpperCase", new String[0]);
            MethodHandler toLowerCase = stringClass.getMethod("toLowerCase", new String[0]);
            MethodHandler trim = stringClass.getMethod("trim", new String[0]);
            // The four case conversions take no arguments, which is why each gets an empty
            // ClassHandler array.
            list.add(new CaseConversionRule(CaseConversionRule.Conversion.toFirstUpperCase, stringClass, toFirstUpper, new ClassHandler[0]));
            list.add(new CaseConversionRule(CaseConversionRule.Conversion.toFirstLowerCase, stringClass, toFirstLower, new ClassHandler[0]));
            list.add(new CaseConversionRule(CaseConversionRule.Conversion.toUpperCase, stringClass, toUpperCase, new ClassHandler[0]));
            list.add(new CaseConversionRule(CaseConversionRule.Conversion.toLowerCase, stringClass, toLowerCase, new ClassHandler[0]));
            list.add(new AnnotationInstance(stringClass, trim, -1, new ClassHandler[0]));
            // This getMethod overload takes a list of ClassHandlers instead of type names; here
            // both parameters are Integer.
            MethodHandler subString = stringClass.getMethod("subString", Arrays.asList(new ClassHandler[]{integerClass, integerClass}));
            list.add(new ArgumentTypeRule(stringClass, subString, -1, new ClassHandler[]{integerClass, integerClass}));
            MethodHandler replaceAll = stringClass.getMethod("replaceAll", Arrays.asList(new ClassHandler[]{stringClass, stringClass}));
            // replaceAll and replaceFirst get entries of the same shape, each with two String
            // arguments.
            list.add(new ReplacementRule(stringClass, replaceAll, new ClassHandler[]{stringClass, stringClass}));
            MethodHandler replaceFirst = stringClass.getMethod("replaceFirst", Arrays.asList(new ClassHandler[]{stringClass, stringClass}));
            list.add(new ReplacementRule(stringClass, replaceFirst, new ClassHandler[]{stringClass, stringClass}));


            // Only reached when every lookup above succeeded.
            return list;
        } catch (ClassNotFoundException e) {
            // Checked reflection failures are rethrown unchecked so callers need not declare them.
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }


    final String BOOLEAN = Boolean.class.getName();
    final String COLLECTION = Collection.class.getName();
    final String ECORE_OBJECT_NAME = EObject.class.getName();
    final String OUTPUT = WhitespacePreservingOutput.class.getName();
    final String STRING = String.class.getName();

    /**
     * Maps each method or field handler to the function that evaluates it; the LinkedHashMap keeps
     * the order in which entries are put. A missing class is only reported, while a missing method
     * or field is reported and also rethrown.
     */
    public Map<FeatureHandler, AbstractFunction> createAliasMappings() {
        //result variable
        Map<FeatureHandler, AbstractFunction> functions = new LinkedHashMap<FeatureHandler, AbstractFunction>();
        try {

            //Lets get 'utility'
            String utilityClassName = Utility.class.getName();
            // If Utility cannot be found here, the ClassNotFoundException handler below runs and
            // the method returns an empty map.
            ClassHandler utility = this.getFeatureAccessModule().getClassHandler(utilityClassName);
            //Lets get some methods
            MethodHandler getAnnotations = utility.getMethod("getAnnotations", new String[]{ECORE_OBJECT_NAME});
            MethodHandler getWordAlias = utility.getMethod("getWordAlias", new String[]{ECORE_OBJECT_NAME, STRING, OUTPUT});
            MethodHandler getLineAlias = utility.getMethod("getLineAlias", new String[]{ECORE_OBJECT_NAME, STRING, OUTPUT});
            MethodHandler getBlockAlias = utility.getMethod("getBlockAlias", new String[]{ECORE_OBJECT_NAME, STRING, OUTPUT});
            MethodHandler getBooleanAlias = utility.getMethod("getBooleanAlias", new String[]{ECORE_OBJECT_NAME, BOOLEAN, OUTPUT});
            MethodHandler getListAlias = utility.getMethod("getListAlias", new String[]{ECORE_OBJECT_NAME, COLLECTION, OUTPUT});
            // Unlike the alias helpers, getInheritedMember takes a Classifier and a String and no
            // output parameter.
            MethodHandler getInheritedMember = utility.getMethod("getInheritedMember", new String[]{Classifier.class.getName(), STRING});

            // The four single-value alias helpers each get their own SetFeatureValue instance,
            // while the list alias gets an AssociateFunction.
            functions.put(getAnnotations, new ContainerFunction());
            MethodHandler scopeGetImports = findScopeGetImports(utility);
            functions.put(scopeGetImports, new ImportsEvaluator());
            functions.put(getWordAlias, new SetFeatureValue());
            functions.put(getLineAlias, new SetFeatureValue());
            functions.put(getBlockAlias, new SetFeatureValue());
            functions.put(getBooleanAlias, new SetFeatureValue());
            functions.put(getListAlias, new AssociateFunction());
            functions.put(getInheritedMember, new InheritedMemberStrategy());

            //types
            Type collection = TypeFactory.getInstance().getTypeSystem().getCollectionType(null);
            Type list = TypeFactory.getInstance().getTypeSystem().getListType(null);
            Type string = TypeFactory.getInstance().getTypeSystem().getStringType();
            Type integer = TypeFactory.getInstance().getTypeSystem().getIntegerType();
            Type type = TypeFactory.getInstance().getTypeSystem().getTypeType();

            ClassHandler collectionC = this.getFeatureAccessModule().getClassHandlerForType(collection);
            ClassHandler listC = this.getFeatureAccessModule().getClassHandlerForType(list);
            ClassHandler stringC = this.getFeatureAccessModule().getClassHandlerForType(string);
            ClassHandler integerC = this.getFeatureAccessModule().getClassHandlerForType(integer);
            ClassHandler typeC = this.getFeatureAccessModule().getClassHandlerForType(type);


            //Collection methods
            functions.put(collectionC.getMethod("select", new String[]{"String"}), new ResetCompletion());
            functions.put(collectionC.getMethod("typeSelect", new String[]{"String"}), new ResetCompletion());


            //List methods
            functions.put(listC.getMethod("union", Collections.singletonList(collectionC)), new ResetCompletion());
            functions.put(collectionC.getMethod("toList", new String[]{}), new PassthroughAssigner());

            // size, isEmpty and length are resolved as fields, so these calls can raise
            // NoSuchFieldException.
            functions.put(collectionC.getField("size"), new SizeStrategy());
            functions.put(listC.getField("size"), new SizeStrategy());

            functions.put(listC.getMethod("get", new String[]{"Integer"}), new ResetCompletion());

            functions.put(listC.getMethod("indexOf", new String[]{"Object"}), new ListIndexMover());
            functions.put(listC.getMethod("contains", new String[]{"Object"}), new MembershipFunction());
            // One instance serves both the list and collection isEmpty keys, so any state it holds
            // is shared between them.
            final EmptyCheckStrategy emptyCheckStrategy = new EmptyCheckStrategy();
            functions.put(listC.getField("isEmpty"), emptyCheckStrategy);
            functions.put(collectionC.getField("isEmpty"), emptyCheckStrategy);

            //Metaclass methods
            functions.put(typeC.getMethod("isInstance", new String[]{"Object"}), new StereotypeApplier());

            //String methods
            functions.put(stringC.getMethod("startsWith", new String[]{"String"}), new InheritedMemberStrategy());
            functions.put(stringC.getMethod("endsWith", new String[]{"String"}), new InheritedMemberStrategy());
            functions.put(stringC.getMethod("contains", new String[]{"String"}), new InheritedMemberStrategy());
            functions.put(stringC.getMethod("subString", new String[]{"Integer", "Integer"}), new InheritedMemberStrategy());
            // Both first-letter conversions use the same flag value; toUpperCase and toLowerCase
            // have no entry in this map.
            functions.put(stringC.getMethod("toFirstUpper", new String[]{}), new CaseFormatEvaluator(true));
            functions.put(stringC.getMethod("toFirstLower", new String[]{}), new CaseFormatEvaluator(true));
            functions.put(stringC.getMethod("trim", new String[]{}), new IdentityEvaluator());
            functions.put(stringC.getMethod("replaceAll", new String[]{"String", "String"}), new StringReplaceEvaluator());
            functions.put(stringC.getField("length"), new InheritedMemberStrategy());
            //Integers
            functions.put(integerC.getMethod("upTo", new String[]{"Integer"}), new SequenceFunction());


            // Handlers are fetched again for the same list and collection types used for listC and
            // collectionC above.
            final ClassHandler listClassHandler = getFeatureAccessModule().getClassHandlerForType(list);
            final ClassHandler collectionClassHandler = getFeatureAccessModule().getClassHandlerForType(collection);
            functions.put( listClassHandler.getMethod("addAll", Arrays.asList(collectionClassHandler)), new ReferenceAssigner());

            // The indent2 and getRangeAlias signatures here match those in createStrategyMappings,
            // so those helpers get both a rule entry there and a function here.
            final ClassHandler classHandler = this.getFeatureAccessModule().getClassHandler(Utility.class.getName());
            final MethodHandler getGlobalVar = classHandler.getMethod("getGlobalVar", new String[] {String.class.getName(), WhitespacePreservingOutput.class.getName() });
            final MethodHandler indent = classHandler.getMethod("indent2", new String[] {Object.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName() });
            final MethodHandler getRangeAlias = classHandler.getMethod("getRangeAlias", new String[] {EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName() });
            functions.put(getGlobalVar, new PutVariable());
            functions.put(indent, new TextBlockEvaluator());
            functions.put(getRangeAlias, new DefaultParamEvaluator());
        } catch (ClassNotFoundException e) {
            // No rethrow on this path, so the method continues to the return and hands back
            // whatever entries were put before the failure.
            ErrorReporter.getInstance().report(MessageKeys.REFLECTION_FAILURE, e);
        } catch (NoSuchMethodException e) {
                // Method and field lookup failures are reported and then rethrown, so no map is
                // returned in those cases.
                ErrorReporter.getInstance().report(MessageKeys.REFLECTION_FAILURE, e);
                throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            ErrorReporter.getInstance().report(MessageKeys.REFLECTION_FAILURE, e);
            throw new RuntimeException(e);
        }

        return functions;
    }

    /**
     * Resolves scopeGetImports by its four parameter types: EObject, String, String and the output
     * type.
     */
    private MethodHandler findScopeGetImports(ClassHandler utility) throws NoSuchMethodException {
        return utility.getMethod("scopeGetImports", new String[] {ECORE_OBJECT_NAME, STRING, STRING, OUTPUT});
    }

    /**
     * Appends to the caller's list through a raw cast, so the list passed in must be modifiable.
     */
    public void addResolvers(List<ExtensionHook> resolvers) {
        ((List) resolvers).add(new FileNameResolver());
    }

    /**
     * Each expression class gets its own RegistrationHandler, and both handlers are bound to the
     * same context.
     */
    public void registerTypeHandlers(final RegistryContext registryContext) {
        registryContext.register(FunctionExpression.class, new RegistrationHandler(registryContext));
        registryContext.register(FunctionCall.class, new RegistrationHandler(registryContext));
    }

    /**
     * The pre-processor is added before the post-processor, and that order is the order in the
     * returned list.
     */
    public List<ProcessorStep<?>> createProcessorSteps() {
        List<ProcessorStep<?>> list = new ArrayList<ProcessorStep<?>>();
        list.add(new DefaultPreProcessor());
        list.add(new DefaultPostProcessor());
        return list;
    }

    /**
     * Collects the Utility alias helpers and scopeGetImports into an insertion-ordered set, in
     * which equal handlers collapse to one entry. Any exception during lookup is wrapped in a
     * RuntimeException with a fixed message.
     */
    @Override
    public Set<MethodHandler> getUtilityMethods() {
        Set<MethodHandler> methods = new LinkedHashSet<MethodHandler>();
        try {
            String utilityClassName = Utility.class.getName();
            ClassHandler utility = getFeatureAccessModule().getClassHandler(utilityClassName);
            // The class names spelled out here equal ECORE_OBJECT_NAME, STRING and OUTPUT, so
            // these signatures match the alias lookups in createAliasMappings.
            methods.add(utility.getMethod("getWordAlias", new String[]{EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName()}));
            methods.add(utility.getMethod("getLineAlias", new String[]{EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName()}));
            methods.add(utility.getMethod("getBlockAlias", new String[]{EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName()}));
            methods.add(utility.getMethod("getBooleanAlias", new String[]{EObject.class.getName(), Boolean.class.getName(), WhitespacePreservingOutput.class.getName()}));
            methods.add(utility.getMethod("getRangeAlias", new String[]{EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName()}));
            methods.add(utility.getMethod("getListAlias", new String[]{EObject.class.getName(), Collection.class.getName(), WhitespacePreservingOutput.class.getName()}));
            MethodHandler scopeGetImports = findScopeGetImports(utility);
            methods.add(scopeGetImports);
        } catch (Exception e) {
            throw new RuntimeException("Classloader problems?", e);
        }
        return methods;
    }

    /**
     * Collections.singletonList is immutable, so callers cannot add further entries to the
     * returned list.
     */
    public List<FunctionDefinition> createPostProcessors() {
        return (Collections.<FunctionDefinition>singletonList(
            new LengthFunction()
        ));
    }

    /**
     * Returns a new modifiable list holding IndentFunction first and RangeAliasFunction second.
     */
    public List<Converter> createFeatureHooks() {
        final ArrayList<Converter> converters = new ArrayList<Converter>();
        converters.add(new IndentFunction());
        converters.add(new RangeAliasFunction());
        return converters;
    }

}
