package com.velmetia.format;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.format.probe.FormatProbe;
import com.velmetia.obf.wizard.ClassDiagramFileWizardIT;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the desktop program as ClassDiagramFileWizardIT does; FormatProbe, installed from the OSGi
 * console, sets the template formatting preferences on their page, opens a template in the
 * template editor and formats it from there.
 */
class FormatTemplateIT {

	@TempDir
	Path tmp;

	@Test
	void formatTemplateIndentsTheOpenTemplateByTheWidthOfThePreferencePage() throws Exception {
		Path workspace = tmp.resolve("workspace");
		// a Java project whose source folder "templates" holds the template, as a template project is
		Path project = ClassDiagramFileWizardIT.project(workspace, "tpl");
		Files.writeString(project.resolve(".project"), Files.readString(project.resolve(".project")).replace("<natures></natures>",
				"<natures><nature>org.eclipse.jdt.core.javanature</nature></natures>"));
		Files.writeString(project.resolve(".classpath"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>"
				+ "<classpathentry kind=\"src\" path=\"templates\"/><classpathentry kind=\"output\" path=\"bin\"/></classpath>\n");
		Files.createDirectories(project.resolve("templates/java"));
		String probe = ClassDiagramFileWizardIT.runProbe(tmp, workspace, FormatProbe.class, "com.velmetia.format.probe");
		assertTrue(probe.contains("page: Xpand++ Formatting\nok: true\nformat view: false, indentation width: 2\n"), probe);
		assertTrue(probe.contains("editor: com.velmetia.xpandpp.ui.TemplateEditor TemplateEditor\n"), probe);
		String body = String.join("\n", "\u00abIMPORT uml\u00bb", "\u00abDEFINE start FOR uml::Package\u00bb",
				"~~\u00abFOREACH ownedType.typeSelect(uml::Class) AS c\u00bb", "~~~~\u00abIF c.isAbstract\u00bb", "~~~~~~abstract",
				"~~~~\u00abENDIF\u00bb", "~~\u00abENDFOREACH\u00bb", "\u00abENDDEFINE\u00bb", "");
		// with the template view's formatting off the editor shows the text as it stands; Format
		// Template indents each block by the page's width in non-breaking spaces (shown as "~")
		assertTrue(probe.contains("opened:\n" + body.replace("~", "") + "\nformatted:\n" + body + "\nsaved:\n"), probe);
		// saving writes the template without the non-breaking spaces of the view
		assertTrue(probe.contains("\u00abIF c.isAbstract\u00bb\nabstract\n\u00abENDIF\u00bb\n\u00abENDFOREACH\u00bb\n\u00abENDDEFINE\u00bb\n\n"), probe);
		// an empty selection, as Go to Line asks for, puts the caret at its offset
		assertTrue(probe.contains("\ngo to line: abstract\n"), probe);
		// a save that the user stops, refusing to overwrite the file changed on disk, leaves the edit in the editor
		assertTrue(probe.contains("\ndialog: Update conflict\nrefused save: true, dirty: true\n"), probe);
		// a template at the project's root, outside the source folder, opens in the template editor
		assertTrue(probe.contains("\nroot template: TemplateEditor\n" + body.replace("~", "") + "\n"), probe);
		// with indenting while typing on, "y" typed at the start of a line below its block depth goes in after the
		// line's missing indent, and the caret after it
		assertTrue(probe.contains("\ntyped: ~~~~~~yabstract, caret at column 7\n"), probe);
		// Redefine Templates on the open template: the content type of templates leads the handler to the template's
		// project, whose code style profile names the style of the wizard that opens
		assertTrue(probe.contains("\nwizard: CodeStyleProfileWizard, 1 page: Choose templates to refine\ndone"), probe);
		// the images of the wizard's template tree load
		Path logFile = workspace.resolve(".metadata/.log");
		String log = Files.exists(logFile) ? Files.readString(logFile) : "";
		assertTrue(probe.matches("(?s).*\nwizard tree: [1-9]\\d* items\n.*") && !log.contains("FileNotFoundException"), probe + log);
	}
}
