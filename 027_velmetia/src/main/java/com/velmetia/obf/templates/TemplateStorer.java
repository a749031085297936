package com.velmetia.obf.templates;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.template2.NodeNameRegistry;
import com.velmetia.obf.template2.VelocityRenderer;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Stores the templates a parse used (those of its nodes' processors) as Velocity text, one file
 * per template, in a directory the user chooses.
 */
public class TemplateStorer {

	private ProjectItem projectItem;

	public void setProjectItem(ProjectItem projectItem) {
		this.projectItem = projectItem;
	}

	public static void store(Component window, TemplateStorer storer) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showSaveDialog(window) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			for (Template template : storer.projectItem.getTemplates()) {
				storer.write(template, chooser.getSelectedFile());
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(window, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void write(Template template, File directory) throws IOException {
		if (template.getLayout() == null) {
			return;
		}
		// one renderer a template: a renderer writes all it visits into the first node's buffer
		VelocityRenderer renderer = new VelocityRenderer(new NodeNameRegistry());
		renderer.visit((TreeNode) template.getLayout(), null);
		for (Map.Entry<Template, StringBuilder> buffer : renderer.getBuffers().entrySet()) {
			Files.write(new File(directory, template.getName() + ".vm").toPath(),
					buffer.getValue().toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
