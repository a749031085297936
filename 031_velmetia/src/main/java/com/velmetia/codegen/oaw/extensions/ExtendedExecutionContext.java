/*
 * Xpand execution context that widens the lookup of template definitions. A call whose arguments
 * after the target include a StyledElement also finds definitions of the same name in resources
 * related to the caller's. Candidates from all these resources are turned into operations and
 * handed to the polymorphic resolver. It also caches template lookups per name and current
 * resource. Clones made through cloneContext share the resource manager, type system, caches and
 * deferred statements with the context they came from.
 */
package com.velmetia.codegen.oaw.extensions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.mwe.core.monitor.ProgressMonitor;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.internal.xpand2.pr.ProtectedRegionResolver;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.type.baseimpl.PolymorphicResolver;
import org.eclipse.internal.xtend.util.Pair;
import org.eclipse.internal.xtend.util.Triplet;
import org.eclipse.internal.xtend.xtend.ast.Around;
import org.eclipse.internal.xtend.xtend.ast.Extension;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xpand2.XpandExecutionContextImpl;
import org.eclipse.xpand2.XpandUtil;
import org.eclipse.xpand2.output.Output;
import org.eclipse.xtend.expression.ExceptionHandler;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.expression.NullEvaluationHandler;
import org.eclipse.xtend.expression.Resource;
import org.eclipse.xtend.expression.ResourceManager;
import org.eclipse.xtend.expression.TypeSystemImpl;
import org.eclipse.xtend.expression.Variable;
import org.eclipse.xtend.expression.VetoableCallback;
import org.eclipse.xtend.typesystem.Callable;
import org.eclipse.xtend.typesystem.Operation;
import org.eclipse.xtend.typesystem.Type;

import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.codegen.oaw.GeneratorMessage;

public class ExtendedExecutionContext extends XpandExecutionContextImpl {
	public ExtendedExecutionContext(Output output, ProtectedRegionResolver protectedRegionResolver,
			Map<String, Variable> params, ExceptionHandler exceptionHandler, NullEvaluationHandler nullEvaluationHandler) {
		super(output, protectedRegionResolver, params, exceptionHandler, nullEvaluationHandler);
	}

	public ExtendedExecutionContext(Output output, ProtectedRegionResolver protectedRegionResolver, String fileEncoding) {
		super(output, protectedRegionResolver, fileEncoding);
	}

	public ExtendedExecutionContext(Output generatorOutlet, ProtectedRegionResolver protectedRegionResolver) {
		super(generatorOutlet, protectedRegionResolver);
	}

	public ExtendedExecutionContext(ResourceManager resourceManager, Output generatorOutlet,
			ProtectedRegionResolver protectedRegionResolver, Map<String, Variable> params,
			ProgressMonitor monitor, ExceptionHandler exceptionHandler,
			NullEvaluationHandler nullEvaluationHandler, VetoableCallback vetoableCallback) {
		super(resourceManager, generatorOutlet, protectedRegionResolver, params, monitor, exceptionHandler,
				nullEvaluationHandler, vetoableCallback);
	}

	public ExtendedExecutionContext(
			ResourceManager resourceManager,
			Resource resource,
			TypeSystemImpl typeSystem,
			Map<String, Variable> variables,
			Map<String, Variable> globalVars,
			Output output,
			ProtectedRegionResolver protectedRegionResolver,
			ProgressMonitor monitor,
			ExceptionHandler exceptionHandler,
			List<Around> registeredAdvices,
			NullEvaluationHandler nullEvaluationHandler,
			Map<Resource, Set<Extension>> allExtensions,
			VetoableCallback callback,
			org.eclipse.internal.xtend.util.Cache<Triplet<Resource, String, List<Type>>, Extension> extensionsForNameAndTypesCache,
			Map<Pair<String, List<Type>>, Type> extensionsReturnTypeCache,
			List<Pair<XpandExecutionContextImpl, Statement>> deferredStatements,
			org.eclipse.internal.xtend.util.Cache<Triplet<XpandResource, String, List<Type>>, XpandDefinition> definitionsForNameAndTypesCache,
			Map<Pair<String, Resource>, Pair<String[], String>> templateCache,
			boolean isStatic) {
		// The superclass takes no definition or template cache, so both are stored here after the
		// super call.
		super(resourceManager, resource, typeSystem, variables, globalVars, output,
				protectedRegionResolver, monitor, exceptionHandler, registeredAdvices,
				nullEvaluationHandler, allExtensions, callback,
				extensionsForNameAndTypesCache, extensionsReturnTypeCache,
				deferredStatements);
		this.definitionsForNameAndTypesCache = definitionsForNameAndTypesCache;
		
		// A null templateCache keeps the fresh map from the field initializer, so the clone gets
		// its own empty cache instead of a null one.
		if(templateCache != null)
			this.templateCache = templateCache;
	}
	
	/**
	 * Kept for the clones; the served Xpand version has no such cache of its own.
	 */
	protected org.eclipse.internal.xtend.util.Cache<Triplet<XpandResource, String, List<Type>>, XpandDefinition> definitionsForNameAndTypesCache;

	/**
	 * The lookup hook of the served Xpand version: target and parameter types are handed on as one
	 * list, target first.
	 */
	@Override
	protected XpandDefinition findDefinition(XpandDefinition[] definitions, String name, Type target,
			Type[] paramTypes, XpandExecutionContext ctx) {
		// Example: target T with paramTypes [A, B] gives [T, A, B], so only definitions declaring
		// exactly two parameters can match.
		List<Type> parameters = new ArrayList<Type>();
		parameters.add(target);
		parameters.addAll(Arrays.asList(paramTypes));
		return findDefinition(definitions, name, parameters, ctx);
	}

