/*
 * Runs a reference search for one link end. It asks the linking facade for every end linked to it,
 * groups those ends by element type and then by path, and hands the resulting tree to its
 * ReferenceSearchResult, which notifies listeners. The result object is created once per query and
 * reused on every rerun.
 */
package com.velmetia.search.references;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.obf.tree.CategoryNode;
import com.velmetia.obf.tree.FileNode;
import com.velmetia.obf.tree.LinkTreeNode;
import com.velmetia.obf.tree.TextNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

public class ReferenceSearchQuery implements ISearchQuery {

	private String label;

	private final LinkEnd element;

	private ReferenceSearchResult result;

	public ReferenceSearchQuery(LinkEnd element) {
		this.element = element;
		this.result = new ReferenceSearchResult(this);
	}

	@Override
	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		// Two work units: one for the facade lookup and one for building and publishing the tree.
		SubMonitor monitor2 = SubMonitor.convert(monitor, 2);
		monitor2.setTaskName("Searching for references");

		Collection<LinkEnd> referencedLinks = LinkingPlugin.getInstance().getFacade().getLinkedEnds(element);
		monitor2.worked(1);

		// Clearing first fires a DELETE event for the previous tree before the new one is built.
		result.clear();

		LinkTreeNode set = new LinkTreeNode();
		// The linked maps keep first-seen order, so categories and paths appear in the order the
		// facade returned them, and each set drops an end equal to one already under that path.
		// Example: ends (A, "x"), (B, "y") and an equal (A, "x") give category A with path x
		// holding one end, followed by category B with path y.
		Map<ElementType, Map<String, Set<LinkEnd>>> map = new LinkedHashMap<ElementType, Map<String,Set<LinkEnd>>>();
		for (LinkEnd link : referencedLinks) {
			ElementType category = link.getType();
			
			Map<String, Set<LinkEnd>> categoryMap = map.get(category);
			if (categoryMap == null) {
				categoryMap = new LinkedHashMap<String, Set<LinkEnd>>();
				map.put(category, categoryMap);
			}
			
			String path = link.getPath();
			Set<LinkEnd> links = categoryMap.get(path);
			if (links == null) {
				links = new LinkedHashSet<LinkEnd>();
				categoryMap.put(path, links);
			}
			
			links.add(link);
		}
		
		// Builds the root, then one CategoryNode per type, one TextNode per path under it and one
		// FileNode per end under that.
		for (ElementType category : map.keySet()) {
			CategoryNode categoryNode = new CategoryNode(category);
			set.addChild(categoryNode);
			
			Map<String, Set<LinkEnd>> categoryMap = map.get(category);
			for (String path : categoryMap.keySet()) {
				TextNode pathNode = new TextNode(path);
				categoryNode.addChild(pathNode);
				
				Set<LinkEnd> links = categoryMap.get(path);
				for (LinkEnd link : links) {
					FileNode match = new FileNode(link);
					pathNode.addChild(match);
				}
			}
		}
		
		result.setReferences(set);
		monitor2.worked(1);

		monitor2.done();
		return Status.OK_STATUS;
	}

	@Override
	public String getLabel() {
		// Built on the first call and cached, since the element never changes.
		if (label == null) {
			label = "Searching for references of element '" + element.getFragment() + "'";
		}
		return label;
	}

	@Override
	public boolean canRerun() {
		return true;
	}

	@Override
	public boolean canRunInBackground() {
		return true;
	}

	@Override
	public ISearchResult getSearchResult() {
		return result;
	}

}
