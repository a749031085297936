/*
 * Sets up a new workspace project as a plug-in project for a code style and fills it with its
 * starting files. execute drives the whole sequence on one SubMonitor of 13 ticks, handing one
 * child per step to each private helper: create and open the project, set its classpath, then
 * write build.properties, the manifest, plugin.xml and the Xtend preferences, and finally refresh.
 * The shared static arrays and texts supply the fixed natures, builders, bundles and file
 * contents. Subclasses supply plugin.xml content, source folder names and any extra natures, and
 * may widen the dependency set.
 */
package com.velmetia.obf.codestyle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.velmetia.metadata.ProjectInfo;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public abstract class AbstractCodeStyleOperation extends
		WorkspaceModifyOperation {
	/**
	 * Bundles written into Require-Bundle by writeManifest, in this order, through
	 * getDependencies.
	 */
	protected static final String dependencyBundles[] = { "com.velmetia.codegen",
			"org.eclipse.uml2.uml", "org.eclipse.uml2.uml.resources",
			"com.velmetia.codegen.oaw",
			"com.velmetia.codegen.reverse"
	};

	protected static final String projectNatures[] = {
			JavaCore.NATURE_ID, 
			"org.eclipse.pde.PluginNature",
			"org.eclipse.xtend.shared.ui.xtendXPandNature"
			};

	/**
	 * Each id becomes one build command in createProjectDescription, and the build spec keeps this
	 * order.
	 */
	protected static final String projectBuilders[] = {
			"org.eclipse.jdt.core.javabuilder", 
			"org.eclipse.pde.ManifestBuilder",
			"org.eclipse.pde.SchemaBuilder",
			"org.eclipse.xtend.shared.ui.xtendBuilder" };


	/**
	 * Ends in "Require-Bundle: " with no line break, so writeManifest appends the first dependency
	 * directly after it; {0} is filled with the project name in both places.
	 */
	protected static final String manifestTemplate = "Manifest-Version: 1.0\n"
		+ "Bundle-ManifestVersion: 2\n"
		+ "Bundle-Name: {0}\n"
		+ "Bundle-SymbolicName: {0};singleton:=true\n"
		+ "Bundle-Version: 1.0.0.qualifier\n"
		+ "Bundle-RequiredExecutionEnvironment: J2SE-1.5\n"
		+ "Require-Bundle: ";
	/**
	 * Puts templates/ and uml/ on the source path; getSourceFolders is expected to create those
	 * folders.
	 */
	protected static final String buildPropertiesText =
		"source.. = templates/,\\\n"
		+ "           uml/\n"
		+ "bin.includes = META-INF/,\\\n"
		+ "               plugin.xml,\\\n"
		+ "               .";
	private static final String preferencesText =
		"eclipse.preferences.version=1\n"
		+ "metamodelContributor=com.velmetia.codegen.oaw.UMLLabMetamodelContributor,org.eclipse.xtend.typesystem.uml2.ui.Uml2MetamodelContributor\n"
		+ "project.specific.metamodel=true";
	
	protected final ProjectInfo projectSpec;
	public AbstractCodeStyleOperation(ProjectInfo projectSpec) {
		super();
		this.projectSpec = projectSpec;		
	}

	public AbstractCodeStyleOperation(ProjectInfo projectSpec, ISchedulingRule rule) {
		super(rule);
		this.projectSpec = projectSpec;
	}

	/**
	 * The file is created with force false, so it fails with CoreException if build.properties
	 * already exists; the text is encoded in the file's own charset.
	 */
	private void writeBuildProperties(IProject project, SubMonitor progressMonitor)
			throws UnsupportedEncodingException, CoreException, IOException {
		IFile file = project.getFile(new Path("build.properties"));
		ByteArrayInputStream stream = new ByteArrayInputStream(buildPropertiesText.getBytes(file.getCharset()));
		file.create(stream, false, progressMonitor.newChild(1));
		stream.close();
	}
	protected abstract String getPluginXmlContent();
	
	private void writePluginXml(IProject project, SubMonitor progressMonitor)
			throws UnsupportedEncodingException, CoreException, IOException {
		IFile file = project.getFile(new Path("plugin.xml"));
		String pluginXml = getPluginXmlContent();
		ByteArrayInputStream stream = new ByteArrayInputStream(pluginXml.getBytes(file.getCharset()));
		file.create(stream, false, progressMonitor.newChild(1));
		stream.close();
	}

	/**
	 * For a project named "demo" the output starts "Bundle-Name: demo" and "Bundle-SymbolicName:
	 * demo;singleton:=true". The bundle list then reads "Require-Bundle:
	 * com.velmetia.codegen;visibility:=reexport,\n org.eclipse.uml2.uml;visibility:=reexport" and
	 * so on, ending with a newline.
	 */
	private void writeManifest(IProject project, SubMonitor progressMonitor) throws UnsupportedEncodingException,
			CoreException, IOException {
		String name = project.getName();
		// META-INF must already exist for the create below; configureClasspath makes it, so that
		// step has to run first.
		IFile file = project.getFile(new Path("META-INF/MANIFEST.MF"));
		Set<String> dependencies = getDependencies();
		StringBuilder builder = new StringBuilder();
		builder.append(MessageFormat.format(
				manifestTemplate, name));
		// The flag puts the ",\n " separator only between entries; the leading space continues the
		// manifest header onto the next line.
		boolean isFirstDependency = true;
		for (String dependency : dependencies) {
			if (!isFirstDependency) {
				builder.append(",\n ");
			}else{
				isFirstDependency = false;
			}
			builder.append(dependency).append(";visibility:=reexport");
		}
		builder.append("\n");
		ByteArrayInputStream stream = new ByteArrayInputStream(builder
				.toString().getBytes(file.getCharset()));
		file.create(stream, false, progressMonitor.newChild(1));
		stream.close();
	}
	
	private void writeXtendPreferences(IProject project, String prefsText, SubMonitor progressMonitor) throws CoreException, UnsupportedEncodingException, IOException {
		IFolder prefsFolder = project.getFolder(".settings");
		// The platform may have written .settings already (the project's encoding) when the
		// project was created.
		if (!prefsFolder.exists()) {
			prefsFolder.create(false, true, progressMonitor.newChild(1));
		}
		IFile pfsFile = project.getFile(new Path(".settings/org.eclipse.xtend.shared.ui.prefs"));
		ByteArrayInputStream stream = new ByteArrayInputStream(prefsText.getBytes(pfsFile.getCharset()));
		pfsFile.create(stream, false, progressMonitor.newChild(1));
		stream.close();
	}
	 
	/**
	 * Extra natures come first, then the common ones. With one extra nature the result has 4
	 * entries; a null from getExtraNatures returns the shared array itself.
	 */
	private String[] combineNatureIds(){
		String[] extraNatures = getExtraNatures();
		if(extraNatures == null){
			return projectNatures;
		}
		String[] result = new String[extraNatures.length + projectNatures.length];
		System.arraycopy(extraNatures, 0, result, 0, extraNatures.length);
		System.arraycopy(projectNatures, 0, result, extraNatures.length, projectNatures.length);
		return result;
		
	}
	
	/**
	 * Natures added before the common ones; may return null for none.
	 */
	protected abstract String[] getExtraNatures();
	
	
	/**
	 * A location is set only when the spec's location differs from the workspace root's location;
	 * otherwise the description leaves the location unset.
	 */
	private IProjectDescription createProjectDescription(){
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		
		IProjectDescription description = workspace.newProjectDescription(projectSpec.getProjectName());
		IPath projectLocation = projectSpec.getProjectLocation();
		if (!workspace.getRoot().getLocation().equals(projectLocation)) {
			description.setLocation(projectSpec.getProjectLocation());
		}

		description.setNatureIds(combineNatureIds());
		ICommand [] builders = new ICommand[projectBuilders.length]; 
		for (int i = 0; i < projectBuilders.length; i++) {
			builders[i] = description.newCommand();
			builders[i].setBuilderName(projectBuilders[i]);
		}
		description.setBuildSpec(builders);
		
		return description;
	}
	
	/**
	 * Each source folder is created with force false and becomes a source entry. Its empty
	 * inclusion and exclusion arrays keep every file, and its own path serves as its output
	 * location. The entries are then followed by the JRE container and the PDE required-plugins
	 * container, in that order. One tick is taken per folder, one for META-INF and one for setting
	 * the raw classpath.
	 */
	private void configureClasspath(IProject project, SubMonitor progressMonitor)	throws CoreException, JavaModelException {
		Path [] paths = new Path[]{};
		List<IClasspathEntry> classpathEntries = new ArrayList<IClasspathEntry>();
		for (String folderName : getSourceFolders()) {
			IFolder fldr = project.getFolder(folderName);
			fldr.create(false, true, progressMonitor.newChild(1));
			IPath fullPath = fldr.getFullPath();
			classpathEntries.add( JavaCore.newSourceEntry(fullPath, paths, paths, fullPath));
		}
		IFolder metaInfFolder = project.getFolder("META-INF");
		metaInfFolder.create(false, true, progressMonitor.newChild(1));

		classpathEntries.add(JavaCore.newContainerEntry(new Path(
				"org.eclipse.jdt.launching.JRE_CONTAINER")));

		classpathEntries.add(JavaCore.newContainerEntry(new Path(
				"org.eclipse.pde.core.requiredPlugins")));

		JavaCore.create(project).setRawClasspath(
				classpathEntries.toArray(new IClasspathEntry[classpathEntries
						.size()]), progressMonitor.newChild(1));
	}

	protected abstract String[] getSourceFolders();

	/**
	 * The project is first created from a description holding only the name and location. Natures
	 * and builders are applied by setDescription only once the project exists and is open.
	 */
	private IProject createProject(SubMonitor progressMonitor) throws CoreException{
		IProject project = projectSpec.getProjectHandle();
		IProjectDescription description = createProjectDescription();
		IProjectDescription locationDescription = ResourcesPlugin.getWorkspace().newProjectDescription(description.getName());
		locationDescription.setLocation(description.getLocation());
		project.create(locationDescription, progressMonitor.newChild(1));
		project.open(progressMonitor.newChild(1));
		
		project.setDescription(description, progressMonitor.newChild(1));
		// Working sets are touched only when the spec names at least one.
		if (projectSpec.getWorkingSets().length > 0 ){
			IWorkingSetManager workingSetManager = PlatformUI.getWorkbench().getWorkingSetManager();
			workingSetManager.addToWorkingSets(project, projectSpec.getWorkingSets());
		}
		return project;
	}
	protected void execute(IProgressMonitor monitor) throws CoreException,
			InvocationTargetException, InterruptedException {
		// The 13 ticks match a run with two source folders and a new .settings folder: 3 for
		// project creation, 4 for the classpath, 1 each for the three files, 2 for preferences and
		// 1 for the refresh.
		SubMonitor progress = SubMonitor.convert(monitor, 13);
		try {
			String projectName = projectSpec.getProjectName();
			progress.subTask("Creating Code Style Project " + projectName);
			IProject project = createProject(progress);
			// Must precede writeManifest because this step creates the META-INF folder.
			configureClasspath(project, progress);
			writeBuildProperties(project, progress);
			writeManifest(project, progress);
			writePluginXml(project, progress);
			writeXtendPreferences(project, preferencesText, progress);

			project.refreshLocal(IResource.DEPTH_INFINITE, progress.newChild(1));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Cannot create project files", e);
		} catch (IOException e) {
			throw new RuntimeException("Cannot create project files", e);
		} finally {
			progress.done();
		}
	}


	/**
	 * A LinkedHashSet keeps the array's order for the manifest and drops duplicates if an override
	 * adds a bundle already listed.
	 */
	protected Set<String> getDependencies() {
		Set<String> result = new LinkedHashSet<String>();
		result.addAll(Arrays.asList(dependencyBundles));
		return result;
	}

}