	protected XpandDefinition findDefinition(XpandDefinition[] definitions,String typeName,
			List<Type> parameters, XpandExecutionContext ctx) {
		// The lookup name is reduced to its last segment, because definitions are compared by
		// their simple name.
		String shortTypeName = XpandUtil.getLastSegment(typeName);
		// Insertion order is kept and equal candidates are added once.
		Set<Callable> ops = new LinkedHashSet<Callable>();
		for (XpandDefinition def : definitions)
		{
			// The list holds the target as well, so a definition's declared parameter count must
			// be one less than its size.
			boolean ap = def.getParams().length==parameters.size()-1;
			if (ap && shortTypeName.equals(def.getName()))
			{
				// A definition whose parameter or target types cannot be resolved yields null and
				// is left out of the candidates.
				Callable op = createCallable(def);
				if(op != null)
					ops.add(op);
			}
		}
		
		//Extended stuff from here on...
		XpandResource resource = definitions.length > 0 ? definitions[0].getOwner() : null;
		// Other resources are searched only when an argument after the target is a StyledElement;
		// resourceManager must then be an XpandResourceProvider, or the cast fails.
		if(resource != null && isStyledElementCall(parameters)) {
			// The owner of the first definition stands for the calling resource and is skipped
			// below, since its definitions were already collected.
			for(XpandResource ownerResource : ((XpandResourceProvider)resourceManager).getRelatedResources(resource)) {
				if(resource != ownerResource)
					for(XpandDefinition def : ownerResource.getDefinitionsByName(shortTypeName)) {
						boolean ap = def.getParams().length==parameters.size()-1;
						if(ap) {
							Callable op = createCallable(def);
							if(op != null)
								ops.add(op);
						}
					}
			}
		}
		//Up to here Extended stuff...
		
		DefinitionOperationAdapter feature = (DefinitionOperationAdapter) PolymorphicResolver.getFeature(ops,Operation.class,shortTypeName,parameters);
		// Null when no candidate fits.
		return feature == null ? null : feature.def;
	}
	
	private Callable createCallable(XpandDefinition def) {
		// Types are resolved in a context bound to the definition's own resource, so its imports
		// govern how type names are read.
		ExecutionContext ec = cloneWithResource(def.getOwner());
		List<Type> parameterTypes = new ArrayList<Type>();
		for (DeclaredParameter p : def.getParams()) {
			String name = p.getType().toString();
			Type type = ec.getTypeForName(name);
			if (type == null) {
				ErrorReporter.getDefault().log(GeneratorMessage.TYPE_NOT_FOUND, new Object[] { name });
				return null;
			}
			parameterTypes.add(type);
		}
		// The definition's target type is passed to the adapter in the return-type position.
		String returnTypeName = def.getTargetType();
		Type returnType = ec.getTypeForName(returnTypeName);
		if (returnType == null) {
			ErrorReporter.getDefault().log(GeneratorMessage.TYPE_NOT_FOUND,new Object[]{ returnTypeName  });
			return null;
		}
		return new DefinitionOperationAdapter(def, def.getName(), returnType, parameterTypes);
	}

	public XpandExecutionContextImpl cloneContext(Map<String, Variable> vars) {
		// The new variables replace the current ones, while the caches, deferred statements and
		// global variables are passed on as they are.
		return new ExtendedExecutionContext(resourceManager, currentResource(), typeSystem, vars, getGlobalVariables(), output, protectedRegionResolver,
				getMonitor(), exceptionHandler, registeredExtensionAdvices, nullEvaluationHandler, allExtensionsPerResource,
				callback, extensionsForNameAndTypesCache, extensionsReturnTypeCache, getDeferredStatements(),
				definitionsForNameAndTypesCache, templateCache, false);
	}
	
	@Override
	public XpandExecutionContextImpl cloneContext() {
		// The variables visible at this point become the clone's variables.
		return cloneContext(getVisibleVariables());
	}
	
	private boolean isStyledElementCall(List<Type> parameters) {
		// A missing StyledElement type stops generation with a RuntimeException rather than
		// treating the call as plain.
		Type styledElementType = typeSystem.getTypeForName("UMLLabProfile::StyledElement");
		if(styledElementType == null) {
			throw new RuntimeException("Classloader Problems? Did not find 'UMLLabProfile::StyledElement'.");
		}
		
		// TODO no resource case?
		
		for(int i=1; i<parameters.size(); i++) {
			// Subtypes of StyledElement count as well.
			if(styledElementType.isAssignableFrom(parameters.get(i)))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Maps a template name together with the calling resource to the imports in force at
	 * resolution time and the fully qualified name of the template found.
	 */
	protected Map<Pair<String, Resource>, Pair<String[], String>> templateCache = new HashMap<Pair<String,Resource>, Pair<String[],String>>();
	@Override
	public XpandResource findTemplate(String name) {
        String[] imports = getImportedNamespaces();
        Pair<String, Resource> pair = new Pair<String, Resource>(name, currentResource());
        Pair<String[], String> value = templateCache.get(pair);
        
        // A cached entry is used only if its stored imports equal the current ones and its
        // template still loads; otherwise the full lookup runs.
        if(value != null && value.getFirst().equals(imports)) {
        	XpandResource resource = (XpandResource) resourceManager.loadResource(value.getSecond(), "xpt");
        	if(resource != null)
        		return resource;
        }
        
        // Only successful lookups are cached, so a name that is not found is searched again on
        // every call.
        XpandResource resource = findTemplate(name, imports);
        if(resource != null)
        	templateCache.put(pair, new Pair<String[], String>(imports, resource.getFullyQualifiedName()));
        return resource;
	}
}
