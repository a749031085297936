package com.velmetia.umllab.operation;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

import com.velmetia.uml.messages.UmlLabMessages;

/**
 * {@link ResourceOperation} that can remove the resource from the {@link ResourceSet} if no longer needed. The default
 * is to remove the resource from the resource set.
 *
 */
public class UnloadResourceCommand extends ResourceOperation<UnloadResourceCommand.Arguments> {

	/**
	 * Factory for {@link UnloadResourceCommand}.
	 */
	public static class Factory extends UmlCommandFactory<UnloadResourceCommand, UnloadResourceCommand.Arguments> {

		@Override
		public UnloadResourceCommand create(UnloadResourceCommand.Arguments appliedData) {
			return new UnloadResourceCommand(appliedData);
		}
	}

	/**
	 * Arguments for the {@link UnloadResourceCommand}.
	 */
	public static class Arguments extends ResourceOperation.ResourceData {
		/**
		 * If <code>true</code> the resource will be removed from the resource set
		 */
		public final boolean removeFromResourceSet;

		/**
		 * Constructor for {@link Arguments} with usual arguments from {@link ResourceOperation.ResourceData} and a
		 * boolean flag which describes if the resources should be removed from the {@link ResourceSet} after unloading
		 *
		 * @param resources
		 *            The resources data which should be unloaded.
		 * @param removeFromResourceSet
		 *            Flag whether or not the {@link Resource Resources} should be removed from the resourceSet.
		 */
		public Arguments(List<Resource> resources, boolean removeFromResourceSet) {
			super(resources);
			this.removeFromResourceSet = removeFromResourceSet;
		}

		/**
		 * Constructor for {@link Arguments} with usual arguments from {@link ResourceOperation.ResourceData} and a
		 * boolean flag which describes if the resources should be removed from the {@link ResourceSet} after unloading
		 *
		 * @param removeFromResourceSet
		 *            Flag whether or not the {@link Resource Resources} should be removed from the resourceSet.
		 * @param resources
		 *            The resources data which should be unloaded.
		 */
		public Arguments(boolean removeFromResourceSet, Resource... resources) {
			// The flag comes first in this overload because a varargs parameter must be last.
			super(resources);
			this.removeFromResourceSet = removeFromResourceSet;
		}

		/**
		 * Constructor for {@link Arguments} with usual arguments from {@link ResourceOperation.ResourceData} and a
		 * boolean flag which describes if the resource should be removed from the {@link ResourceSet} after unloading
		 *
		 * @param resource
		 *            Specifies which resource should be removed.
		 * @param removeFromResourceSet
		 *            Flag whether or not the {@link Resource} should be removed from the resourceSet.
		 */
		public Arguments(Resource resource, boolean removeFromResourceSet) {
			// For a single resource, Java picks this overload over the varargs one.
			super(resource);
			this.removeFromResourceSet = removeFromResourceSet;
		}

		/**
		 * Constructor for {@link Arguments} with usual arguments from {@link ResourceOperation.ResourceData} and a flag
		 * via default is estabolished that the resourcess should be removed from the {@link ResourceSet} after
		 * unloading
		 *
		 * @param resources
		 *            Resources to unload.
		 */
		public Arguments(List<Resource> resources) {
			super(resources);
			// Without an explicit flag, the default is to remove the resource from its set.
			this.removeFromResourceSet = true;
		}

		/**
		 * Constructor for {@link Arguments} with usual arguments from {@link ResourceOperation.ResourceData} and a flag
		 * via default is estabolished that the resources should be removed from the {@link ResourceSet} after unloading
		 *
		 * @param resources
		 *            Resources to unload.
		 */
		public Arguments(Resource... resources) {
			super(resources);
			this.removeFromResourceSet = true;
		}

		/**
		 * Constructor for {@link Arguments} with usual arguments from {@link ResourceOperation.ResourceData} and a flag
		 * via default is estabolished that the resource should be removed from the {@link ResourceSet} after unloading
		 *
		 * @param resource
		 *            Resource to unload.
		 */
		public Arguments(Resource resource) {
			super(resource);
			this.removeFromResourceSet = true;
		}
	}

	/**
	 * Constructor for {@link UnloadResourceCommand} with command arguments of {@link UnloadResourceCommand.Arguments}.
	 *
	 * @param data
	 *            Command arguments for this command.
	 */
	protected UnloadResourceCommand(Arguments data) {
		// The constructor is protected, so outside the package instances come from the factory.
		super(UmlLabMessages.UnloadResourceOperation_0, data);
	}

	@Override
	protected IStatus executeOnResource(Resource resource, IProgressMonitor monitor, IAdaptable info) {
		// The set is read before unloading and removal, because removing the resource from the set
		// clears its back-reference. A resource without a set is only unloaded.
		ResourceSet resourceSet = resource.getResourceSet();

		// unload the resource
		resource.unload();

		// remove the resource from the ResourceSet if requested
		if ((resourceSet != null) && getData().removeFromResourceSet) {
			// With removeFromResourceSet false, the unloaded resource stays in its set. Adapters
			// are cleared only after unload and removal, so they still receive those
			// notifications.
			resourceSet.getResources().remove(resource);
		}

		// remove all adapters from the resource
		resource.eAdapters().clear();

		return null;
	}
}
