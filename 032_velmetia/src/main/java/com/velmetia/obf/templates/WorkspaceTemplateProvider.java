/*
 * Abstract base for template providers backed by workspace projects. On construction it subscribes
 * to post-change workspace events and hands each delta to a visitor from createVisitor(null).
 * registerOpenProjects walks every open, accessible project that carries one of two template
 * natures, with a visitor bound to that project's Java project. Subclasses supply the visitor, the
 * id-to-file mapping in findFile and the auto-rebuild switch. Modification times come from
 * workspace file stamps, and the base class loads no classes.
 */
package com.velmetia.obf.templates;

import com.velmetia.obf.resources.ResourceRegistry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.codegen.oaw.GeneratorMessage;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public abstract class WorkspaceTemplateProvider extends ResourceRegistry {

    /**
     * One object serves both the delta walk of the change listener and the full project walk in
     * registerOpenProjects.
     */
    public interface WorkspaceResourceVisitor extends IResourceDeltaVisitor, IResourceVisitor {
        // just a combination of both.
    }

    public WorkspaceTemplateProvider() {
        IResourceChangeListener listener = new IResourceChangeListener() {

            public void resourceChanged(IResourceChangeEvent event) {
                // Only post-change deltas are walked; other event types and events without a delta
                // are ignored.
                if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
                    return;
                }
                IResourceDelta delta = event.getDelta();
                if (delta == null) {
                    return;
                }
                try {
                    // The visitor gets a null project here, since a delta is not tied to one Java
                    // project.
                    delta.accept(createVisitor(null));
                } catch (CoreException e) {
                    // A visiting failure is logged and the event is dropped.
                    ErrorReporter.getDefault().log(ErrorCategory.ERROR, e.getMessage(), e);
                }
            }
        };
        ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
    }

    public void registerOpenProjects() {
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (IProject project : projects) {
            try {
                // Closed or inaccessible projects are skipped, and a CoreException for one project
                // is reported before the loop moves on to the next.
                if (project.isOpen() && project.isAccessible()) {
                    IJavaProject javaProject = JavaCore.create(project);
                    if (javaProject != null && isTemplateProject(project)) {
                        project.accept(createVisitor(javaProject));
                    }
                }
            } catch (CoreException e) {
                Object[] args = new Object[] { project.getName(), e.getMessage(), e };
                ErrorReporter.getDefault().report(GeneratorMessage.PROJECT_ERROR, args);
            }
        }
    }

    public boolean isTemplateProject(IProject project) {
        if (project != null && project.isOpen()) {
            try {
                // Either nature makes a project a template project; a failure to query the natures
                // is reported and counts as not a template project.
                if (project.isNatureEnabled("com.velmetia.umllab.templateworkbench.codestyleNature")) {
                    return true;
                } else if (project.isNatureEnabled("com.velmetia.umllab.templateworkbench.languageNature")) {
                    return true;
                }
            } catch (CoreException e) {
                Object[] args = new Object[] { project.getName(), e.getMessage(), e };
                ErrorReporter.getDefault().report(GeneratorMessage.PROJECT_ERROR, args);
            }
        }
        return false;
    }

    protected abstract WorkspaceResourceVisitor createVisitor(IJavaProject project);

    public abstract void setAutoRebuild(boolean autoRebuild);

    @Override
    public long getLastModified(URL url) {
        // The URL is parsed again as an EMF URI, and only platform resource URIs map to workspace
        // files.
        URI uri = org.eclipse.emf.common.util.URI.createURI(url.toString());
        if (uri.isPlatformResource()) {
            IWorkspace ws = ResourcesPlugin.getWorkspace();
            if (ws != null) {
                IWorkspaceRoot root = ws.getRoot();
                if (root != null) {
                    // The decoded platform path, for example /proj/java/Root.xpt, is looked up in
                    // the workspace root and its modification stamp returned; any other URL, or a
                    // missing workspace or root, yields -1.
                    String platformString = uri.toPlatformString(true);
                    IFile file = root.getFile(new Path(platformString));
                    return file.getModificationStamp();
                }
            }
        }
        return -1L;
    }

    /**
     * Resolves a template path to a file in a workspace project.
     * 
     * @param path
     *            the project file
     * @return the workspace file
     */
    public abstract IFile findFile(String path);

    public Class<?> loadClass(String name) {
        // Null lets TemplateRegistry.loadClass fall through to the other providers.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("WorkspaceTemplateProvider ");
        buf.append(Integer.toHexString(hashCode()));
        return buf.toString();
    }

}
