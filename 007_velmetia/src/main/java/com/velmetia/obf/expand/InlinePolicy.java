package com.velmetia.obf.expand;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.template.util.TemplateUtil;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.plugin.Activator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class InlinePolicy {
	@Deprecated
	private static final String OPERATION_MARKER = "operation/Operation";
	
	@Deprecated
	private static final String ATTRIBUTE_MARKER = "property/Attribute";
	
	private static final boolean DEFAULT_FLAG = true;

	private static final int ATTRIBUTE_PRIORITY = -10;
	private static final int OPERATION_PRIORITY = -20;

	private ClassHandler legacyStyleHandler;
	private ClassHandler styleHandler;

	public void initializeNode(DefinitionInfo info, Template call) {
		// default
		call.setInline(false);

		// default priorities
		call.setPriority(0);
		call.setDepth(0);

		String path = call.getName();

		// The attribute marker is tested first, so a path holding both markers gets -10.
		if (path.contains(ATTRIBUTE_MARKER)) {
			call.setPriority(ATTRIBUTE_PRIORITY);
		} else if (path.contains(OPERATION_MARKER)) {
			call.setPriority(OPERATION_PRIORITY);
		}

		ClassHandler main = getStyledElementHandler();
		ClassHandler legacy = getLegacyStyledElementHandler();

		ClassHandler sub = info.getHandler();
		if (sub != null) {
			// A definition whose handler derives from the legacy styled element is always marked
			// inlined.
			if (legacy.isAssignableFrom(sub)) {
				call.setInline(true);
			}

			// compatibility of the definition's handler with the styled
			// element handler
			call.setDepth(TemplateUtil.countSuperClassDepth(main, sub));
		}
	}

	/**
	 * Returns the cached inlining decision, computing it on first use.
	 */
	public boolean resolveInlining(DefinitionInfo info,
			DefinitionInfo.CallReference ref, boolean grouped,
			TemplateContext context) {
		// The decision is computed once per DefinitionInfo. Later calls ignore ref, grouped and
		// context.
		if (info.getCachedInlining() != null) {
			return (info.getCachedInlining()).booleanValue();
		} else {
			boolean inlined = computeInlining(info, ref, grouped, context);
			info.setCachedInlining(inlined);
			return (info.getCachedInlining()).booleanValue();
		}
	}

	private boolean computeInlining(DefinitionInfo info, DefinitionInfo.CallReference ref,
			boolean grouped, TemplateContext ctx) {

		// The order of checks matters, because this name test wins even in fragment templates.
		if (info.getDefinition().getName().contains("classifierChildren")) {
			// never inline this definition
			return false;
		}
		
		if (ctx.getRootTemplate().isFragment()) {
			// always inline in fragment templates
			return true;
		}

		if (grouped) {
			// already performed tree replacement once!
			return false;
		}
		
		if (info.isFragment()) {
			// never inline fragments again
			return false;
		}

		if (ref.isRecursive() && info.getCallCount() == 1) {
			// recursive definition called exactly once
			return true;
		}

		// DefinitionInfos referenced from this info
		Collection refs = info.getReferenceMap().values();

		// size of this definition and of the referenced non-fragment
		// definitions
		int cs = info.getSize();

		// Fragment targets are left out of the size. For example, 12 own statements plus 15
		// referenced gives 27, which is below 30, so with at most two call statements the
		// definition is inlined.
		int crossSize = 0;

		for (Iterator i = refs.iterator(); i.hasNext();) {
			DefinitionInfo.CallReference queue = (DefinitionInfo.CallReference) i.next();

			for (Iterator j = queue.getReferences().iterator(); j.hasNext();) {
				DefinitionInfo tref = (DefinitionInfo) j.next();

				if (!tref.isFragment()) {
					crossSize += tref.getSize();
				}
			}
		}

		// refs counts call statements, not the definitions they reach.
		if ((cs + crossSize) < 30 && refs.size() < 3) {
			return true;
		}

		// always inline if definition does not come with any metadata
		if (info.getHandler() == null) {
			return true;
		}

		// This is reached only with a handler and a size of 30 or more, or three or more call
		// statements.
		if (info.getCallCount() >= 3) {
			// definitions called three times or more are not inlined
			return false;
		}

		// has not been handled within the policy, safe to use default
		return DEFAULT_FLAG;
	}

	@SuppressWarnings("unused")
	private boolean isInlineCandidate(DefinitionInfo info, DefinitionInfo.CallReference ref,
			boolean grouped) {
		if (info.getDefinition().getName().contains("classifierChildren")) {
			// never inline this definition
			return false;
		}
		
		if (grouped) {
			// already performed tree replacement once!
			return false;
		}
		
		if (info.isFragment()) {
			// never inline fragments again
			return false;
		}

		if (ref.isRecursive()) {
			return true;
		}

		if (info.getHandler() != null) {
			// definitions with metadata are not inlined
			return false;
		}

		// has not been handled within the policy, safe to use default
		return true;
	}

	private ClassHandler getStyledElementHandler() {
		// Both handlers are looked up lazily. A missing class is rethrown unchecked on first use.
		if (styleHandler == null) {
			FeatureAccessModule accessModule = Activator
					.getDefault()
					.getFeatureAccessModule();

			try {
				styleHandler = accessModule.getClassHandler(
						"UMLLabProfile::StyledElement");
			} catch (ClassNotFoundException ex) {
				throw new RuntimeException(ex);
			}
		}

		return styleHandler;
	}

	public ClassHandler getLegacyStyledElementHandler() {
		if (legacyStyleHandler == null) {
			FeatureAccessModule accessModule = Activator
					.getDefault()
					.getFeatureAccessModule();

			try {
				legacyStyleHandler = accessModule.getClassHandler(
						"UMLLabProfile::LegacyStyledElement");
			} catch (ClassNotFoundException ex) {
				throw new RuntimeException(ex);
			}
		}

		return legacyStyleHandler;
	}

	public boolean shouldExpandGroup(DefinitionInfo.CallReference ref,
			List<OutletBinding> children, TemplateContext ctx) {
		if (ctx.getRootTemplate().isFragment()) {
			// never expand groups in fragment templates
			return false;
		}

		if (!ctx.isCollecting()) {
			return false;
		}

		// Recursive groups expand only when some child template is called more than once.
		if (ref.isRecursive()) {
			boolean flag = false;

			// for recursive calls only expand if a template is called more
			// than once
			for (Iterator i = children.iterator(); i.hasNext();) {
				OutletBinding args = (OutletBinding) i.next();

				if (args.getTemplate().getCallCount() > 1) {
					flag = true;
					break;
				}
			}

			if (!flag) {
				return false;
			}
		}

		// no expansion without a known style handler
		if (children.get(0).getTemplate().getHandler() == null) {
			return false;
		}

		return true;
	}
}
