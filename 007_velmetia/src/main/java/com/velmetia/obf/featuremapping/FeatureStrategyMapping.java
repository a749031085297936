/*
 * Builds the reverse-provider configuration from reflective lookups. getDescriptors turns Utility
 * helper methods and the Xtend String operations into convention rules. getFeatureMap pairs
 * handler objects with methods and fields of Utility and of the type system's collection, list,
 * string, integer and type handlers. Both resolve ClassHandler and MethodHandler objects through
 * getFeatureAccessModule, using the class-name fields as parameter-type names, and any failed
 * lookup becomes a RuntimeException, so no partial list or map is returned. The other overrides
 * return fixed objects (a mapping file name, alias methods, strategies and functions) or add them
 * to a list or registry the caller passes in.
 */
package com.velmetia.obf.featuremapping;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.util.Utility;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.adapters.ReverseProviderBase;
import com.velmetia.conventions.rules.CaseConversionRule;
import com.velmetia.conventions.rules.ElementConventionRule;
import com.velmetia.conventions.rules.RuleBase;
import com.velmetia.obf.mappings.ParameterizedMethodMapping;
import com.velmetia.obf.mappings.ReplaceMethodMapping;
import com.velmetia.ast.Method;
import com.velmetia.ast.Variable;
import com.velmetia.obf.optimizer.AssignmentStrategy;
import com.velmetia.obf.inlining.ListAliasOptimizer;
import com.velmetia.obf.inlining.ThisReferenceInliner;
import com.velmetia.obf.rules.Resolver;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.collections.CollectionHandler;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.obf.evaluator.EvaluatorRegistry;
import com.velmetia.typeresolve.StaticTypeResolver;
import com.velmetia.obf.commands.AnnotationRemover;
import com.velmetia.obf.commands.ContainmentAssigner;
import com.velmetia.obf.commands.DefaultParamHandler;
import com.velmetia.obf.commands.EObjectValueFunction;
import com.velmetia.obf.commands.FlagResetter;
import com.velmetia.obf.commands.ImportsCollector;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.obf.handlers.EmptyResultHandler;
import com.velmetia.obf.handlers.MultiValueSetter;
import com.velmetia.obf.handlers.ZeroFlagSetter;
import com.velmetia.obf.commands.ListIndexMover;
import com.velmetia.obf.commands.MembershipFunction;
import com.velmetia.obf.commands.NameCaseTransformer;
import com.velmetia.obf.commands.NoOpSetter;
import com.velmetia.obf.commands.RangeFunction;
import com.velmetia.obf.commands.StereotypeApplier;
import com.velmetia.obf.commands.StringLiteralFormatter;
import com.velmetia.obf.commands.StringReplacer;
import com.velmetia.obf.commands.ValueAssignment;
import com.velmetia.obf.commands.ValuePassthrough;
import com.velmetia.obf.commands.VariableStore;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.messages.MessageKeys;
import com.velmetia.ocl.functions.IndentFunction;
import com.velmetia.ocl.functions.LengthFunction;
import com.velmetia.ocl.functions.RangeAliasFunction;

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

/**
 * The list, map and set getters build a new collection and repeat every lookup on each call;
 * nothing is cached between calls.
 */
public class FeatureStrategyMapping extends ReverseProviderBase
{
   /**
    * A plain file name with no directory part, returned unchanged by getProviderMappingsFileName.
    */
   private static final String defaultMappingFileName =  "defaultOAWFeatureToStrategyMapping.txt";

   @Override
   protected String getProviderMappingsFileName()
   {
      return defaultMappingFileName;
   }

