/*
 * Builds, once per instance, a shared list of handler factories and a merged map of feature
 * handlers by passing over every provider that the ReversePlugin singleton returns, and creates
 * one evaluator registry that each provider configures. resolve then picks a factory for a class
 * handler by asking the factories in list order, remembering the choice per handler so later calls
 * skip the search. A handler that no factory accepts is cached against a sentinel, so it keeps
 * yielding null. Subclasses supply resolveElement and resolvePackage and can read the helper and
 * registry directly.
 */
package com.velmetia.obf.matching;

import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.adapters.ReverseProviderBase;
import com.velmetia.ast.Variable;
import com.velmetia.obf.evaluator.EvaluatorRegistry;
import com.velmetia.obf.frontend.FrontendResult;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.obf.mapping.NamedTypeMatcher;
import com.velmetia.uml.mapping.TypeMatcher;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.codegen.core.CodegenPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Element;

public abstract class AbstractTypeNameResolver {
    /**
     * Handed to every provider through setDescriptors; resolve asks its factories in list order.
     */
    private List<HandlerFactory> strategies;
    /**
     * Merged from all providers' feature maps; when two providers map the same feature, putAll
     * lets the later provider's handler replace the earlier one.
     */
    private Map<FeatureHandler, AbstractHandler> featureHandlers;
    protected final MemberFragmentTupleAccessor utilities;
    protected final EvaluatorRegistry registry;

    /**
     * Create an instance.
     */
    public AbstractTypeNameResolver() {
        ReversePlugin core = ReversePlugin.getInstance();
        List<ReverseProviderBase> providers = core.getProviders();
        
        utilities = CodegenPlugin.getDefault().getGenerationHelper();
        // Must exist before the provider loop, since each provider's configure call receives it.
        registry = new EvaluatorRegistry();
        
        strategies = new ArrayList<HandlerFactory>();
        // All providers share this one list and this one registry.
        for (ReverseProviderBase provider: providers) {
            provider.setDescriptors(strategies);
            provider.configure(registry);
        }
        
        featureHandlers = new LinkedHashMap<FeatureHandler, AbstractHandler>();
        for (ReverseProviderBase provider : providers) {
            Map<FeatureHandler, ? extends AbstractHandler> featureMap = provider.getFeatureMap();
            // A provider with no feature map returns null and adds nothing.
            if (featureMap != null) {
                featureHandlers.putAll(featureMap);
            }
        }
    }

    /**
     * Per-instance cache from class handler to the factory that accepted it, or to the sentinel
     * when none did; nothing here clears it, so a handler's outcome is fixed after its first
     * lookup.
     */
    private final Map<ClassHandler, HandlerFactory> resolvedStrategies = new LinkedHashMap<ClassHandler, HandlerFactory>();
    /**
     * Sentinel stored for handlers no factory accepts; it is only compared by reference and never
     * asked to create a handler.
     */
    private static final TypeMatcher unresolvedStrategy = new NamedTypeMatcher((String) null);
    
    /**
     * Resolve the handler object for a class handler, using the first
     * strategy that accepts it.
     * 
     * @param handler The class type handler to resolve.
     * @return the handler created by the accepting strategy or
     *          <code>null</code> if no such strategy is found.
     */
    public Object resolve(ClassHandler handler, Variable variable, InfoNode owner) {
        HandlerFactory strategy = resolvedStrategies.get(handler);
        if (strategy != null) {
            // Reference check against the sentinel: a handler that was rejected before returns
            // null at once, without asking the factories again.
            if (unresolvedStrategy == strategy) {
                return null;
            }
            // A cached factory is still asked to create a handler on each call, with this call's
            // variable and owner.
            return strategy.createHandler(handler, variable, owner);
        }
        
        // The first accepting factory wins; any later factory that would also accept is never
        // consulted for this handler.
        for (HandlerFactory s : strategies) {
            if (s.accepts(handler)) {
                resolvedStrategies.put(handler, s);
                return s.createHandler(handler, variable, owner);
            }
        }
        
        resolvedStrategies.put(handler, unresolvedStrategy); // negative cache to speed processing
        return null;
    }
    
    /**
     * Return a handler for a given MetaModel feature.
     */
    public AbstractHandler getFeatureHandler(FeatureHandler feature) {
        return featureHandlers.get(feature);
    }
    
    public EvaluatorRegistry getRegistry() {
        return registry;
    }
    
    public abstract void resolveElement(Element rootElement, 
                            List<? extends FrontendResult> frontEndResults,
                            ErrorReporter reporter,
                            boolean resolveAll,
                            IProgressMonitor monitor);
    
    public abstract void resolvePackage(org.eclipse.uml2.uml.Package rootPackage, 
                            List<? extends FrontendResult> frontEndResults,
                            ErrorReporter reporter,
                            boolean resolveAll,
                            IProgressMonitor monitor);
}
