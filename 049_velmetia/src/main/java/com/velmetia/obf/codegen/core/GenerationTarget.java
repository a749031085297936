/*
 * Describes where and how code for one UML element is generated: the element, whether it is
 * external, its change tracker, its output format and line endings, and the target container. The
 * package and the container are resolved lazily and then cached. The container comes from an
 * explicit path when one is set, else from the 'generated' folder of the project that holds the
 * package's model resource. Because the container is cached by the first getContainer call,
 * setPath only takes effect if it is called before that.
 */
package com.velmetia.obf.codegen.core;

import com.velmetia.codegen.util.LineEndings;
import com.velmetia.codegen.filter.GeneratorSelection;
import com.velmetia.codegen.observed.ChangeTracker;
import com.velmetia.obf.uml.ElementUtil;
import com.velmetia.obf.problem.ResourceUtils;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.uml2.uml.Element;

public class GenerationTarget {

	public static final String GENERATED_FOLDER = "generated";

	private final ChangeTracker generatorContext;

	private final Element element;

	private final boolean external;

	private IPath path;

	private org.eclipse.uml2.uml.Package umlPackage;

	private GeneratorSelection outputFormat = GeneratorSelection.DEFAULT;

	private LineEndings outputLayout = LineEndings.IDENTITY;

	private IContainer container;

	/**
	 * A separate flag is needed because the resolved container may be null; it keeps the lookup
	 * from repeating in that case.
	 */
	private boolean containerResolved;

	public GenerationTarget(Element element, boolean external,
			ChangeTracker context) {
		this.element = element;
		this.external = external;
		this.generatorContext = context;
	}

	public void setPath(IPath path) {
		this.path = path;
	}

	public Element getElement() {
		return this.element;
	}

	public ChangeTracker getGeneratorContext() {
		return this.generatorContext;
	}

	public GeneratorSelection getOutputFormat() {
		return this.outputFormat;
	}

	public void setOutputFormat(GeneratorSelection outputFormat) {
		this.outputFormat = outputFormat;
	}

	public org.eclipse.uml2.uml.Package getUmlPackage() {
		// Cached only once non-null, so a null package is looked up again on each call.
		if (umlPackage == null) {
			umlPackage = ElementUtil.getPackage(this.element);
		}
		return umlPackage;
	}

	public IContainer getContainer() {
		if (!containerResolved) {
			container = this.resolveContainer();
			containerResolved = true;
		}
		return container;
	}

	private IContainer resolveContainer() {

		if (path != null) {
			// findMember returns null for a path with no resource, and that null is then cached as
			// the container.
			return (IContainer) ResourcesPlugin.getWorkspace().getRoot()
					.findMember(path);
		} else if (element != null) {

			org.eclipse.uml2.uml.Package targetPackage = getUmlPackage();
			IContainer container = null;

			// the generated folder lies in the project of the package's resource
			IResource[] resources = ResourceUtils
					.findResourcesOf(targetPackage.eResource());

			if (resources.length == 0) {
				// fall back to the resources at the parent location of the model file
				resources = ResourceUtils
						.findResources(targetPackage.eResource().getURI()
								.trimSegments(1));
			}

			if (resources.length > 0) {
				IProject project = resources[0].getProject();
				// getFolder returns a handle, so the folder is returned even if it does not exist
				// yet.
				container = project.getFolder(GENERATED_FOLDER);
			}
			return container;
		}

		return null;
	}

	public boolean isExternal() {
		return this.external;
	}

	public void setOutputLayout(LineEndings outputLayout) {
		this.outputLayout = outputLayout;
	}

	public LineEndings getOutputLayout() {
		return this.outputLayout;
	}

}