   /**
    * Fully qualified names from Class.getName, used as parameter-type names in the String-array
    * form of getMethod and as keys for getClassHandler.
    */
   final String objectClassName = Object.class.getName();
   final String elementClassName = Element.class.getName();
   final String intTypeName = "int";
   @Override
   public List<RuleBase> getDescriptors()
   {
      // The returned list keeps the order of the add calls: the three Utility rules first, then
      // the String-type rules.
      List<RuleBase> retval  = new ArrayList<>();


      try
      {
         // Built-in functions

         ClassHandler uc = getFeatureAccessModule().getClassHandler(Utility.class.getName());
         // Handler for the UML Element interface; it fills the first parameter slot of the
         // scopeGetImports rule below.
         ClassHandler elem = getFeatureAccessModule().getClassHandler(elementClassName);
         ClassHandler list = getFeatureAccessModule().getClassHandler(List.class.getName());

         ClassHandler stringClass = getFeatureAccessModule().getClassHandler(stringClassName);
         ClassHandler objectClass = getFeatureAccessModule().getClassHandler(objectClassName);
         ClassHandler eobjectClass = getFeatureAccessModule().getClassHandler(eObjectClassName);

         ClassHandler preservingOutputClass = getFeatureAccessModule().getClassHandler(whitespacePreservingOutputClassName);
         // indent2 is looked up by its three parameter type names, and the ClassHandler array on
         // the next line lists the same three types in the same order. This rule passes 0 as its
         // integer argument, while the other two Utility rules pass 1.
         MethodHandler indentMethod2 = uc.getMethod("indent2", new String[] { objectClassName, stringClassName, whitespacePreservingOutputClassName});
         retval.add(new ElementConventionRule(uc, indentMethod2, 0, new ClassHandler[] {objectClass, stringClass, preservingOutputClass}));
         
         retval.add(new ElementConventionRule(uc, getScopeGetImportsMethod(uc), 1, new ClassHandler[] {elem, list, preservingOutputClass}));
         // Here the names come straight from the Class objects rather than from the name fields;
         // both give the same strings, so getMethod sees the same signature either way.
         MethodHandler rangeAliasMethod = uc.getMethod("getRangeAlias", new String[] { EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName()});
         retval.add(new ElementConventionRule(uc, rangeAliasMethod, 1, new ClassHandler[] {eobjectClass, stringClass, preservingOutputClass}));

         // These type instances are built with a null type system. The only use made of them is
         // the handler lookup just below. getFeatureMap takes its types from TypeSystemPlugin
         // instead.
         Type stringType = new StringTypeImpl(null, "String");
         Type integerType = new IntegerTypeImpl(null, "Integer");
         ClassHandler stringTypeHandler = getFeatureAccessModule().getClassHandlerForType(stringType);
         ClassHandler integerTypeHandler = getFeatureAccessModule().getClassHandlerForType(integerType);

         // string conversion
         MethodHandler toFirstUpperMethod = stringTypeHandler.getMethod("toFirstUpper", new String[]{});
         // Each lookup passes an empty parameter array, matching the no-argument String
         // operations. If any of them is absent, NoSuchMethodException ends the whole
         // getDescriptors call.
         MethodHandler toFirstLowerMethod = stringTypeHandler.getMethod("toFirstLower", new String[]{});
         MethodHandler toUpperCaseMethod = stringTypeHandler.getMethod("toUpperCase", new String[]{});
         MethodHandler toLowerCaseMethod = stringTypeHandler.getMethod("toLowerCase", new String[]{});
         MethodHandler trimMethod = stringTypeHandler.getMethod("trim", new String[]{});
         // The four case operations go through CaseConversionRule keyed by CaseMode. trim goes
         // through a plain ElementConventionRule instead.
         retval.add(new CaseConversionRule(CaseConversionRule.CaseMode.FIRST_UPPER, stringTypeHandler, toFirstUpperMethod, new ClassHandler[]{}));
         retval.add(new CaseConversionRule(CaseConversionRule.CaseMode.FIRST_LOWER, stringTypeHandler, toFirstLowerMethod, new ClassHandler[]{}));
         retval.add(new CaseConversionRule(CaseConversionRule.CaseMode.UPPER, stringTypeHandler, toUpperCaseMethod, new ClassHandler[]{}));
         retval.add(new CaseConversionRule(CaseConversionRule.CaseMode.LOWER, stringTypeHandler, toLowerCaseMethod, new ClassHandler[]{}));
         // trim passes -1 as its integer argument, as does the subString mapping below, whereas
         // the Utility rules pass 0 or 1.
         retval.add(new ElementConventionRule(stringTypeHandler,trimMethod, -1, new ClassHandler[]{}));

         // subString with 2 parameters
         MethodHandler subStringMethod = stringTypeHandler.getMethod("subString", Arrays.asList(new ClassHandler[]{integerTypeHandler, integerTypeHandler}));
         // subString is found by a list of ClassHandlers rather than by type names, and the same
         // two Integer handlers are passed again as the mapping's parameter array.
         retval.add(new ParameterizedMethodMapping(stringTypeHandler, subStringMethod, -1,
                 new ClassHandler[]{integerTypeHandler, integerTypeHandler}));

         // The replace mappings take no index argument, unlike the ElementConventionRule and
         // ParameterizedMethodMapping entries around them.
         MethodHandler replaceMethod = stringTypeHandler.getMethod("replaceAll", Arrays.asList(new ClassHandler[]{stringTypeHandler, stringTypeHandler}));
         retval.add(new ReplaceMethodMapping(stringTypeHandler, replaceMethod,
                 new ClassHandler[]{stringTypeHandler, stringTypeHandler}));

         // replaceMethod is reassigned rather than declared again. The first ReplaceMethodMapping
         // already holds the replaceAll handler, so this reassignment leaves that mapping
         // unchanged.
         replaceMethod = stringTypeHandler.getMethod("replaceFirst", Arrays.asList(new ClassHandler[]{stringTypeHandler, stringTypeHandler}));
         retval.add(new ReplaceMethodMapping(stringTypeHandler, replaceMethod,
                 new ClassHandler[]{stringTypeHandler, stringTypeHandler}));

      }
      catch (ClassNotFoundException e)
      {
         // Lookup failures are wrapped unchecked with no report, whereas getFeatureMap reports
         // them through ErrorReporter before rethrowing.
         throw new RuntimeException(e);
      }
      catch (NoSuchMethodException e)
      {
         throw new RuntimeException(e);
      }

      // Reached only when every lookup succeeded; otherwise an exception leaves the method and no
      // partial list comes out.
      return retval;
   }

