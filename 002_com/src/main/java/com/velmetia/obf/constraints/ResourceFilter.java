package com.velmetia.obf.constraints;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.util.AdapterUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * A helper class for filtering resources.
 */
public class ResourceFilter
{
	/**
	 * Property for excluding name folder of version control systems from file matching.
	 */
	public static final String SCM_EXCLUDE_PROPERTY = "com.velmetia.codegen.roundtrip.ExcludeSCMFolder";

	/**
	 * Folders that indicate a version control system.
	 */
	public static final String[] SCM_FOLDER_NAMES =
	{ ".svn", "CVS" };

	/**
	 * Extensions that indicate a binary file, not for matching.
	 */
	public static final String[] BINARY_EXTENSIONS =
	{ ".class", ".png", ".gif", ".jpg", ".jpeg", ".ico" };

	/**
	 * Extensions for selecting text resource for matching.
	 */
	public static final String[] TEXT_EXTENSIONS =
	{ ".java", ".php", ".xml", ".php3", ".php4", ".php5" };

	public ResourceFilter()
	{
		super();
	}
	
	
	/**
	 * Removes, in place, every entry whose IFile adapter has a save result reporting it unsaved,
	 * so files must be modifiable. Returns the removed entries in order. Entries with no IFile or
	 * no save result stay.
	 */
	public static Collection<FileModel> filterByRule(Collection<FileModel> files, org.eclipse.uml2.uml.Package parent)
	{
		Map<?, ?> saveResultMap = CodegenPlugin.getDefault().getCodeWritingManager().getInfos(parent).getStamps();
		Collection<FileModel> skipped = new LinkedHashSet<FileModel>();
		for (Iterator<FileModel> pend = files.iterator(); pend.hasNext();)
		{
			Object adaptable = pend.next();
			IFile file = AdapterUtil.getAdapter(adaptable, IFile.class);
			if (file != null)
			{
				FileStamp saveResult = (FileStamp) saveResultMap.get(file);
				if (saveResult != null && saveResult.isModified(file))
				{
					pend.remove();
					skipped.add((FileModel) adaptable);
				}
			}
			
		}
		return skipped;
	}

	/**
	 * Indicates that the resources exists in a folder of a version control system.
	 * @param resource The resource.
	 * @return True, if the resource must be ignored during obfuscation.
	 */
	public static boolean isInScmFolder(IFile resource)
	{
		// Any path segment exactly equal to ".svn" or "CVS" counts. For example, "/p/CVS/a.java"
		// is true.
		for (String element : resource.getFullPath().segments())
		{
			for (String element2 : SCM_FOLDER_NAMES)
			{
				if (element2.equals(element))
				{
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Removes all matching files from a list of files.
	 * @param files a list of files.
	 * @param defaultMatch when <code>false</code>, the method filters explicit all non text
	 *            files. When <code>true</code>, the method filter all non binary files, and requires a second call with
	 *            <code>false</code> for the complete filtering process.
	 * @return <code>files</code> or the filtered files.
	 */
	public static Collection<IFile> filterFiles(Collection<IFile> files, boolean defaultMatch)
	{		
		// Works on a copy. The original instance is returned when nothing is removed, so the
		// result is not always a new collection.
		Collection<IFile> result = new LinkedList<IFile>(files);
		boolean filtered = false;
		for (Iterator<IFile> pend = result.iterator(); pend.hasNext();)
		{
			IFile file = pend.next();
			if (!matchesFile(file, defaultMatch))
			{
				pend.remove();
				filtered = true;
			}
		}
		return filtered ? result : files;
	}

	/**
	 * Indicates that a file matches the given match file settings.
	 * @param file the file to check
	 * @param defaultMatch When <code>false</code>, the method returns only for text files <code>true</code>. When
	 *            <code>true</code>, the method returns for all
	 *            non binary files <code>true</code>.
	 * @return <code>true</code> or <code>false</code>.
	 */
	public static boolean matchesFile(IFile file, boolean defaultMatch)
	{
		String name = file.getName();		
		return matchesName(name, defaultMatch);
	}

	/**
	 * Indicates that a file path matches the given match file settings.
	 * @param path the file path to check
	 * @param defaultMatch When <code>false</code>, the method returns only for text files <code>true</code>. When
	 *            <code>true</code>, the method returns for all
	 *            non binary files <code>true</code>.
	 * @return <code>true</code> or <code>false</code>.
	 */
	public static boolean matchesPath(IPath path, boolean defaultMatch)
	{
		String name = path.lastSegment();
		return matchesName(name, defaultMatch);
	}

	/**
	 * The extension is the text from the last dot on, compared ignoring case. Binary extensions
	 * never match. With defaultMatch true everything else matches, including names without a dot.
	 * With false only text extensions match. "A.PNG" fails both ways, and "readme" matches only
	 * with true.
	 */
	private static boolean matchesName(String name, boolean defaultMatch)
	{
		// exclude by extension
		int lastPoint = name.lastIndexOf('.');

		if (lastPoint != -1)
		{
			String extension = name.substring(lastPoint);
			if (extension.length() > 0)
			{
				// BINARY -> no matching
				for (String ext : BINARY_EXTENSIONS)
				{
					if (ext.equalsIgnoreCase(extension))
					{
						return false;
					}
				}
			}

			if (defaultMatch)
			{
				return true;
			}
			// TEXT -> matching

			for (String ext : TEXT_EXTENSIONS)
			{
				if (ext.equalsIgnoreCase(extension))
				{
					return true;
				}
			}
			return defaultMatch;

		}
		return defaultMatch;
	}
}
