/*
 * Supplies content-assist proposals by listing model elements for each scope request, keeping
 * those that match the text before the cursor, and grouping them under separator rows. Scope
 * requests are held twice: baseItems as the caller set them, and items as a working copy that each
 * query rebuilds from baseItems and then narrows by the text. The elements for each request come
 * lazily from the element mapper and stay cached until the item list changes. Each element becomes
 * a proposal through the factory registered under its request's id, or the default factory.
 * Matching history entries are then moved to the front.
 */
package com.velmetia.obf.contentassist;

import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.obf.scope.CompositeElementFilter;
import com.velmetia.obf.proposals.ElementProposal;
import com.velmetia.obf.proposals.ElementTypeResolver;
import com.velmetia.obf.matching.PatternFilter;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Provides semantic propositions for the given text field, based on the elements supplied by the element mapper.
 */
public class ElementProposalProvider implements IContentProposalProvider {

	/**
	 * Rebuilt on every getProposals call and returned as an array, so it holds only the result of
	 * the latest query.
	 */
	private LinkedList<ElementProposal> proposals;
	private List<Element> usedElements;
	private final ElementTypeResolver elementMapper;
	/**
	 * Keeps the requests exactly as passed to setItems, duplicates included; items is derived from
	 * it and deduplicated by id.
	 */
	private List<ScopeRequest> baseItems = new ArrayList<ScopeRequest>();
	private List<ScopeRequest> items = new ArrayList<ScopeRequest>();
	/**
	 * Null means not yet resolved; getElementMap fills it on demand, and every change to items
	 * resets it to null.
	 */
	private Map<ScopeRequest, Collection<Element>> elementCache;

	private ProposalHistory extraProposals;
	private List<TextTransformer> textFilters;
	public static final int DEFAULT = 0;
	private EmptyResultFactory emptyResultFactory;

	/**
	 * Maps a scope request id to its factory; the constructor always registers the default factory
	 * under DEFAULT, which serves any id that has no entry.
	 */
	private Map<Integer, ProposalFactory> factories;

	private CompositeElementFilter elementFilter;

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(ScopeRequest... items) {
		baseItems.clear();
		for (ScopeRequest item : items) {
			baseItems.add(item);
		}
		this.items.clear();
		// Goes through addItems so that requests sharing an id collapse to the last one passed.
		addItems(items);
		clearElementMap();
	}

	public void refreshItems() {
		this.items.clear();
		// Restores every request that an earlier query removed, so narrowing by text never carries
		// over from one query to the next.
		addItems(baseItems.toArray(new ScopeRequest[baseItems.size()]));
		clearElementMap();
	}

	protected void addItems(ScopeRequest... items) {
		if (items == null) return;
		for (ScopeRequest item : items) {
			// A request with an existing id replaces the old one, and the new one moves to the
			// end. For example, with ids [1,2] already held, adding id 1 again gives [2,1].
			if (containsId(item.getId())) {
				removeById(item.getId());
			}
			this.items.add(item);
		}
		clearElementMap();
	}

	protected boolean containsId(int id) {
		for (ScopeRequest item : items) {
			if (item.getId() == id) return true;
		}
		return false;
	}

	protected ScopeRequest removeById(int id) {
		ScopeRequest removed = null;
		for (ScopeRequest item : items) {
			if (item.getId() == id) {
				removed = item;
				break;
			}
		}
		if (removed != null) {
			this.items.remove(removed);
		}
		return removed;
	}

	protected void retainIds(int... ids) {
		Collection<Integer> idSet = new HashSet<Integer>();
		ids = ids.clone();
		for (int i = 0; i < ids.length; i++) {
			idSet.add(ids[i]);
		}
		Collection<ScopeRequest> toRemove = new HashSet<ScopeRequest>();
		for (ScopeRequest item : items) {
			if (!idSet.contains(item.getId())) {
				toRemove.add(item);
			}
		}
		// The HashSet of requests to remove is built first and removed afterwards, so the list is
		// not changed while it is being iterated.
		items.removeAll(toRemove);
	}

	public void sortItems(Comparator<ScopeRequest> comparator) {
		// The order lasts only until the next getProposals call, because applyQueryRules rebuilds
		// items from baseItems in their original order.
		if (comparator != null) Collections.sort(items, comparator);
	}

	/**
	 * Provides Map from formatter to collection of elements.
	 * 
	 * @return resolved map
	 */
	public Map<ScopeRequest, Collection<Element>> getElementMap() {
		if (elementCache == null) {
			// The result is keyed by the same request objects held in items, and getProposals
			// looks each one up there.
			elementCache = elementMapper.collectHandlerResults(items,false);
		}
		return elementCache;
	}

	/*
	 * Should be called when the colleciton is changed.
	 */
	private void clearElementMap() {
		if (elementCache != null) {
			elementCache.clear();
			elementCache = null;
		}
	}

	/**
	 * @return the extraProposals
	 */
	public ProposalHistory getExtraProposals() {
		return extraProposals;
	}