   /**
    * These are instance fields, so they are only set once this class's field initializers have
    * run. Any of these methods called from the superclass constructor would see them as null, even
    * though getDescriptors, written above, already reads them.
    */
   final String booleanClassName = Boolean.class.getName();
   final String collectionClassName = Collection.class.getName();
   final String eObjectClassName = EObject.class.getName();
   final String whitespacePreservingOutputClassName = WhitespacePreservingOutput.class.getName();
   final String stringClassName = String.class.getName();

   @Override
   public Map<FeatureHandler, AbstractHandler> getFeatureMap()
   {
      // LinkedHashMap keeps entries in the order they are put. A later put with an equal
      // FeatureHandler key would replace the earlier handler.
      Map<FeatureHandler, AbstractHandler> retval = new LinkedHashMap<>();

      try
      {
         // Despite the variable name, this holds the fully qualified name of Utility and serves
         // only as the class lookup key.
         String namePattern = Utility.class.getName();
         ClassHandler uc = getFeatureAccessModule().getClassHandler(namePattern);

         MethodHandler annotationMethod = uc.getMethod("getAnnotations", new String[] { eObjectClassName});
         MethodHandler getWordAliasMethod = uc.getMethod("getWordAlias", new String[] { eObjectClassName, stringClassName, whitespacePreservingOutputClassName});

         MethodHandler getLineAliasMethod = uc.getMethod("getLineAlias", new String[] { eObjectClassName, stringClassName, whitespacePreservingOutputClassName});
         MethodHandler getBlockAliasMethod = uc.getMethod("getBlockAlias", new String[] { eObjectClassName, stringClassName, whitespacePreservingOutputClassName});
         MethodHandler getBooleanAliasMethod = uc.getMethod("getBooleanAlias", new String[] { eObjectClassName, booleanClassName, whitespacePreservingOutputClassName});
         MethodHandler getListAliasMethod = uc.getMethod("getListAlias", new String[] { eObjectClassName, collectionClassName, whitespacePreservingOutputClassName});
         // getInheritedMember takes a UML Classifier and a String. It and getAnnotations are the
         // only Utility lookups here without the output parameter.
         MethodHandler getInheritedMember = uc.getMethod("getInheritedMember", new String[] { Classifier.class.getName(), stringClassName});

         retval.put(annotationMethod, new AnnotationRemover());
         retval.put(getScopeGetImportsMethod(uc), new ImportsCollector());
         // The word, line, block and boolean aliases each get their own EObjectValueFunction
         // instance; the list alias gets a ContainmentAssigner instead.
         retval.put(getWordAliasMethod, new EObjectValueFunction());
         retval.put(getLineAliasMethod, new EObjectValueFunction());
         retval.put(getBlockAliasMethod, new EObjectValueFunction());
         retval.put(getBooleanAliasMethod, new EObjectValueFunction());
         retval.put(getListAliasMethod, new ContainmentAssigner());
         retval.put(getInheritedMember, new EmptyResultHandler());


         // The collection and list types are requested with a null argument. The same two Type
         // objects are turned into handlers again further down for the addAll entry.
         Type collectionType = TypeSystemPlugin.getInstance().getTypeSystem().getCollectionType(null);
         Type listType = TypeSystemPlugin.getInstance().getTypeSystem().getListType(null);
         Type stringType = TypeSystemPlugin.getInstance().getTypeSystem().getStringType();
         Type integerType = TypeSystemPlugin.getInstance().getTypeSystem().getIntegerType();
         Type typeType = TypeSystemPlugin.getInstance().getTypeSystem().getTypeType();

         ClassHandler collectionTypeHandler = getFeatureAccessModule().getClassHandlerForType(collectionType);
         ClassHandler listTypeHandler = getFeatureAccessModule().getClassHandlerForType(listType);
         ClassHandler stringTypeHandler = getFeatureAccessModule().getClassHandlerForType(stringType);
         ClassHandler integerTypeHandler = getFeatureAccessModule().getClassHandlerForType(integerType);
         ClassHandler typeHandler = getFeatureAccessModule().getClassHandlerForType(typeType);
         // select
         retval.put(collectionTypeHandler.getMethod("select", new String[]{String.class.getName()}), new FlagResetter());
         // typeSelect
         retval.put(collectionTypeHandler.getMethod("typeSelect", new String[]{String.class.getName()}), new FlagResetter());
         // union
         retval.put(listTypeHandler.getMethod("union", Collections.singletonList(collectionTypeHandler)), new FlagResetter());
         // toList
         retval.put(collectionTypeHandler.getMethod("toList", new String[]{}), new NoOpSetter());
         // size, isEmpty and length are fields, looked up with getField, which is why this method
         // also catches NoSuchFieldException. size is registered on both the collection and the
         // list handler, each with its own ZeroFlagSetter.
         retval.put(collectionTypeHandler.getField("size"), new ZeroFlagSetter());
         retval.put(listTypeHandler.getField("size"), new ZeroFlagSetter());
         // get(index)
         retval.put(listTypeHandler.getMethod("get", new String[]{"Integer"}), new FlagResetter());
         // indexOf(obj)
         retval.put(listTypeHandler.getMethod("indexOf", new String[]{"Object"}), new ListIndexMover());
         // contains(obj)
         retval.put(listTypeHandler.getMethod("contains", new String[]{"Object"}), new MembershipFunction());

         // One MultiValueSetter instance is the value for both isEmpty keys, so whatever state it
         // holds is shared between the list and collection entries.
         MultiValueSetter am = new MultiValueSetter();
         retval.put(listTypeHandler.getField("isEmpty"), am);
         retval.put(collectionTypeHandler.getField("isEmpty"), am);

         //isInstance(object)
         retval.put(typeHandler.getMethod("isInstance", new String[]{"Object"}), new StereotypeApplier());

         // string built-in functions
         retval.put(stringTypeHandler.getMethod("startsWith", new String[]{"String"}), new EmptyResultHandler());
         // The short names such as String and Integer passed here are type-system names, not the
         // qualified Java names used for the Utility lookups. startsWith, endsWith, contains,
         // subString and length each get their own EmptyResultHandler.
         retval.put(stringTypeHandler.getMethod("endsWith",  new String[]{"String"}), new EmptyResultHandler());
         retval.put(stringTypeHandler.getMethod("contains",  new String[]{"String"}), new EmptyResultHandler());
         // getDescriptors finds subString by a list of two Integer ClassHandlers; here the same
         // two-Integer signature is given by name.
         retval.put(stringTypeHandler.getMethod("subString",  new String[]{"Integer", "Integer"}), new EmptyResultHandler());
         // toFirstUpper and toFirstLower both get NameCaseTransformer with true. toUpperCase and
         // toLowerCase, which have CaseConversionRule entries in getDescriptors, get no entry
         // here.
         retval.put(stringTypeHandler.getMethod("toFirstUpper", new String[]{}), new NameCaseTransformer(true));
         retval.put(stringTypeHandler.getMethod("toFirstLower", new String[]{}), new NameCaseTransformer(true));
         retval.put(stringTypeHandler.getMethod("trim", new String[]{}), new ValuePassthrough());
         // Only replaceAll is mapped here. replaceFirst has a ReplaceMethodMapping in
         // getDescriptors but no feature-map entry.
         retval.put(stringTypeHandler.getMethod("replaceAll", new String[]{"String", "String"}), new StringReplacer());
         retval.put(stringTypeHandler.getField("length"), new EmptyResultHandler());

         // upTo
         retval.put(integerTypeHandler.getMethod("upTo", new String[]{"Integer"}), new RangeFunction());

         // These handlers come from the same list and collection Type objects as above. addAll is
         // then found by the ClassHandler-list form of getMethod, with the collection handler as
         // its single parameter.
         ClassHandler listHandler =  getFeatureAccessModule().getClassHandlerForType(listType);
         ClassHandler collectionHandler =  getFeatureAccessModule().getClassHandlerForType(collectionType);

         retval.put(listHandler.getMethod("addAll", Arrays.asList(new ClassHandler[]{collectionHandler})), new ValueAssignment());

         /* Built-in OAW functions */

         ClassHandler uc2 = getFeatureAccessModule().getClassHandler(Utility.class.getName());
         // uc2 is a second lookup of the same Utility class as uc. getGlobalVar takes a String and
         // the output object, with no EObject first parameter.
         MethodHandler getGlobalVar = uc2.getMethod("getGlobalVar", new String[] { String.class.getName(), WhitespacePreservingOutput.class.getName() });
         MethodHandler getIndentMethod2 = uc2.getMethod("indent2", new String[] { Object.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName() });
         MethodHandler getRangeAlias = uc2.getMethod("getRangeAlias", new String[] { EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName() });


         // indent2 and getRangeAlias are also registered as ElementConventionRule rules in
         // getDescriptors. The signatures used here must stay the same as there.
         retval.put(getGlobalVar, new VariableStore());
         retval.put(getIndentMethod2, new StringLiteralFormatter());
         retval.put(getRangeAlias, new DefaultParamHandler());

      }
      catch (ClassNotFoundException e)
      {
         // Each of the three catches reports with the same message key and then rethrows
         // unchecked, so a missing class, method or field stops the whole map from being built.
         ErrorReporter.getInstance().report(MessageKeys.REFLECTION_FAILURE, e);
         throw new RuntimeException(e);
      }
      catch (NoSuchMethodException e)
      {
         ErrorReporter.getInstance().report(MessageKeys.REFLECTION_FAILURE, e);
         throw new RuntimeException(e);
      }
      catch (NoSuchFieldException e)
      {
         ErrorReporter.getInstance().report(MessageKeys.REFLECTION_FAILURE, e);
         throw new RuntimeException(e);
      }

      return retval;
   }

