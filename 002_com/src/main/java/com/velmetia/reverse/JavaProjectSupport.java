package com.velmetia.reverse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

import com.velmetia.obf.targetlanguage.ProjectConfigurator;

/**
 * Implementation of a {@link com.velmetia.obf.targetlanguage.ProjectConfigurator
 * ProjectConfigurator} for java projects using the Java model.
 */
public class JavaProjectSupport extends ProjectConfigurator<IJavaElement> {
    /**
     * Interface for getting package fragment roots for a project. This is used
     * for simplifying obtaining all available compilation units from a project
     * - this can be sourcefolders, libraries, classes, ...
     */
    public interface PackageRootProvider {
        /**
         * Get all package fragment roots for the given project.
         * 
         * @param project
         *            non-null project for which to get packages
         * @return non-null, possibly empty, array of packages for the project
         * @throws JavaModelException
         */
        Object[] getPackageFragmentRoots(IJavaProject project) throws JavaModelException;
    }

    /**
     * Iterates the elements from examinationChain and keeps the package
     * fragment roots that are not archives as well as the package fragments.
     * 
     * @param examinationChain
     *            non-null array of java elements that need to be filtered
     * @return non-null, possibly empty, list of the kept elements
     */
    public static List<IJavaElement> collectElements(Object[] examinationChain) {
        List<IJavaElement> javaElements = new ArrayList<IJavaElement>();
        // the following splits up the chain into its disjoint parts
        for (Object packageObj : examinationChain) {
            // Elements of any other kind, and null entries, are dropped without notice. The kept
            // elements stay in input order.
            if (packageObj instanceof IPackageFragmentRoot) {
                IPackageFragmentRoot root = (IPackageFragmentRoot) packageObj;
                // archives (jars, ...) are not of interest
                if (root.isArchive()) {
                    continue;
                }
                // A non-archive root is kept as the root itself and is not expanded into its
                // package fragments.
                javaElements.add(root);
            } else if (packageObj instanceof IPackageFragment) {
                javaElements.add((IPackageFragment) packageObj);
            }
        }
        return javaElements;
    }

    /**
     * Get all packages of interest from the given java project.
     * 
     * @param project
     *            non-null project for which to get the list of packages of
     *            interest
     * @param context
     *            the {@link PackageRootProvider} supplying the package
     *            fragment roots
     * @return possibly empty list of all packages of interest in the given
     *         project, or null if the project has no Java nature or the
     *         context is no {@link PackageRootProvider}.
     * @throws Exception
     */
    @Override
    public List<IJavaElement> collectItems(IProject project, Object context) throws Exception {
        // Returns null, not an empty list, for a project without Java nature, while getSourcePaths
        // returns an empty list. Callers must handle both.
        if (!hasJavaNature(project)) {
            return null;
        }

        // using a provider to return the correct packages.
        if (!(context instanceof PackageRootProvider)) {
            return null;
        }

        // Unlike getSourcePaths, this method does not check whether the handle exists.
        IJavaProject jp = JavaCore.create(project);

        Object[] examinationChain = ((PackageRootProvider) context).getPackageFragmentRoots(jp);

        // split up so that only packagefragments are returned.
        return collectElements(examinationChain);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IPath> getSourcePaths(IProject project) throws Exception {

        if (!hasJavaNature(project)) {
            return Collections.emptyList();
        }

        IJavaProject javaProject = JavaCore.create(project);
        if (javaProject == null || !javaProject.exists()) {
            return Collections.emptyList();
        }

        List<IPath> sourceFolders = new ArrayList<IPath>();
        // The raw classpath lists source entries as declared, with workspace-relative paths that
        // start with the project name. Container and variable entries are not expanded.
        IClasspathEntry[] classpathEntries = javaProject.getRawClasspath();
        for (IClasspathEntry entry : classpathEntries) {
            if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                sourceFolders.add(entry.getPath());
            }
        }

        return sourceFolders;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOutputFolderName(IProject project) throws Exception {
        // null marks a project without Java nature.
        if (hasJavaNature(project)) {
            return "java";
        }
        return null;
    }

    private boolean hasJavaNature(IProject project) throws CoreException {
        // Throws CoreException when the project does not exist or is closed, so every public
        // method here needs an open project.
        return project.hasNature(JavaCore.NATURE_ID);
    }
}
