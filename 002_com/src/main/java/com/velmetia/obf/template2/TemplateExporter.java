package com.velmetia.obf.template2;

import com.velmetia.ast.Reference;
import com.velmetia.obf.cfg.ParseResult;
import com.velmetia.obf.constraints.LoggerRegistry;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;

/**
 * Utility to export match results to template files again.
 *
 */
public class TemplateExporter
{
	private static final LoggerRegistry log = LoggerRegistry.getInstance();

	// Name registries per template, in collection order
	private final Map<Template, NodeNameRegistry> registryByTemplate =
			new LinkedHashMap<Template, NodeNameRegistry>();

	/**
	 * Writes nothing when the path is null or not an existing directory; the error is only logged.
	 */
	public static void exportTemplates(final List<ResultContainer> results, final String targetPath)
	{
		if (targetPath == null)
		{
			log.error(
					TemplateExporter.class,
					"Need a directory to store the updated templates to. Check the preferences.");
			return;
		}
		final File target = new File(targetPath);
		if (!target.isDirectory())
		{
			log.error(
					TemplateExporter.class,
					"Need a directory to store the updated templates to. Check the preferences.");
			return;
		}

		// Scan, find matches, render and store
		final TemplateExporter exporter = new TemplateExporter();
		for (final ResultContainer container : results)
		{
			// Null, incomplete or unmatched containers are logged and skipped; the others are
			// still exported.
			if (container == null || !container.isComplete() || container.countMatched() == 0)
			{
				log.error(TemplateExporter.class, "Need a complete match to process.");
				continue;
			}
			exporter.collectMatches(container);
		}

		// Written once after all containers, so a template seen in several containers yields one
		// file.
		exporter.writeAll(target);
	}

	// <editor-fold desc="Export GUI">

	public static void chooseAndExport(final Component component, final TemplateExporter exporter)
	{
		// Only one chooser at a time
		if (chooserOpen)
		{
			return;
		}

		// Setup dialog
		chooserOpen = true;
		// This path is relative to the process working directory.
		final JFileChooser dialog = new JFileChooser(new File("src/"));
		dialog.setDialogTitle("Select a folder to save the new templates to");
		dialog.setApproveButtonText("store");
		dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		// Prompt user, and distribute files
		final int chooseResult = dialog.showOpenDialog(component);
		if (chooseResult == JFileChooser.APPROVE_OPTION)
		{
			final File targetFolder = dialog.getSelectedFile();
			// A cancelled dialog, or a selection that is not a directory, writes nothing.
			if (targetFolder != null && targetFolder.isDirectory())
			{
				exporter.writeAll(targetFolder);
			}
		}

		chooserOpen = false;
	}

	private static boolean chooserOpen;

	// </editor-fold>

	/**
	 * Scans the result container for the relevant items to collect.
	 *
	 * @param container
	 *        to collect
	 */
	public void collectMatches(final ResultContainer container)
	{
		final Iterator<ResultNode> iterator = container.childIterator();
		while (iterator.hasNext())
		{
			final ResultNode resultNode = iterator.next();
			// Only the first matched child is collected; later matched children are ignored.
			if (resultNode.isMatched())
			{
				collectRecursive(resultNode);
				break;
			}
		}
	}

	private void collectRecursive(final ResultNode node)
	{
		// Collect misc data
		registerNode(node);

		// Shift tree
		final Set<NamedItemSet> visitedItemSets = new LinkedHashSet<NamedItemSet>();
		if (node.getChildCount() > 0)
		{
			for (final ResultNode kid : node.getChildren())
			{
				// No match on this path
				if (!kid.isMatched())
				{
					continue;
				}

				// Ignore shared namespaces
				final NamedItemSet localIS = kid.getMapping().getIncludedRootNode().getCallee();
				if (visitedItemSets.contains(localIS))
				{
					continue;
				}
				visitedItemSets.add(localIS);

				// Shift down, as usual
				collectRecursive(kid);
			}
		}

		// Skip through optional branches
		final ResultNode firstMatch = TreeUtils.findFirstMatch(node);
		if (firstMatch != null)
		{
			collectRecursive(firstMatch);
		}
	}

