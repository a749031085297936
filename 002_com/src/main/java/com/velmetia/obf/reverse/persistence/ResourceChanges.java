package com.velmetia.obf.reverse.persistence;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.codegen.util.ResourceChangeSet;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.uml2.uml.Package;

/**
 * The files of a model that changed, were added or were removed while the model was closed, and
 * the user's choice which of them to import. The choice starts from the model's round trip
 * preferences.
 */
public class ResourceChanges extends ResourceChangeSet<IFile> {

	private final Package model;

	private boolean changed;

	private boolean added;

	private boolean deleted;

	private boolean dontAskAgain;

	public ResourceChanges(Package model, Collection<IFile> changedFiles, Collection<IFile> addedFiles,
			Collection<IFile> removedFiles) {
		super(changedFiles, addedFiles, removedFiles);
		this.model = model;
		IEclipsePreferences preferences = getPreferences();
		this.changed = preferences.getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles", true);
		this.added = preferences.getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", true);
		this.deleted = preferences.getBoolean("com.velmetia.codegen.reverse.roundtrip.RemoveDeletedFiles", true);
	}

	public Package getPackage() {
		return this.model;
	}

	/**
	 * The round trip preferences of the model.
	 */
	public IEclipsePreferences getPreferences() {
		return ReversePlugin.getInstance().getModelPreferences(this.model);
	}

	public boolean isReverseChangedFiles() {
		return this.changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isReverseNewFiles() {
		return this.added;
	}

	public void setAdded(boolean added) {
		this.added = added;
	}

	public boolean isRemoveDeletedFiles() {
		return this.deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isDontAskAgain() {
		return this.dontAskAgain;
	}

	public void toggleDontAskAgain() {
		this.dontAskAgain = !this.dontAskAgain;
	}
}
