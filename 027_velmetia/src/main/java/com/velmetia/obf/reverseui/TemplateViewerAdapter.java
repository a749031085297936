package com.velmetia.obf.reverseui;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;

import com.velmetia.codegen.oaw.GeneratorContext;
import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.obf.templates.TemplateEntry;
import com.velmetia.obf.templates.TemplateSource;
import com.velmetia.obf.compare.TemplateReference;
import com.velmetia.obf.compareui.TemplateViewerBase;
import com.velmetia.obf.workspace.WorkspaceTemplate;

/**
 * Double-click handling for the template entries of the change tree.
 */
public class TemplateViewerAdapter extends TemplateViewerBase<TemplateEntry> {
	protected boolean isTemplate(Object e) {
		return e instanceof TemplateEntry;
	}
	/**
	 * Returns null unless the viewer has a tree content provider whose parent for the entry is a
	 * change category.
	 */
	protected ResourceChangeSet.ChangeKind findCategory(DoubleClickEvent event, Object e) {
		Object source = event.getSource();
		if(source instanceof ContentViewer){
			ContentViewer viewer = (ContentViewer) source;
			IContentProvider contentProvider = viewer.getContentProvider();
			if(contentProvider instanceof ITreeContentProvider) {
				ITreeContentProvider tcp = (ITreeContentProvider) contentProvider;
				// ChangeTreeContentProvider throws IllegalArgumentException here for an element it
				// does not hold.
				Object parent = tcp.getParent(e);
				if(parent instanceof ResourceChangeSet.ChangeKind)
					return (ResourceChangeSet.ChangeKind)parent;
			}
 
		}
		return null;
	}
	protected String getTemplateName(TemplateEntry e) {
		return e.getName();
	}
	/**
	 * Only workspace templates have a file; for any other source the result is null.
	 */
	protected IFile getTemplateFile(TemplateEntry e){
		IFile file = null;
		TemplateSource source = e.getSource();
		if(source instanceof WorkspaceTemplate){
			WorkspaceTemplate workspaceTemplate = (WorkspaceTemplate) source;
			String name = getTemplateName(e);
			file = workspaceTemplate.getFile(name);
		}
		return file;
	}
	protected TemplateReference createGeneratedRef(IFile file, String qname, TemplateEntry e) {
		// The generated side is resolved through the current generator context, the source side
		// through the entry's own source.
		GeneratorContext oawContext = GeneratorContext.getCurrent();
		URL entry = oawContext.getSource().resolveUrl(getTemplateName(e));
		String simpleName = getFileName(entry);
		return new TemplateReference(file, qname, simpleName, entry);
	}
	protected TemplateReference createSourceRef(IFile file, String qname, TemplateEntry e) {
		TemplateSource source = e.getSource();
		URL sentry = source.resolveUrl(getTemplateName(e));
		String ssimpleName = getFileName(sentry);
		return new TemplateReference(file, qname , ssimpleName, sentry);
	}
	/**
	 * The element must be a TemplateEntry; any other type fails with ClassCastException, and
	 * isTemplate is the check for it.
	 */
	@Override
	protected TemplateReference createGeneratedRef(IFile file, String qname, Object e) {
		return createSourceRef(file, qname , (TemplateEntry) e);
	}
	@Override
	protected TemplateReference createSourceRef(IFile file, String qname, Object e) {
		return createGeneratedRef(file, qname , (TemplateEntry) e);
	}
	@Override
	protected String getQualifiedName(Object e) {
		return getTemplateName((TemplateEntry) e);
	}
	@Override
	protected IFile getTemplateFile(Object e) {
		return getTemplateFile((TemplateEntry) e);
	}
}
