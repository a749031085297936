/*
 * Finds the link ends linked to one element and publishes them on a ReferenceSearchResult as a
 * tree with three levels. run asks the linking facade for the linked ends and groups them first by
 * element type, then by path, keeping first-seen order. It then builds category, path-text and
 * file nodes from that grouping. The result object is created once per query and cleared on every
 * run, so a rerun replaces the previous tree, and listeners see a DELETE event before the ADD.
 */
package com.velmetia.obf.search;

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

	public ReferenceSearchQuery(LinkEnd el) {
		this.element = el;
		this.result = new ReferenceSearchResult(this);
	}

	public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
		// Two units of work: fetching the linked ends, then building the tree.
		final SubMonitor progress = SubMonitor.convert(monitor, 2);
		progress.setTaskName("Searching for references");
		
		Collection typedElements = LinkingPlugin.getInstance().getFacade()
				.getLinkedEnds(element);
		progress.worked(1);

		// Fires DELETE with the previous tree before the new one is built.
		result.clear();
		
		LinkTreeNode tree = new LinkTreeNode();
		// Example: ends A(type T1, path p), B(T1, p) and C(T2, q) group as T1→{p→[A,B]} and
		// T2→{q→[C]}, giving two category nodes with one path node each. The LinkedHashSet keeps
		// only one of any ends that are equal.
		Map<ElementType, Map<String, Set<LinkEnd>>> map = new LinkedHashMap<ElementType, Map<String, Set<LinkEnd>>>();
		for (LinkEnd item : (Collection<LinkEnd>) typedElements) {
			ElementType kind = item.getType();
			Map<String, Set<LinkEnd>> pathMap = map.get(kind);
			if (pathMap == null) {
				pathMap = new LinkedHashMap<String, Set<LinkEnd>>();
				map.put(kind, pathMap);
			}
			
			String path = item.getPath();
			Set<LinkEnd> set = pathMap.get(path);
			if (set == null) {
				set = new LinkedHashSet<LinkEnd>();
				pathMap.put(path, set);
			}
			set.add(item);
		}
		
		Set<ElementType> typeKeySet = map.keySet();
		for (ElementType kind : typeKeySet) {
			CategoryNode typeNode = new CategoryNode(kind);
			tree.addChild(typeNode);
			Map<String, Set<LinkEnd>> elementMap = map.get(kind);
			Set<String> elementKeySet = elementMap.keySet();
			for (String package1 : elementKeySet) {
				TextNode pathNode = new TextNode(package1);
				typeNode.addChild(pathNode);
				Set<LinkEnd> referrerSet = elementMap.get(package1);

				for (LinkEnd referrer : referrerSet) {
					FileNode referrerNode = new FileNode(referrer);
					pathNode.addChild(referrerNode);
				}
			}
		}
		
		// The tree is never null here, so setTree fires an ADD event.
		result.setTree(tree);
		
		progress.worked(1);
		progress.done();
		return Status.OK_STATUS;
	}

	public String getLabel() {
		// Built once on first use; later calls return the cached text even if the element's
		// fragment changes.
		if (label == null) {
			label = new StringBuilder("Searching for references of element '")
					.append(element.getFragment()).append("'")
					.toString();
		}
		return label;
	}

	public boolean canRerun() {
		return true;
	}

	public boolean canRunInBackground() {
		return true;
	}

	public ISearchResult getSearchResult() {
		return result;
	}
}
