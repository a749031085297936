package com.velmetia.obf.xpand;

import com.velmetia.codegen.observed.TypedElementRange;
import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.layout.LayoutNode;
import com.velmetia.obf.linking.ResourceUtil;
import com.velmetia.obf.processing.Reporter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Reads the generator's element ranges of a file and writes links for them to the
 * {@link LinkingFacade}: the linking facade's range collection handler.
 * 
 */
public class LinkWriter implements Reporter {

	/**
	 * Filled lazily by getLinkStore. The linkStore parameter of report only gates the run,
	 * and links always go to the plug-in's facade.
	 */
	private LinkingFacade linkStore;

	public void report(LinkingFacade linkStore, String collectionId,
			Collection<?> traceables) {
		// Nothing is written for a missing store, an empty collection id or no traceables.
		if (linkStore == null
				|| collectionId == null
				|| collectionId.length() == 0
				|| traceables == null
				|| traceables.isEmpty())
			return;

		TypedElementRange<?> traceElement;
		/* Current model element. */
		Element model = null;
		/* Name used for the element links, computed lazily. */
		String modelName = null;
		/* From offset of current model element. */
		int from = 0;
		/* To offset of current model element. */
		int to = 0;
		/* Definitions in which the model element is used. */
		Set<AbstractDefinition> definitions = new LinkedHashSet<AbstractDefinition>();

		// Consecutive traces of the same element are merged into one span, and their definitions
		// are collected. A link is written each time the element changes or the span breaks.
		for (Object next : traceables) {

			if (!(next instanceof TypedElementRange))
				continue;

			traceElement = (TypedElementRange<?>) next;

			Element nextModel = null;

			LayoutNode<?> parseTree = traceElement.getDescriptor();
			if (parseTree == null)
				continue;

			ISyntaxElement rule = (ISyntaxElement) parseTree.getT();

			if (!(rule instanceof Statement))
				// only used to easily get hold of the containing Definition
				continue;

			Object object = traceElement.getElement();
			if (!(object instanceof Element))
				continue;

			// real model element.
			nextModel = (Element) object;

			int nextFrom = traceElement.getStart();
			int nextTo = traceElement.getEnd();

			// the definition is not part of the trace element, but we can get
			// it
			// from the statement
			AbstractDefinition def = ((Statement) rule)
					.getContainingDefinition();

			if (model == null) {
				// first trace
				model = nextModel;
				from = nextFrom;
				to = nextTo;
				definitions.add(def);
				continue;
			}

			// Elements are compared by identity, not equals.
			if (model == nextModel) {
				// Merge when the next trace starts exactly at the current end or inside the span
				// after its start. With 10..20, a next trace of 20..30 gives 10..30 and 15..25
				// gives 10..25. A next trace of 5..12 starts a new link.
				if (to == nextFrom || (to > nextFrom && from < nextFrom)) {
					// we are in the same rule
					to = nextTo;
					definitions.add(def);
					continue;
				}
			}

			if (modelName == null)
				modelName = ResourceUtil.getResourceUri(model);

			// new trace: create link for previous trace + collected
			// definitions
			addLink(model, collectionId, from, to, definitions, modelName);
			model = nextModel;
			modelName = null;
			from = nextFrom;
			to = nextTo;
			// Cleared only after addLink has consumed the definitions of the previous span.
			definitions.clear();
		}

		// last link
		if (model != null) {
			// Flushes the span still open after the loop.
			if (modelName == null)
				modelName = ResourceUtil.getResourceUri(model);
			addLink(model, collectionId, from, to, definitions, modelName);
		}
	}

	/*
	 * Creates the links if not there
	 */
	private void addLink(Element element, String collectionId, int from,
			int to, Set<AbstractDefinition> definitions, String modelName) {

		Resource file = element.eResource();
		// An element without a resource is logged and gets no links.
		if (file == null) {
			/*
			 * Would never convert properly back to a resource => closed
			 * project?!
			 */
			StatusLog.getInstance().log3(Severity.WARNING,
							"Cannot create links for a closed model."); //$NON-NLS-1$
			return;
		}
		String qualifiedName = (element instanceof NamedElement) ? ((NamedElement) element)
				.getQualifiedName()
				: null;

		LinkingFacade store = getLinkStore();

		LinkEnd sourceLink = store.createRangeEnd(file, ElementType.SOURCE, collectionId,
				from, to);
		LinkEnd elementLink = store.createEnd(file, ElementType.MODEL, modelName,
				qualifiedName);
		// The areLinked checks keep repeated runs over the same spans from connecting links twice.
		if (!store.areLinked(sourceLink, elementLink))
			store.createLink(file, sourceLink, elementLink);

		Iterator<AbstractDefinition> defs = definitions.iterator();
		while (defs.hasNext()) {
			AbstractDefinition def = defs.next();
			// The parameter string is appended so that overloaded definitions get distinct links.
			String definitionName = def.getQualifiedName()
					+ def.getParamString(true);
			LinkEnd defLink = store.createRangeEnd(file, ElementType.TEMPLATE,
					definitionName, def.getStart(), def.getEnd());

			if (!store.areLinked(elementLink, defLink))
				store.createLink(file, elementLink, defLink);
			if (!store.areLinked(sourceLink, defLink))
				store.createLink(file, sourceLink, defLink);
		}
	}

	private LinkingFacade getLinkStore() {
		if (linkStore == null)
			linkStore = LinkingPlugin.getInstance().getFacade();
		return linkStore;
	}
}
