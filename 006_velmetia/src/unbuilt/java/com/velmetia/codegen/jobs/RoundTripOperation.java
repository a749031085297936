package com.velmetia.codegen.jobs;

import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.uml2.uml.Package;

/**
 * Round-trip engineering into a package that is either given directly or loaded from a model file.
 */
public class RoundTripOperation extends AbstractRoundTripOperation<RoundTripOperation.RoundTripInput>
{

  /**
   * Creates {@link RoundTripOperation}s from {@link RoundTripOperation.RoundTripInput}s.
   */
  public static class Factory extends AbstractCommand.CommandParamsBase<RoundTripOperation, RoundTripOperation.RoundTripInput>
  {

    @Override
    public RoundTripOperation create(RoundTripOperation.RoundTripInput request)
    {
      return new RoundTripOperation(request);
    }

  }

  /**
   * Input for an {@link RoundTripOperation}.
   */
  public static class RoundTripInput extends AbstractRoundTripOperation.OperationInput
  {

    /**
     * The public constructors set exactly one of modelPackage and modelFile; the other stays null.
     */
    final Package modelPackage;

    final IFile modelFile;

    /**
     * Create a request for a {@link RoundTripOperation}.
     * 
     * @param modelFile
     *          Model file resource that must be loaded prior to parsing the resources into its
     *          nested package.
     * @param resources
     *          Collection of resources to parse and map.
     */
    public RoundTripInput(IFile modelFile, Collection<FileModel> resources)
    {
      // File-based input never checks differences.
      this(null, modelFile, resources, false);
    }

    /**
     * Create a request for a {@link RoundTripOperation}.
     * 
     * @param modelPackage
     *          Already loaded model that will have the results of the operation reflected in it.
     * @param resources
     *          Collection of resources to parse and map.
     */
    public RoundTripInput(Package modelPackage,
        Collection<FileModel> resources)
    {
      this(modelPackage, null, resources, false);
    }

    /**
     * Create a request for a {@link RoundTripOperation}.
     * 
     * @param modelPackage
     *          Already loaded model that will have the results of the operation reflected in it.
     * @param resources
     *          Collection of resources to parse and map.
     * @param checkDifferences
     *          Whether to check the differences between newly parsed content and previous round-trip
     *          engineering results.
     */
    public RoundTripInput(Package modelPackage,
        Collection<FileModel> resources, boolean checkDifferences)
    {
      this(modelPackage, null, resources, checkDifferences);
    }

    /**
     * Create a request for a {@link RoundTripOperation}.
     * 
     * @param modelPackage
     *          Already loaded model that will have the results of the operation reflected in it.
     * @param modelFile
     *          Model file resource that must be loaded prior to parsing the resources into its
     *          nested package.
     * @param resources
     *          Collection of resources to parse and map.
     * @param checkDifferences
     *          Whether to check the differences between newly parsed content and previous round-trip
     *          engineering results.
     */
    private RoundTripInput(Package modelPackage, IFile modelFile,
        Collection<FileModel> resources, boolean checkDifferences)
    {
      super(resources, checkDifferences);
      this.modelFile = modelFile;
      this.modelPackage = modelPackage;
    }

    /**
     * Get the model package from the reverse engineering input.
     * 
     * @return model package from the reverse engineering input
     */
    public Package getPackage()
    {
      return this.modelPackage;
    }

  }

  /**
   * Create the operation for the given input.
   * 
   * @param request
   *          Input of the operation.
   */
  public RoundTripOperation(RoundTripInput request)
  {
    super("Round Trip Engineering", request);
  }

  /**
   * Load the resource specified via the input, if any.
   */
  @Override
  protected Package resolveModel(IProgressMonitor monitor)
  {
    // A given package takes precedence; the model file is only loaded when no package was given.
    Package umlPackage = ((RoundTripInput) getParams()).modelPackage;

    if (umlPackage == null)
    {// No package given, so load it from the model file.
      umlPackage = loadModel(((RoundTripInput) getParams()).modelFile, monitor);
    }

    return umlPackage;
  }

  /**
   * Load the model resource specified.
   * 
   * @param modelFile
   *          File of model to load.
   * @param monitor
   *          Possibly-null status tracker.
   * @return Loaded model.
   */
  private Package loadModel(final IFile modelFile, final IProgressMonitor monitor)
  {
    // The operation's own monitor is captured for the load, rather than one supplied by
    // TransactionUtils.
    SafeRunnable.ResultRunnable<Package> task = new SafeRunnable.ResultRunnable<Package>()
    {

      public Package loadModelPackage()
      {
        Package umlModel = UmlLabPlugin.getInstance().getManagerService()
          .getOrLoadModel(
            modelFile.getFullPath().toString(), monitor);

        return umlModel;
      }

      @Override
      public Package calculate()
      {
        return loadModelPackage();
      }

    };

    TransactionUtils.executeRunnable(task, "Loading model resource");

    // The loaded package is read back from the task once TransactionUtils.executeRunnable has returned.
    return (Package) task.getResult();
  }

  /**
   * Check if given IFile represents a UML model.
   * 
   * @param modelFile
   *          File to check.
   * @return True if file is for a UML model. False otherwise.
   * @throws CoreException
   *           If file content type cannot be determined.
   * @throws IllegalArgumentException
   *           If given file is null.
   */
  public static boolean isUmlModelFile(IFile modelFile) throws CoreException
  {
    // Null is rejected up front, so callers get an IllegalArgumentException rather than a failure
    // inside the content lookup.
    if (modelFile == null)
    {
      throw new IllegalArgumentException("Given parameter 'modelFile' is null.");
    }

    IContentDescription description = modelFile.getContentDescription();
    if (description == null)
    {
      return false;
    }
    IContentType type = description.getContentType();
    String contentTypeId = type.getId();

    // Matching by prefix also accepts content types whose ids extend either of these two ids.
    return contentTypeId.startsWith("org.eclipse.uml2.uml")
        || contentTypeId.startsWith("com.velmetia.umllab.uml2.uml");
  }

}