	/**
	 * Registers an output node to resolve name wirings at data rendering time.
	 */
	public void registerNode(final ResultNode node)
	{
		// Setup name registry
		final Template template = node.getMapping().getRule();
		// There is one registry per template, created when the first node of that template
		// arrives.
		NodeNameRegistry names = registryByTemplate.get(template);
		if (names == null)
		{
			names = new NodeNameRegistry();
			registryByTemplate.put(template, names);
		}

		// Register special elements
		for (final Element2 element : ParseResult.collectEntriesOf(node))
		{
			// Only literal elements are recorded; other entries have no effect on the export.
			if (element instanceof LiteralElement)
			{
				// Tell the caching names what to do when interpolating.
				names.addDirective((LiteralElement) element);
			}
		}
	}

	/**
	 * Render and store all collected data items.
	 *
	 * @param targetFolder
	 *        where to store data
	 */
	public void writeAll(final File targetFolder)
	{
		// Files are written in the order their templates were first collected.
		for (final Map.Entry<Template, NodeNameRegistry> entry : registryByTemplate.entrySet())
		{
			writeTemplate(entry.getKey(), entry.getValue(), targetFolder);
		}
	}

	/**
	 * Store singular data file.
	 *
	 * @param template
	 *        to store contents of
	 * @param names
	 *        recorded names
	 * @param targetFolder
	 *        to generate in
	 */
	public void writeTemplate(final Template template, final NodeNameRegistry names, final File targetFolder)
	{
		final Reference rootNode = template.getLayout();
		// Templates without a layout are logged and skipped.
		if (rootNode == null)
		{
			log.error(getClass(), "Strange, got a template without rootnode: '"
					+ template.getDisplayName() + "'.");
			return;
		}

		// Generates velocity text blocks per template.
		final VelocityRenderer renderer = new VelocityRenderer(names);
		// The renderer opens a single buffer on the first visited node, so the loop below writes
		// at most one file.
		renderer.visitChildren(rootNode, null);

		// Extract and write individual file fragments
		for (final Map.Entry<Template, StringBuilder> template2buffer : renderer.getBuffers()
				.entrySet())
		{
			writeTemplateFile(targetFolder, template2buffer.getKey(), template2buffer.getValue());
		}
	}

	/**
	 * Converts a velocity renderer buffer to the name wired target plain text file.
	 *
	 * @param targetFolder
	 *        target root folder
	 * @param keyTemplate
	 *        for target metadata
	 * @param data
	 *        to be written
	 */
	private void writeTemplateFile(final File targetFolder, final Template keyTemplate,
			final StringBuilder data)
	{
		final String name = keyTemplate.getDisplayName();
		writeFile(targetFolder, name, data);
	}

	/**
	 * Render a localized file.
	 *
	 * @param targetFolder
	 *        export location
	 * @param folder
	 *        original key folder
	 * @param locale
	 *        locale postfix of the file
	 * @param plainName
	 *        name postifx of the file
	 * @param data
	 *        to be written
	 */
	private void writeLocalizedFile(final File targetFolder, final String folder, final String locale,
			final String plainName, final StringBuilder data)
	{
		// Assemble full key name as usual
		String name = folder + "/";
		// The locale is separated by ':', which writeFile turns into a folder: "web", "de" and
		// "page.vm" become web/de/page.vm.
		if (locale != null && locale.length() != 0)
		{
			name += locale + ":";
		}
		name += plainName;
		writeFile(targetFolder, name, data);
	}

	/**
	 * Plain Velocity file emitter, maps ':' in the key to folder separators.
	 *
	 * @param targetFolder
	 *        target export location
	 * @param name
	 *        plain name key of the target file
	 * @param data
	 *        to be written to the target file
	 */
	private void writeFile(final File targetFolder, final String name, final StringBuilder data)
	{
		// Assemble final key name again
		final String targetName = name.replaceAll(":", "/");
		final File targetFile = new File(targetFolder, targetName);

		// Ensure present folder structure
		targetFile.getParentFile().mkdirs();

		// Generate content or report zero data
		if (data.length() == 0)
		{
			log.error(getClass(), "Error Writing template data to file: '" + targetFile
					+ "': No data available :-/ !");
		}
		else
		{
			log.info(getClass(), "Writing template data to file: '" + targetFile + "'");
		}

		// Write the data.
		BufferedWriter out = null;
		try
		{
			// FileWriter overwrites any existing file and uses the platform default charset.
			out = new BufferedWriter(new FileWriter(targetFile));
			out.write(data.toString());
		}
		catch (final IOException e)
		{
			log.error(getClass(), "Error Writing template data to file: '" + targetFile + "': "
					+ e.getMessage());
		}
		finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
			}
			catch (final IOException e)
			{
				// Ignore close failure
			}
		}

	}
}
