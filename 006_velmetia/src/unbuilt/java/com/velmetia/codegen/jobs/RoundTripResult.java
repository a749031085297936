package com.velmetia.codegen.jobs;

import com.velmetia.obf.comparison.ModelComparison;
import com.velmetia.codegen.frontend.matching.FrontendResult;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.mapping.FileStamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.resources.IFile;

/**
 * Mutable collector for one run. The getters return the live internal collections, which callers
 * fill in place.
 */
public class RoundTripResult
{

  /**
   * Map of resources to the elements parsed from the associated resource.
   */
  private final Map<FileModel, List<org.eclipse.uml2.uml.Element>> elementsByResource = new LinkedHashMap<FileModel, List<org.eclipse.uml2.uml.Element>>();

  /**
   * List of resources which were changed.
   */
  private final List<FileModel> changedResources = new ArrayList<FileModel>();

  /**
   * List of resources which were not changed.
   */
  private final List<FileModel> unchangedResources = new ArrayList<FileModel>();

  /**
   * Report of differences between code elements and Model elements.
   */
  private final ModelComparison.ComparisonResult differences = new ModelComparison.ComparisonResult();

  /**
   * List of result of front-end parsing attempts
   */
  private final List<FrontendResult> parsedFiles = new ArrayList<FrontendResult>();

  /**
   * Time taken by the round-trip engineering.
   */
  private long duration;

  /**
   * Files to write out and the associated data.
   */
  private final List<Entry<IFile, FileStamp>> fileWrites;

  /**
   * Files to delete.
   */
  private final List<IFile> deletedFiles;

  public RoundTripResult()
  {
    this.fileWrites = new ArrayList<Entry<IFile, FileStamp>>();
    this.deletedFiles = new ArrayList<IFile>();
  }

  /**
   * Gets all of the elements that are associated with the resources in this result.
   * 
   * @return a list of the elements associated with resources in this result
   */
  public List<org.eclipse.uml2.uml.Element> getAllElements()
  {
    // A new list on each call; changing it does not affect this result.
    List<org.eclipse.uml2.uml.Element> allElements = new ArrayList<org.eclipse.uml2.uml.Element>();

    for (List<org.eclipse.uml2.uml.Element> elements : getElements().values())
    {
      allElements.addAll(elements);
    }

    return allElements;
  }

  /**
   * Gets the list of files that should be written out to disk and their associated data.
   * 
   * @return List of file/data to be written.
   */
  public List<Entry<IFile, FileStamp>> getFileWrites()
  {
    return fileWrites;
  }

  /**
   * Provide files to be deleted.
   * 
   * @return List of files to be deleted.
   */
  public List<IFile> getDeletedFiles()
  {
    return deletedFiles;
  }

  /**
   * Add given comparison results to this object's result.
   * 
   * @param newResults
   *          Comparison result to be merged into results.
   */
  public void mergeDifferences(ModelComparison.ComparisonResult newResults)
  {
    // Accumulates rather than replaces, so merging the same result twice adds its differences
    // twice.
    this.differences.addSummary(newResults.getSummary());
    this.differences.getDifferences().addAll(newResults.getDifferences());
  }

  /**
   * Results of checking between code-model changes. Not null, but possibly empty if there is no
   * result yet.
   * 
   * @return Modifiable results.
   */
  public ModelComparison.ComparisonResult getDifferences()
  {
    return differences;
  }

  public Map<FileModel, List<org.eclipse.uml2.uml.Element>> getElements()
  {
    return elementsByResource;
  }

  public List<FileModel> getChangedResources()
  {
    return changedResources;
  }

  public List<FileModel> getUnchangedResources()
  {
    return unchangedResources;
  }

  public List<FrontendResult> getParsedFiles()
  {
    return parsedFiles;
  }

  /**
   * Set the amount of time that the round-trip engineering took to execute.
   * 
   * @param duration
   *          Execution time.
   */
  public void setDuration(long duration)
  {
    // Stays 0 until set. The unit is whatever the caller passes.
    this.duration = duration;
  }

  /**
   * Get the amount of time that the round-trip engineering took to execute.
   * 
   * @return Execution time.
   */
  public long getDuration()
  {
    return this.duration;
  }
}