	/**
	 * History of used proposals for this text field; matching entries are listed first.
	 * 
	 * @param extraProposals
	 *            the extraProposals to set
	 */
	public void setExtraProposals(ProposalHistory extraProposals) {
		this.extraProposals = extraProposals;
	}

	public ElementProposalProvider() {
		this(DiagramUtils.getSharedRegistry());
	}

	public ElementProposalProvider(ElementTypeResolver registry) {
		this.proposals = new LinkedList<ElementProposal>();
		this.usedElements = new ArrayList<Element>();
		this.factories = new LinkedHashMap<Integer, ProposalFactory>();
		factories.put(DEFAULT, new DefaultProposalFactory());
		this.elementMapper = registry;
	}

	public List<TextTransformer> getTextFilters() {
		if (textFilters == null) {
			textFilters = new ArrayList<TextTransformer>();
		}
		return textFilters;
	}

	public void addTextFilter(TextTransformer filter) {
		getTextFilters().add(filter);
	}

	private void applyQueryRules(String text) {
		// Always starts from the full base list. The ':' test wins: text containing both ':' and
		// '<<' only loses the CLASSIFIER item.
		refreshItems();
		if (text.contains(":")) {
			removeById(ScopeRequest.CLASSIFIER);
		} else if (text.contains("<<")) {
			retainIds(ScopeRequest.APPLICABLE_STEREOTYPES);
		}
	}

	/**
	 * Finds content proposals for the given content.
	 * 
	 * @param contents
	 *            text to be matched
	 * @param position
	 *            position of the cursor
	 * @return appropriate semantic elements to be matched
	 */
	@Override
	public IContentProposal[] getProposals(String contents, int position) {

		proposals.clear();
		usedElements.clear();
		// Only the text left of the cursor is matched. For "Foo::Ba|r" the query is "Foo::Ba".
		String text = contents.substring(0, position);
		applyQueryRules(text);

		// Trimming happens only when no transformers are registered. Otherwise the transformers
		// decide about whitespace and run in order of registration.
		if (getTextFilters().isEmpty()) {
			text = text.trim();
		}
		for (TextTransformer filter : getTextFilters()) {
			text = filter.transformText(text,position);
		}
		// SlotNameAccessor lets the pattern match Slot elements by the name of their defining
		// feature.
		PatternFilter filter = new PatternFilter(text, Collections.singletonList(new SlotNameAccessor()));
		for (ScopeRequest item : items) {
			// The provider-wide element filter applies only to requests without their own filter
			// chain.
			boolean commonFilter = item.getFilterChain() == null;
			List<ElementProposal> temporary = new ArrayList<ElementProposal>();
			for (Element elm : getElementMap().get(item)) {
				if (commonFilter && isExcluded(elm)) {
					continue;
				}
				ElementProposal proposal = createProposalIfMatches(item.getId(), elm, text, filter);
				if (proposal != null) {
					temporary.add(proposal);
				}
			}
			// Requests with no matching element add nothing, not even a heading.
			if (!temporary.isEmpty()) {
				if (item.getDescription() != null && item.getDescription().length() > 0) {
					// The dash padding keeps the string over 35 characters even for a one-letter
					// description. For "Classes" the label is "---- Classes " followed by dashes
					// up to 35 characters.
					String description = "---- " + item.getDescription() + " -----------------------------------------";
					ElementProposal separator = new ElementProposal(temporary.get(0).getElement(), temporary.get(0).getContent(),
							temporary.get(0).getCursorPosition(), null,
							description.substring(0, 35));
					separator.setSeparator(true);
					
					temporary.add(0, separator);
				}

				proposals.addAll(temporary);
				// Only the heading of the first group that produces matches is dropped. Once a
				// real proposal leads the list, later headings stay.
				if (proposals.size() > 1 && proposals.getFirst().isSeparator()) {
					proposals.removeFirst();
				}
			}
		}
		// Leaves no cached elements behind after the query; the next query resolves them again.
		clearElementMap();
		// Runs before the empty check and receives the full contents rather than the cursor
		// prefix, so a history match alone can produce a non-empty result.
		addExtraProposals(contents);
		if (proposals.isEmpty()) {
			return createEmptyResult();
		}
		proposals = filterProposals(proposals);
		return proposals.toArray(new ElementProposal[proposals.size()]);
	}

	protected LinkedList<ElementProposal> filterProposals(LinkedList<ElementProposal> proposals) {
		return proposals;
	}

