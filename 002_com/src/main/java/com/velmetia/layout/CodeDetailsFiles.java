package com.velmetia.layout;

import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.problem.ResourceUtils;
import com.velmetia.obf.util.ResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Package;

/**
 * Static helpers that map a UML package to its layout file and to the code details file kept next
 * to its model file.
 */
public class CodeDetailsFiles {
/** the extension used for code details files */
public static final String CODE_DETAILS_EXTENSION = ".codeDetails";
/** Key of the copy code details flag. */
private static final String COPY_CODE_DETAILS_KEY = "copyCodeDetails";
/** URI of the extension that holds this option. */
@Deprecated
private static final String COPY_CODE_DETAILS_URI =
  "http://www.ixveza-solutions.com/umllab/codegen/copyCodeDetails";

/**
 * Retrieves the URI of the code layout file for the given UML package.
 *
 * @param package_ A package from a UML model.
 * @return The URI of the package's code layout file.
 */
public static URI getLayoutURI(final Package package_) {
  // Returns null when no code folder or no layout name is found, so callers must handle a null
  // URI.
  IPath codeFolder = ResourceLocator.getStateLocation(package_, "com.velmetia.codegen");
  if (codeFolder == null)
    return null;
  String layoutName = UmlLabUtil.getUuid(package_);
  if (layoutName == null)
    return null;
  // The layout name is the model's UUID: "_x1" gives "layout__x1.ws" inside the code folder.
  IPath path = codeFolder.append("layout_" + layoutName + ".ws");
  return URI.createFileURI(path.toFile().getAbsolutePath());
  }

/**
 * Deletes the code details file of the given UML package.
 *
 * @param package_ A package from a UML model.
 */
public static void deleteCodeDetails(final Package package_) {
  IFile file = getCodeDetailsFile(package_);
  // A missing file is not an error. A failed delete is reported, not thrown.
  if (file != null && file.exists())
    try {
      file.delete(true, new NullProgressMonitor());
    } catch (CoreException ex) {
      ErrorReporter.getInstance().report(ErrorCode.ErrorCategory.FILE_IO,
          "Error deleting Code Details file '"
              + file + "': " + ex.getMessage(), ex);
      }
}

/**
 * Copies the layout of the given UML package into its code details file.
 *
 * @param package_ A package from a UML model.
 */
public static void copyCodeLayout(final Package package_) {
  URI layoutURI = getLayoutURI(package_);
  if (layoutURI == null)
    return;
  File layoutFile = new File(layoutURI.toFileString());
  // Nothing is copied when the layout file does not exist, which leaves any existing code details
  // file untouched.
  if (!layoutFile.exists())
    return;

  IFile codeDetailsFile = getCodeDetailsFile(package_);
  if (codeDetailsFile == null)
    return;

  FileInputStream inStream = null;
  try {
    // The old file is deleted first, so create writes a fresh file with the layout's content.
    if (codeDetailsFile.exists())
      codeDetailsFile.delete(true, new NullProgressMonitor());
    inStream = new FileInputStream(layoutFile);
    codeDetailsFile.create(inStream, true, new NullProgressMonitor());
  } catch (FileNotFoundException ex) {
    ErrorReporter.getInstance().report(ErrorCode.ErrorCategory.FILE_IO,
        "Error copying code layout: " + ex.getMessage(), ex);
  } catch (CoreException ex) {
    ErrorReporter.getInstance().report(ErrorCode.ErrorCategory.FILE_IO,
        "Error copying code layout: " + ex.getMessage(), ex);
  } finally {
    // The stream is closed on every path. A failed close is ignored because the copy result is
    // already settled.
    if (inStream != null) {
      try {
        inStream.close();
      } catch (IOException ex) {
        // nothing to do
        }
      }
    }
  }

/**
 * Retrieves the given UML package's code details file from the current Eclipse resource
 * tree.
 *
 * @param package_ A package from a UML model.
 * @return The package's code details file from the resource tree.
 */
public static IFile getCodeDetailsFile(final Package package_) {
  // A package outside any resource, or whose resource is not a workspace file, has no code details
  // file.
  Resource resource = package_.eResource();
  if (resource == null)
    return null;
  IResource modelResource = ResourceUtils.getFileOf(resource);
  // Be sure we have an IFile.
  if (!(modelResource instanceof IFile))
    return null;
  String codeDetailsName = getCodeDetailsFileName((IFile) modelResource);
  // The file sits in the model file's folder: "model.uml" gives "model.codeDetails".
  return modelResource.getParent().getFile(new Path(codeDetailsName));
}

/**
 * Computes the name of the code details file for the given UML model file.
 *
 * @param umlModel A UML model file.
 * @return The name of the given file's code details file.
 */
private static String getCodeDetailsFileName(final IFile umlModel) {
  String modelFileName = umlModel.getName();
  // The model file must have an extension. getFileExtension returns null otherwise, and this line
  // then throws.
  int extensionLength = umlModel.getFileExtension().length() + 1; // also remove the "."
  return modelFileName.substring(0, modelFileName.length() - extensionLength)
      + CODE_DETAILS_EXTENSION;
  }

/**
 * Converts the given path for a UML model file into a Path for a code details file.
 *
 * @param modelPath The path to a UML model file.
 * @return The path of the given UML model's code details file.
 */
public static Path toCodeDetailsPath(final Path modelPath) {
  // Only the last extension is replaced and the folder is kept: "/p/a.b.uml" becomes
  // "/p/a.b.codeDetails". The same extension precondition applies.
  int extensionLength = modelPath.getFileExtension().length() + 1; // also remove the "."
  String modelFilePath = modelPath.toString();
  String codeDetailsName =
    modelFilePath.substring(0, modelFilePath.length() - extensionLength) + CODE_DETAILS_EXTENSION;
  return new Path(codeDetailsName);
  }

/**
 * Checks whether the code details of the given UML package are to be copied
 * into an Eclipse file.
 *
 * @param package_ A package from a UML model.
 * @return <code>true</code>, if the package's code details should be copied.
 */
public static boolean isCopyCodeDetailsEnabled(final Package package_) {
  String copyCodeDetails = UmlLabUtil.findAnnotation(package_, false,
      "http://ns.ixveza.de/umllab/codegen",
      COPY_CODE_DETAILS_URI,
      COPY_CODE_DETAILS_KEY);
  // A missing value parses as false, so copying is off by default.
  return Boolean.parseBoolean(copyCodeDetails);
  }

/**
 * Defines whether the code details of the given UML package are to be copied
 * into an Eclipse file.
 *
 * @param package_ A package from a UML model.
 * @param enabled If <code>true</code>, the package's code details will be copied.
 */
public static void setCopyCodeDetails(final Package package_, final boolean enabled) {
  String valueString = String.valueOf(enabled);
  // Look up the current value under both namespace URIs before writing.
  UmlLabUtil.findAnnotation(package_, false,
      "http://ns.ixveza.de/umllab/codegen",
      COPY_CODE_DETAILS_URI,
      COPY_CODE_DETAILS_KEY);
  // The value is written under the first namespace URI only.
  UmlLabUtil.setAnnotation(package_,
      valueString,
      "http://ns.ixveza.de/umllab/codegen",
      COPY_CODE_DETAILS_KEY);
  }
}
