package com.velmetia.xpandpp.editor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.xtend.shared.ui.core.IXtendXpandResource;

/**
 * An Xpand++ template of a workspace project, as the resource contributor hands it to the
 * Xtend/Xpand UI.
 */
public class TemplateResource implements IXtendXpandResource {

	private final Template template;

	private final IProject project;

	private final IStorage storage;

	private final XpandppResourceContributor contributor;

	public TemplateResource(Template template, IProject project, IStorage storage, XpandppResourceContributor contributor) {
		this.template = template;
		this.project = project;
		this.storage = storage;
		this.contributor = contributor;
	}
}