	/**
	 * Puts matching history entries first, under a message heading, and ends the list with a
	 * second message row marked accepted.
	 */
	private void addExtraProposals(String text) {
		if (extraProposals == null) {
			return;
		}
		List<ElementProposal> psp = extraProposals.findMatching(text);
		if (psp == null || psp.isEmpty()) {
			return;
		}
		List<ElementProposal> toRemove = new LinkedList<ElementProposal>();
		// A regular proposal counts as a duplicate of a history entry when both content and label
		// are equal; duplicates are removed so the entry appears only in the history block.
		for (ElementProposal proposal : proposals) {
			for (ElementProposal proposal2 : psp) {
				if (proposal.getContent().equals(proposal2.getContent()) && proposal.getLabel().equals(proposal2.getLabel())) {
					toRemove.add(proposal);
					break;
				}
			}
		}
		for (ElementProposal proposal : toRemove) {
			proposals.remove(proposal);
		}
		// The history is inserted first and the heading after it, also at index 0, so the heading
		// ends up above the history entries.
		proposals.addAll(0, psp);
		proposals.add(0, createMessageProposal(text, EditorMessages.ContentProposalProvider_2));
		ElementProposal separator = createMessageProposal(text, EditorMessages.ContentProposalProvider_3);
		separator.markAccepted();
		proposals.add(separator);
	}

	/**
	 * Creates a separator proposal that shows the given message.
	 */
	@Deprecated
	private ElementProposal createMessageProposal(String text, String message) {
		// The cursor position is set to text.length(), which places the cursor at the end of the
		// inserted text.
		ElementProposal proposal = new ElementProposal(null, text, text.length(), null, message);

		proposal.setSeparator(true);
		return proposal;
	}

	/**
	 * Always returns exactly one entry, so the popup shows a message instead of an empty list.
	 */
	private ElementProposal[] createEmptyResult() {
		ElementProposal[] result = new ElementProposal[1];
		if (emptyResultFactory != null) {
			// The custom factory receives null for both arguments, so implementations cannot
			// depend on the query text.
			result[0] = emptyResultFactory.createProposal(null, null);
		} else {
			result[0] = new ElementProposal(null, "", 3, null, EditorMessages.ContentProposalProvider_5);
			result[0].setSeparator(true);

		}
		return result;
	}

	private ElementProposal createProposalIfMatches(Integer type, Element element, String contents, PatternFilter filter) {
		if (filter.matches(element)) {
			return createProposal(type, element, contents);
		} else return null;
	}

	/**
	 * @return the items
	 */
	public ScopeRequest[] getItems() {
		return items.toArray(new ScopeRequest[items.size()]);
	}

	/**
	 * @param emptyResultFactory
	 *            the emptyResultFactory to set
	 */
	public void setEmptyResultFactory(EmptyResultFactory emptyResultFactory) {
		this.emptyResultFactory = emptyResultFactory;
	}

	public interface EmptyResultFactory {

		ElementProposal createProposal(String text, String contents);
	}

	private class DefaultProposalFactory extends ProposalFactory {

		public DefaultProposalFactory() {
			super(NamedElement.class);
		}

		@Override
		public ElementProposal createProposal(Element element, String contents) {
			NamedElement namedElement = (NamedElement) element;
			String name = namedElement.getName();
			String qName = namedElement.getQualifiedName();
			org.eclipse.uml2.uml.Package pack = namedElement.getNearestPackage();

			String packageName = pack.getQualifiedName();
			// For a package, the nearest package is the package itself, so the label shows its
			// parent's name instead of repeating its own.
			if (pack == namedElement && pack.getNestingPackage() != null) {
				packageName = pack.getNestingPackage().getQualifiedName();
			}
			String comments = "";
			for (Iterator<Comment> ite = namedElement.getOwnedComments().iterator(); ite.hasNext();) {
				Comment comm = ite.next();
				comments += comm.getBody();
			}
				packageName = packageName != null ? " - (" + packageName + ")" : "";
				// An unnamed element puts the cursor at 0. A named one puts it after the qualified
				// name, for example at 10 for "Model::Foo".
				ElementProposal proposal = new ElementProposal(namedElement, qName, UML2Util.isEmpty(name) ? 0 : qName.length(),
						comments.length() > 0 ? comments : null, name + packageName);
				ElementProposalProvider.this.usedElements.add(namedElement);
				return proposal;
		}

	}

	private ElementProposal createProposal(Integer type, Element element, String contents) {
		// A missing entry falls back to DEFAULT, whose factory casts to NamedElement.
		ProposalFactory factory = factories.get(type);
		if (factory == null) {
			factory = factories.get(DEFAULT);
		}
		usedElements.add(element);
		return factory.createProposal(element, contents);
	}

	public void putFactory(Integer key, ProposalFactory value) {
		factories.put(key, value);
	}

	public CompositeElementFilter getElementFilter() {
		return elementFilter;
	}

	public void setElementFilter(CompositeElementFilter elementFilter) {
		if (this.elementFilter != elementFilter) {
			this.elementFilter = elementFilter;
		}
	}

	private boolean matchesFilter(Element element) {
		if (elementFilter == null) return element != null;
		return elementFilter.matches(element);
	}
	
	/**
	 * With no filter set, only null is excluded; otherwise the composite filter's rejects decides.
	 */
	private boolean isExcluded(Element element) {
		if (elementFilter == null) return element == null;
		return elementFilter.rejects(element);
	}
	
	public ElementTypeResolver getElementMapper() {
		return elementMapper;
	}

}
