/*
 * Adapts the compare handler to template entries in the change tree. On double-click it uses the
 * tree's parent node to tell whether the entry was changed, added or removed. For entries from a
 * workspace template provider it locates a workspace file. It builds both compare sides from URLs
 * for the same template name: the left through the template repository of OawPlugin, the right
 * through the entry's own registry, each with an encoding detected from its URL.
 */
package com.velmetia.obf.reverseui;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.obf.resources.ResourceEntry;
import com.velmetia.obf.resources.ResourceIndex;
import com.velmetia.obf.compare.FileContentElement;
import com.velmetia.obf.compare2.AbstractCompareHandler;
import com.velmetia.obf.templates.TemplateRegistry;
import com.velmetia.obf.templates.WorkspaceTemplateProvider;

/**
 * Double-click handling for the template entries of the change tree.
 */
public class TemplateViewerAdapter extends AbstractCompareHandler<ResourceEntry> {
	@Override
	protected boolean acceptsElement(Object e) {
		return e instanceof ResourceEntry;
	}
	@Override
	protected ResourceChangeSet.ChangeKind getCompareType(DoubleClickEvent event, Object e) {
		// Only a content viewer with a tree content provider can say which kind an entry belongs
		// to. With ChangeTreeContentProvider, an entry listed under ADDED_RESOURCES yields
		// ADDED_RESOURCES. Any other source, provider or parent yields null.
		Object source = event.getSource();
		if(source instanceof ContentViewer){
			ContentViewer viewer = (ContentViewer) source;
			IContentProvider contentProvider = viewer.getContentProvider();
			if(contentProvider instanceof ITreeContentProvider) {
				ITreeContentProvider tcp = (ITreeContentProvider) contentProvider;
				// ChangeTreeContentProvider throws IllegalArgumentException here for an element
				// that none of its arrays holds.
				Object parent = tcp.getParent(e);
				if(parent instanceof ResourceChangeSet.ChangeKind)
					return (ResourceChangeSet.ChangeKind)parent;
			}
 
		}
		return null;
	}
	protected String getTemplateName(ResourceEntry e) {
		return e.getName();
	}
	protected IFile getTemplateFile(ResourceEntry e){
		// Stays null for entries whose registry is not a WorkspaceTemplateProvider, so those
		// entries reach the handler without a file.
		IFile file = null;
		ResourceIndex source = e.getRegistry();
		if(source instanceof WorkspaceTemplateProvider){
			WorkspaceTemplateProvider workspaceTemplate = (WorkspaceTemplateProvider) source;
			String name = getTemplateName(e);
			file = workspaceTemplate.findFile(name);
		}
		return file;
	}
	protected FileContentElement createGeneratedRef(IFile file, String qname, ResourceEntry e) {
		// Both sides look up the same template name, so they differ only in which registry
		// resolves it.
		TemplateRegistry oawContext = OawPlugin.getInstance().getTemplateRepository();
		URL entry = oawContext.getResourceUrl(getTemplateName(e));
		String encoding = detectEncoding(entry);
		return new FileContentElement(file, qname, encoding, entry);
	}
	protected FileContentElement createSourceRef(IFile file, String qname, ResourceEntry e) {
		ResourceIndex source = e.getRegistry();
		URL sentry = source.getResourceUrl(getTemplateName(e));
		String sencoding = detectEncoding(sentry);
		return new FileContentElement(file, qname , sencoding, sentry);
	}
	/**
	 * The left side holds the old content, the template as the loaded generator sees it; the right
	 * side the new content from the entry's own source.
	 */
	@Override
	protected FileContentElement createLeftInput(IFile file, String qname, ResourceEntry e) {
		return createGeneratedRef(file, qname , e);
	}
	@Override
	protected FileContentElement createRightInput(IFile file, String qname, ResourceEntry e) {
		return createSourceRef(file, qname , e);
	}
	@Override
	protected String getDisplayPath(ResourceEntry e) {
		// The tree label shows this name followed by its location, while the display path is the
		// bare name.
		return getTemplateName(e);
	}
	@Override
	protected IFile getFile(ResourceEntry e) {
		return getTemplateFile(e);
	}
}
