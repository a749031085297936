/*
 * Stand-in for the QVT Operational engine (org.eclipse.m2m.qvt.oml), which no registry serves. It
 * reads the transformation's file, but there is no QVT Operational parser or interpreter behind
 * it: every run answers with an error diagnostic that says so, and changes no model.
 */
package org.eclipse.m2m.qvt.oml;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;

public class TransformationExecutor {

	private final URI uri;

	private ExecutionDiagnostic loadDiagnostic;

	/**
	 * The registry would resolve the transformation's metamodels; without an engine it is unused.
	 */
	public TransformationExecutor(URI uri, EPackage.Registry registry) {
		this.uri = uri;
	}

	/**
	 * Reads the transformation; a file that can't be read gives an error diagnostic.
	 */
	public Diagnostic loadTransformation() {
		URIConverter converter = new ExtensibleURIConverterImpl();
		try (InputStream in = converter.createInputStream(uri)) {
			in.readAllBytes();
			loadDiagnostic = new ExecutionDiagnostic(Diagnostic.OK, 0, "Read " + uri);
		} catch (IOException e) {
			loadDiagnostic = new ExecutionDiagnostic(Diagnostic.ERROR,
					ExecutionDiagnostic.TRANSFORMATION_LOAD_FAILED, "Could not read " + uri + ": " + e.getMessage());
		}
		return loadDiagnostic;
	}

	public ExecutionDiagnostic execute(ExecutionContextImpl context, BasicModelExtent... extents) {
		if (loadDiagnostic == null) {
			loadTransformation();
		}
		if (loadDiagnostic.getSeverity() == Diagnostic.ERROR) {
			return loadDiagnostic;
		}
		if (context.getMonitor() != null && context.getMonitor().isCanceled()) {
			return new ExecutionDiagnostic(Diagnostic.CANCEL, ExecutionDiagnostic.CANCELLED, "Cancelled: " + uri);
		}
		return new ExecutionDiagnostic(Diagnostic.ERROR, ExecutionDiagnostic.NO_ENGINE,
				"No QVT Operational engine is available in this build: " + uri + " was not run");
	}
}
