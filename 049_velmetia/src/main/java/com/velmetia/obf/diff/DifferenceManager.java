package com.velmetia.obf.diff;

import com.velmetia.actions.ChangeAction;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.obf.mode.GenerationMode;
import com.velmetia.codegen.roundtrip.GenerationStrategy;
import com.velmetia.obf.source.ContentSource;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.obf.util.FileContentReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.uml2.uml.Package;

/**
 * Holds information about the {@link Difference}s between newly generated code and files in the
 * workspace.
 * 
 *
 */
public class DifferenceManager {

	/** 
	 * The mode that should be used.
	 */
	private final GenerationMode mode;

	/**
	 * scanPackage initialises the strategy passed to it, which is not necessarily this field.
	 */
	private final GenerationStrategy generationService;
	
	/**
	 * The complete list of the differences.
	 */
	private final List<Difference> differences = new ArrayList<Difference>();

	/**
	 * The list of content sources that were set for this manager.
	 */
	private final List<ContentSource> contentSources = new ArrayList<ContentSource>();
	
	/**
	 * The set of out-of-sync files.
	 */
	private final Set<IFile> outOfSyncFiles = new LinkedHashSet<IFile>();
	
	/**
	 * The set of files that could be changed in generation.
	 */
	private final Set<IFile> generatedFiles = new LinkedHashSet<IFile>();
	
	/**
	 * The set of unmanaged files.
	 */
	private final Set<IFile> unmanagedFiles = new LinkedHashSet<IFile>();
	
	/**
	 * The set of modified files.
	 */
	private final Set<IFile> modifiedFiles = new LinkedHashSet<IFile>();

	/**
	 * Only these sources supply old text in place of the file on disk. Outside comparison mode,
	 * files that do not adapt to one of them are treated as excluded.
	 */
	private final Collection<ContentSource> acceptedContentSources = new LinkedHashSet<ContentSource>();
	
	/**
	 * checkFile does not record files in this set as unmanaged.
	 */
	private final Collection<IFile> excludedFiles = new LinkedHashSet<IFile>();
		
	

	/**
	 * Creates a new instance.
	 * 
	 * @param mode contains settings about this generation and the resulting set of differences.
	 */
	public DifferenceManager(GenerationMode mode, GenerationStrategy generationService) {
		this.mode = mode;
		this.generationService = generationService;
	}

	/**
	 * Collects the state of the files that belong to the given package.
	 * 
	 * @param packageInfo The package that will be modified during the generation.
	 * @param generationService 
	 */
	public void scanPackage(Package packageInfo, GenerationStrategy generationService) {
		Map<IFile, FileStamp> fileStamps = CodegenPlugin.getDefault().getCodeWritingManager().getInfos(packageInfo).getStamps();
		// init runs once per scan, before requiresGeneration is asked about any file.
		generationService.init();
		for (Map.Entry<IFile, FileStamp> fileEntry : fileStamps.entrySet()) {
			IFile file = fileEntry.getKey();
			// Missing files end up in none of the sets.
			if (!file.exists()) {
				// Files that do not exist are skipped
				continue;
			}
			// The sets are not exclusive, so a generated file may also be out of sync or modified.
			if (generationService.requiresGeneration(file)) {
				// Adding this file
				generatedFiles.add(file);
			} 
			FileStamp fileStamp = fileEntry.getValue();
			// Without a stamp, a file can only be counted as generated.
			if (fileStamp != null) {
				if (fileStamp != null ? !fileStamp.isInSync() : false) {
					outOfSyncFiles.add(file);
				}
				if (fileStamp != null ? fileStamp.isModified(file) : false) {
					modifiedFiles.add(file);
				}
			}
		}
	}

