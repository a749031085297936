/*
 * Creates a new empty resource at a URI or loads an existing one, and fails when what is stored at
 * the URI does not fit the requested mode. It can then add initial contents and returns the
 * resource as the command's result. Existence is checked through the resource set's URI converter
 * before any resource is created or loaded. The initial contents are added through
 * TransactionUtils.executeRunnable, under a label of their own.
 */
package com.velmetia.umllab.operation;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.editing.TransactionUtils;

/**
 * Generic command that loads or creates a resource for a model file.
 */
public class LoadOrCreateResourceOperation
extends ResultCommand<LoadOrCreateResourceOperation.Data, Resource> {

	public static class Factory
	extends UmlCommandFactory<LoadOrCreateResourceOperation, Data> {

		@Override
		public LoadOrCreateResourceOperation
		create(Data data) {
			return new LoadOrCreateResourceOperation(data);
		}
	}

	protected LoadOrCreateResourceOperation(LoadOrCreateResourceOperation.Data data) {
		super(UmlLabMessages.LoadOrCreateResourceOperation_0, data);
	}

	public static class Data
	extends UmlCommandArguments {
		public final ResourceSet resourceSet;
		public final boolean create;
		public final URI uri;
		/**
		 * Optional initial root objects; null means nothing is added. The field is
		 * package-private, so only code in this package reads it directly.
		 */
		final List<? extends EObject> contents;

		public Data(ResourceSet resourceSet, URI uri, boolean create) {
			this(resourceSet, null, uri, create);
		}

		public Data(ResourceSet resourceSet, List<? extends EObject> contents, URI uri, boolean create) {
			this.resourceSet = resourceSet;
			this.contents = contents;
			this.uri = uri;
			this.create = create;
		}
	}

	@Override
	protected IStatus doExecute(
			IProgressMonitor progress,
			IAdaptable info) throws CoreException {

		Resource result = null;
		final Data data = getData();

		// Asks the URI converter whether anything is stored at the URI, whatever the resource set
		// has loaded.
		final boolean exists = data.resourceSet.getURIConverter().exists(data.uri, null);

		if (data.create) {
			if (exists) {
				throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", "A resource already exists at URI " + data.uri));
			}

			// Also refuses a URI that the set already holds in memory, even if nothing is stored
			// for it yet.
			if (data.resourceSet.getResource(data.uri, false) != null) {
				throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", "A resource is already loaded with URI " + data.uri));
			}

			result = data.resourceSet.createResource(data.uri);
		} else {
			if (!exists) {
				throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", "No resource found for URI " + data.uri));
			}

			// Passing true makes the set load the resource if it is not already loaded.
			result = data.resourceSet.getResource(data.uri, true);
		}

		if (data.contents != null) {
			final Resource resource = result;
			TransactionUtils.executeRunnable(new Runnable() {
				public void run() {
					// For objects already contained elsewhere, addAll moves them into this
					// resource, because resource contents are a containment list.
					resource.getContents().addAll(data.contents);
				}
			}, "Set initial model content");
		}

		setResult(result);
		return Status.OK_STATUS;
	}

	@Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.NONE;
	}

	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		// A null rule means running this command locks no workspace resource.
		return null;
	}
}