   /**
    * Both getDescriptors and getFeatureMap go through this lookup, so the two agree on
    * the scopeGetImports signature. Its four parameters are EObject, String, String and
    * WhitespacePreservingOutput.
    */
   private MethodHandler getScopeGetImportsMethod(ClassHandler uc) throws NoSuchMethodException {
      // NoSuchMethodException is left to the caller; getDescriptors and getFeatureMap both turn it
      // into a RuntimeException.
      return uc.getMethod("scopeGetImports", new String[] { eObjectClassName, stringClassName, stringClassName, whitespacePreservingOutputClassName });
   }

   @Override
   public void setDescriptors(List<HandlerFactory> list)
   {
      // Adds to the caller's list rather than replacing it, so any entries already there stay
      // ahead of the CollectionHandler.
      list.add(new CollectionHandler());
   }

   @Override
   public void configure(EvaluatorRegistry target)
   {
      // Variable and Method each get their own StaticTypeResolver, and both are given the registry
      // they are being registered in.
      target.register(Variable.class, new StaticTypeResolver(target));
      target.register(Method.class, new StaticTypeResolver(target));
   }

   @Override
   public List<AssignmentStrategy<?>> getTypedItems()
   {
      // The returned list keeps the add order: ListAliasOptimizer comes before
      // ThisReferenceInliner.
      List<AssignmentStrategy<?>> retval = new ArrayList<> ();
      retval.add(new ListAliasOptimizer());
      retval.add(new ThisReferenceInliner());
      return retval;
   }