	/**
	 * Checks the file for differences between the newText and the file's content.
	 * 
	 * @param file 
	 * @param newText
	 * 	The new content. Can be <code>null</code> if the content does not exist anymore.<br>
	 * 
	 * @param errorReporter The error reporter
	 * @param progressMonitor A progress monitor to get updates and check for cancelled condition.
	 */
	public void checkFile(IFile file, String newText, IProgressMonitor progressMonitor, ErrorReporter errorReporter) {
			
		// Every existing file that is not excluded is recorded here, even if it has no difference.
		// getChangedFiles later keeps only files that have one.
		if(file.exists() && !excludedFiles.contains(file)) {
			unmanagedFiles.add(file);
		}

		// Old text stays null when reading fails. A null old text with a non-null new text counts
		// as a difference; null with null counts as none.
		String oldText = null;

		// Find a corresponding content source
		ContentProvider provider = findContentSource(file);
		// Old text comes from the first of these that applies: an accepted content source, then
		// the generation service for generated files, then the file on disk.
		if(provider != null) {
			// We got a provider for this file, make sure we do not read the content directly from the file.
			oldText = provider.getContent();
		} else {
			if (this.generatedFiles.contains(file)) {
				oldText = this.generationService.getTargetPath(file);
			} else {
				// No content source and nothing else; read the content from the file
				oldText = readCurrentContent(file, progressMonitor, errorReporter);
			}
		}

		// checks if there is one difference between old and new text.
		// newText can be null if it does not exist anymore.
		if((oldText == null && newText != null) || (oldText != null && !(oldText.equals(newText)))) {
			// add the difference to the list
			addDifference(file, oldText, newText);
		}
	}

	/**
	 * Finds the accepted {@link ContentSource} of the @param file.
	 * @return The content provider of that source or <code>null</code> if no such source exists.
	 */
	private ContentProvider findContentSource(IFile file) {
		if(acceptedContentSources == null) {
			return null;
		}

		// adapt the target resource to a ContentSource
		ContentSource identifier = AdapterUtil.getAdapter(file, ContentSource.class);

		// find the adapted source in the list of accepted content sources
		for (ContentSource s : acceptedContentSources){
			// Matching uses equals on the accepted sources, so a freshly adapted instance matches
			// an equal one.
			if(s.equals(identifier)) {
				// found it
				return s.getContentProvider();
			}
		}
		return null;
	}

	/**
	 * Reads the file and returns its content.
	 * 
	 * @param file 
	 * @param progressMonitor A progress monitor to get updates and check for cancelled condition.
	 * @return Returns the content or <code>null</code> in case of an error.
	 */
	private String readCurrentContent(IFile file, IProgressMonitor progressMonitor, ErrorReporter errorReporter) {
		try {
			return FileContentReader.readContent(file, true, progressMonitor);
		} catch (CoreException e) {
			// A failed read is reported and yields null, which checkFile treats as having no old
			// text.
			errorReporter.report(ErrorCode.ErrorCategory.FILE_IO,
					String.format("An error occurred refreshing the file %s: %s", file, e.getMessage()), e);
			return null;
		}
	}

	/**
	 * Adds a new difference. 
	 * 
	 * @param file 
	 * @param oldText The current content of the file.
	 * @param newText The new content.
	 */
	public Difference addDifference(IFile file, String oldText, String newText) {
		// Create the new difference
		Difference difference = new Difference(file, oldText, newText);
		// Add the difference to the list
		this.differences.add(difference);
		// and return it
		return difference;
	}

	/**
	 * Returns an unmodifiable view on this list of current differences.
	 */
	public List<Difference> getDifferences() {
		// The view reflects later additions and removals but cannot be modified through it.
		return Collections.unmodifiableList(this.differences);
	}

	/**
	 * Removes the first difference for a file. If there is no entry then this method will return
	 * and leave the set of differences untouched.
	 */
	public void removeDifference(IFile file) {
		// Iterate of the differences
		for(Iterator<Difference> iterator = this.differences.iterator(); iterator.hasNext(); ) {
			// addDifference does not check for duplicates, so a file may have several entries;
			// only the first is removed.
			Difference difference = iterator.next();
			// and remove the first difference for the specific file
			if(file.equals(difference.getFile())) {
				iterator.remove();
				return;
			}
		}
	}

	/**
	 * Returns <code>true</code> if there exists at least one difference or one content source.
	 */
	public boolean isDirty() {
		// Content sources alone make the manager dirty, even when there are no differences.
		return (!this.differences.isEmpty() || 
				!this.contentSources.isEmpty()) 
				? true : false;
	}

	/**
	 * Sets the list of content sources.
	 */
	public void setContentSources(Collection<ContentSource> contentSources) {
		// The collection is copied; passing null clears the list.
		this.contentSources.clear();
		if (contentSources != null) {
			this.contentSources.addAll(contentSources);
		}
	}

