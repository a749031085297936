package com.velmetia.obf.fileassociations;

/**
 * Holds the file associations of the models in the workspace.
 */
public final class FileAssociationManager {

	private static final FileAssociationManager INSTANCE = new FileAssociationManager();

	private final FileAssociations fileAssociations = new FileAssociations();

	private FileAssociationManager() {
	}

	public static FileAssociationManager getInstance() {
		return INSTANCE;
	}

	public FileAssociations getFileAssociations() {
		return fileAssociations;
	}
}
