/*
 * Loads an EMF resource that already exists at a URI, or creates a new one there, within a given
 * resource set, and keeps that resource as the operation's result. doExecute asks the set's URI
 * converter whether the URI exists in storage. It then branches on mustCreate and throws a
 * CoreException when that check contradicts the request. Any supplied contents are added to the
 * resource inside a ModelTasks.run call. The operation reports AccessLevel.NONE and requests no
 * scheduling rule.
 */
package com.velmetia.command;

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

import com.velmetia.plugin.Messages;
import com.velmetia.model.undo.ModelTasks;

public class LoadOrCreateResourceOperation
		extends
		AbstractResultOperation<LoadOrCreateResourceOperation.LoadOrCreateResourceData, Resource> {
	public static class Factory
			extends
			ModelOperation.OperationFactory<LoadOrCreateResourceOperation, LoadOrCreateResourceData> {
		@Override
		public LoadOrCreateResourceOperation create(
				LoadOrCreateResourceData data) {
			return new LoadOrCreateResourceOperation(data);
		}
	}

	/**
	 * Initializes me.
	 * 
	 * @param arguments
	 *            my arguments
	 */
	protected LoadOrCreateResourceOperation(LoadOrCreateResourceData arguments) {
		super(Messages.LoadOrCreateResourceOperation_0, arguments);
	}

	public static class LoadOrCreateResourceData extends ModelOperation.Arguments {
		public final ResourceSet resourceSet;

		public final URI uri;

		/**
		 * Null when the three-argument constructor is used, in which case the resource is returned
		 * as loaded or created, without added contents.
		 */
		final List<? extends EObject> contents;

		public final boolean mustCreate;

		public LoadOrCreateResourceData(ResourceSet resourceSet, URI uri,
				boolean mustCreate) {
			this(resourceSet, null, uri, mustCreate);
		}

		public LoadOrCreateResourceData(ResourceSet resourceSet,
				List<? extends EObject> contents, URI uri, boolean mustCreate) {
			this.resourceSet = resourceSet;
			this.contents = contents;
			this.uri = uri;
			this.mustCreate = mustCreate;
		}
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws CoreException {
		Resource resource;

		final LoadOrCreateResourceData data = getArguments();
		// Passing null options queries storage through the URI converter, so a resource held only
		// in memory by the set does not count as existing here.
		boolean exists = data.resourceSet.getURIConverter().exists(data.uri,
				null);

		if (data.mustCreate) {
			// create a new resource

			if (exists) {
				throw new CoreException(
						new Status(
								IStatus.ERROR,
								"com.velmetia.umllab", //$NON-NLS-1$
								"A resource already exists at URI " + data.uri)); //$NON-NLS-1$
			} else if (data.resourceSet.getResource(data.uri, false) != null) {
				// A resource that is not yet saved but already sits in the set under this URI also
				// blocks creation, so no second resource is created for a URI the set already
				// holds.
				throw new CoreException(
						new Status(
								IStatus.ERROR,
								"com.velmetia.umllab", //$NON-NLS-1$
								"A resource is already loaded with URI " + data.uri)); //$NON-NLS-1$
			}

			resource = data.resourceSet.createResource(data.uri);
		} else {
			if (!exists) {
				throw new CoreException(
						new Status(
								IStatus.ERROR,
								"com.velmetia.umllab", //$NON-NLS-1$
								"No resource found for URI " + data.uri)); //$NON-NLS-1$
			}

			// With loadOnDemand true, this returns the set's existing instance if one is there and
			// otherwise loads it.
			resource = data.resourceSet.getResource(data.uri, true);
		}

		if (data.contents != null) {
			// The contents are added through ModelTasks.run with a label rather than directly.
			ModelTasks.run(new Runnable() {
				@Override
				public void run() {
					resource.getContents().addAll(data.contents);
				}
			}, "Set initial model content"); //$NON-NLS-1$
		}

		setResult(resource);

		return Status.OK_STATUS;
	}

	@Override
	protected AccessLevel getExecutionMode() {
		// Declares AccessLevel.NONE as this operation's execution mode.
		return AccessLevel.NONE;
	}

	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException {
		// Returns null, which RuleProvider permits, so this operation asks for no scheduling rule.
		return null;
	}

}