   @Override
   public Set<MethodHandler> getAliasMethods()
   {
      // LinkedHashSet keeps the lookup order and collapses any handlers that compare equal.
      Set<MethodHandler> retval = new LinkedHashSet<> ();
      try
      {
      // getRangeAlias and scopeGetImports are included with the other aliases, although
      // getFeatureMap pairs them with DefaultParamHandler and ImportsCollector rather than with an
      // EObjectValueFunction.
      ClassHandler uc = getFeatureAccessModule().getClassHandler(Utility.class.getName());
      // These signatures repeat the ones looked up in getFeatureMap and
      // getScopeGetImportsMethod. If a parameter type changes there, it has to change here too, or
      // getMethod throws. getBooleanAlias takes Boolean and getListAlias takes Collection; the
      // other aliases take String.
      retval.add(uc.getMethod("getWordAlias", new String[] { EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName() }));
      retval.add(uc.getMethod("getLineAlias", new String[] { EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName() }));
      retval.add(uc.getMethod("getBlockAlias", new String[] { EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName() }));
      retval.add(uc.getMethod("getBooleanAlias", new String[] { EObject.class.getName(), Boolean.class.getName(), WhitespacePreservingOutput.class.getName() }));
      retval.add(uc.getMethod("getRangeAlias", new String[] { EObject.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName() }));
      retval.add(uc.getMethod("getListAlias", new String[] { EObject.class.getName(), Collection.class.getName(), WhitespacePreservingOutput.class.getName() }));
      retval.add(uc.getMethod("scopeGetImports", new String[] { EObject.class.getName(), String.class.getName(), String.class.getName(), WhitespacePreservingOutput.class.getName() }));
      }
      catch (Exception e)
      {
         // Any exception from these lookups, checked or unchecked, is rewrapped with a fixed
         // message, so no set with only some alias methods is returned.
         throw new RuntimeException("Classloader problems?", e);
      }

      return retval;
   }


   @Override
   public List<RuleDefinition> getMappings()
   {
      // Collections.singletonList returns an immutable one-element list, so callers cannot add to
      // it. The cast sets the element type to RuleDefinition.
      return Collections.singletonList((RuleDefinition) new LengthFunction());
   }

   @Override
   public List<Resolver> getHandlers()
   {
      // Unlike the list from getMappings, this list is mutable. IndentFunction comes before
      // RangeAliasFunction.
      ArrayList<Resolver> retval = new ArrayList<> ();
      retval.add(new IndentFunction());
      retval.add(new RangeAliasFunction());
      return retval;
   }

}