	/**
	 * Returns the list of content sources.
	 */
	public List<ContentSource> getContentSources() {
		// This is the live internal list, so changing it changes this manager's state.
		return this.contentSources;
	}

	/**
	 * If null is passed, the set stays empty. No content source is then found, and outside
	 * comparison mode every file counts as excluded.
	 */
	public void setAcceptedContentSources(Collection<ContentSource> contentSources) {
		this.acceptedContentSources.clear();
		if (contentSources != null) {
			this.acceptedContentSources.addAll(contentSources);
		}
	}
	
	/**
	 * Must be set before checkFile runs, or these files are still recorded as unmanaged.
	 */
	public void setExcludedFiles(Collection<IFile> files){
		excludedFiles.clear();
		if(files != null){
			excludedFiles.addAll(files);
		}
	}

	/**
	 * Returns <code>true</code> if this manager should only compare the code.
	 */
	public boolean isComparisonMode() {
		return this.mode.isComparison();
	}

	/**
	 * Creates a new strategy based on the settings of this difference manager.
	 */
	public ChangeAction getComparisonStrategy() {
		// Round trip hands all differences to the strategy. Code generation does so only when
		// tracked files changed; every other case falls back to the mode's primary strategy.
		switch(this.mode.getType()) {
		case ROUND_TRIP_ASSURER:
			return this.generationService.handleDifferences(this, this.mode);
		case CODE_GENERATOR:
			if (hasChanges()) {
				return this.generationService.skipOutOfSync(this, this.mode);
			}
			break;
		default:
			break;
		}
			return this.mode.createPrimaryStrategy();
	}

	/**
	 * After a round trip is executed notify that the process ends.
	 */
	public void completeRoundTrip() {
		// The generation service is released here only in round trip mode.
		if (this.mode.getType() == GenerationMode.ModeType.ROUND_TRIP_ASSURER) {
			this.generationService.release();	
		}
	}

	/**
	 * Check if the specified file is excluded of the generation.
	 */
	public boolean isFileExcluded(IFile file) {
		// Comparison mode never excludes a file.
		if (isComparisonMode()) {
			// always consider the specific file and compare this result
			return false;
		}
		// check if it is one of the accepted content sources
		if (this.acceptedContentSources != null && file != null) {
			ContentSource identifier = AdapterUtil.getAdapter(file, ContentSource.class);
			return !this.acceptedContentSources.contains(identifier);
		}
		// A null file is treated as excluded.
		return true;
	}

	/**
	 * Returns <code>true</code> if a changed or generated file has a difference.
	 */
	public boolean hasChanges() {
		// Differences on files that are in no tracked set do not count here.
		return !getChangedFiles().isEmpty() || !this.getGeneratedFiles().isEmpty();
	}

	/**
	 * Returns the changed files that have a difference.
	 */
	public Set<IFile> getChangedFiles() {
		// The result is ordered out-of-sync, then unmanaged, then modified. A file in several sets
		// keeps its first position.
		LinkedHashSet<IFile> changedFiles = new LinkedHashSet<IFile>();
		addFilesWithDifferences(changedFiles, this.outOfSyncFiles);
		addFilesWithDifferences(changedFiles, this.unmanagedFiles);
		addFilesWithDifferences(changedFiles, this.modifiedFiles);
		return changedFiles;
	}

	/**
	 * Returns the files that will possibly be changed by the generation and have a difference.
	 */
	public Set<IFile> getGeneratedFiles() {
		LinkedHashSet<IFile> generatedFiles = new LinkedHashSet<IFile>();
		this.addFilesWithDifferences(generatedFiles, this.generatedFiles);
		return generatedFiles;
	}

	/**
	 * Adds all files from the second list to the specified list <code>changedFiles</code>,
	 * but only if there is a difference for this file.
	 */
	private void addFilesWithDifferences(Set<IFile> changedFiles, Set<IFile> filesToAdd) {
		// This costs tracked files times differences, since every file scans the whole list.
		for (IFile file : filesToAdd) {
			for (Difference difference : getDifferences()) {
				if (file.equals(difference.getFile())) {
					changedFiles.add(file);
					break;
				}
			}
		}		
	}
}
