/*
 * Extends the JDT Java project wizard so that finishing it also requests a UML model and a class
 * diagram for the new project. addPages retitles the first JDT page. Once the project exists,
 * performFinish builds creation parameters through the new-wizard configurator and schedules them
 * through OperationJobs.
 */
package com.velmetia.obf.wizard;

import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.obf.commands.CreateModelAndClassDiagramOperation;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.uml.diagrams.classifier.ClassifierPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.ui.wizards.JavaProjectWizard;
import org.eclipse.jface.wizard.IWizardPage;

public class NewUmlJavaProjectWizard extends JavaProjectWizard
{

	public NewUmlJavaProjectWizard()
	{
		super();
		setWindowTitle("New UML Lab Java Project");
	}

	@Override
	public void addPages()
	{
		super.addPages();
		IWizardPage firstPage = getPage("NewJavaProjectWizardPageOne");
		firstPage.setTitle("Create a Java Modeling Project");
	}

	@Override
	public boolean performFinish()
	{
		// Nothing is scheduled if the project itself was not created.
		if (!super.performFinish())
			return false;
		IJavaElement element = getCreatedElement();
		if (element == null)
			return false;
		IJavaProject javaProject = element.getJavaProject();
		IProject project = javaProject.getProject();
		// Both files sit at the project root and take the project's name; for example, project
		// shop gives shop.uml and shop.umlcd.
		IFile newModelFile = project.getFile(javaProject.getElementName() + ".uml");
		IFile classdiagramFile = project.getFile(javaProject.getElementName() + ".umlcd");
		CreateModelAndClassDiagramOperation.Parameters params = DiagramPlugin.getInstance().getNewWizardConfigurator().makeResult(newModelFile,
				classdiagramFile);
		OperationJobs.scheduleRequest(ClassifierPlugin.getPlugin(), params);
		return true;
	}

}
