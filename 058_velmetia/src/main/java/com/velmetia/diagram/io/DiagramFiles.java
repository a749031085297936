/*
 * Produces the saved bytes for a new diagram file. createInitialContents checks both paths, uses
 * the given package or loads one from the model path, and passes it to serializeToStream.
 * serializeToStream links the diagram to that package through attachToResource, places it in a new
 * resource at the diagram path, and saves it to memory. Missing paths and save errors are logged
 * and give null. filterClassifiers narrows element collections to classifiers and, on request,
 * packages.
 */
package com.velmetia.diagram.io;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.emf.util.DelegatingResourceSet;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;

public class DiagramFiles {

	/**
	 * Only static methods are meant to be used, so a construction attempt, reflective ones
	 * included, fails at once.
	 */
	private DiagramFiles() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Mutates and returns the same diagram; the created resource becomes its eResource, which
	 * serializeToStream relies on when saving.
	 */
	public static DiagramGraph attachToResource(DiagramGraph diagram, ResourceSet resourceSet, URI diagramFileURI,
			org.eclipse.uml2.uml.Package model) {

		diagram.setModelElement(model);
		Resource diagramResource = resourceSet.createResource(diagramFileURI);
		diagramResource.getContents().add(diagram);

		return diagram;
	}

	public static InputStream serializeToStream(DiagramGraph diagram, String diagramFilePath,
			org.eclipse.uml2.uml.Package model) throws IOException {
		URI diagramFileURI = URI.createFileURI(diagramFilePath);
		Resource modelResource = model == null ? null : model.eResource();
		ResourceSet modelResourceSet = modelResource == null ? null : modelResource.getResourceSet();
		// Reached when the model is null or not held in any resource set; the plugin's
		// manager-owned resource set is used instead.
		if (modelResourceSet == null) {
			modelResourceSet = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet();
		}
		// The diagram's resource is created in this wrapper, built on the model's set, rather than
		// in the model's set itself.
		ResourceSet diagramResourceSet = new DelegatingResourceSet(modelResourceSet);

		attachToResource(diagram, diagramResourceSet, diagramFileURI, model);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Save options are empty, so the resource's defaults apply; an IOException propagates to
		// the caller.
		diagram.eResource().save(os, Collections.emptyMap());
		return new ByteArrayInputStream(os.toByteArray());
	}

	public static InputStream createInitialContentsFromFile(DiagramGraph diagram, String diagramFilePath,
			String modelFilePath, IProgressMonitor monitor) {

		return createInitialContents(diagram, null, diagramFilePath, modelFilePath, monitor);
	}

	public static InputStream createInitialContents(DiagramGraph diagram, org.eclipse.uml2.uml.Package model,
			String diagramFilePath, String modelFilePath, IProgressMonitor monitor) {

		// A missing path is logged and gives null, as no contents can be built.
		if (model == null && (modelFilePath == null || modelFilePath.length() == 0)) {

			UmlLabLogger.getInstance().log("Can not create initial contents for new diagram file - missing a model file path",
					new IllegalArgumentException());
			return null;
		}

		// Checked after the model check, so with both inputs missing only the model message is
		// logged.
		if (diagramFilePath == null || diagramFilePath.length() == 0) {
			UmlLabLogger.getInstance().log("Can not create initial contents for new {0} file - missing file path",
					new IllegalArgumentException());
			return null;
		}

		// A given package wins; modelFilePath is then ignored, even if it is set.
		org.eclipse.uml2.uml.Package rootModel = model != null ? model
				: UmlLabPlugin.getInstance().getManagerService().loadPackage(modelFilePath, monitor);
		try {
			return serializeToStream(diagram, diagramFilePath, rootModel);
		} catch (IOException e) {
			UmlLabLogger.getInstance().warn("Error while creating initial contents for new diagram file - creating empty diagram file", e);

			return null; // empty diagram file
		}
	}

	public static Collection<? extends Element> filterClassifiers(Collection<? extends Element> elements,
			boolean includePackages) {

		// Null and empty input both give an immutable empty list.
		if (elements == null || elements.isEmpty()) {
			return Collections.emptyList();
		}

		// keep classifiers and, if requested, packages
		Set<Element> classifiers = new LinkedHashSet<Element>();
		// The linked set keeps first-seen order and drops repeats, e.g. [ClassA, PkgB, ClassA]
		// with includePackages false gives [ClassA].
		for (Element element : elements) {
			if (element instanceof Classifier
					|| (element instanceof org.eclipse.uml2.uml.Package && includePackages)) {
				classifiers.add(element);
			}
		}
		return classifiers;
	}

}
