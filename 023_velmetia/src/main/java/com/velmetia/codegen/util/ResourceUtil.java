package com.velmetia.codegen.util;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Finds the options a template is converted with: the line separator of the project that holds
 * it, or the one its text already uses.
 */
public class ResourceUtil {

	/**
	 * Conversion options of one template resource.
	 */
	public static class ResourceInfo extends CodeGenOptions {

		public ResourceInfo(String separator) {
			super(separator);
		}
	}

	private ResourceUtil() {
	}

	/**
	 * The line separator set for the project, else for the workspace, else the system's.
	 */
	public static ResourceInfo forProject(IProject project) {
		String separator = System.lineSeparator();
		if (Platform.isRunning()) {
			IScopeContext[] scopes = project != null
					? new IScopeContext[] { new ProjectScope(project), InstanceScope.INSTANCE }
					: new IScopeContext[] { InstanceScope.INSTANCE };
			separator = Platform.getPreferencesService().getString(Platform.PI_RUNTIME, Platform.PREF_LINE_SEPARATOR,
					separator, scopes);
		}
		return new ResourceInfo(separator);
	}

	/**
	 * The first line separator in the text; a text without one gets the system's.
	 */
	public static ResourceInfo forContent(String text) {
		int index = text == null ? -1 : text.indexOf('\n');
		int cr = text == null ? -1 : text.indexOf('\r');
		if (cr >= 0 && (index < 0 || cr < index)) {
			return new ResourceInfo(cr + 1 < text.length() && text.charAt(cr + 1) == '\n' ? "\r\n" : "\r");
		}
		return new ResourceInfo(index >= 0 ? "\n" : System.lineSeparator());
	}

	/**
	 * Workspace files take their project's separator; other storage the workspace's.
	 */
	public static ResourceInfo getResourceInfo(IStorage storage) {
		return forProject(storage instanceof IFile ? ((IFile) storage).getProject() : null);
	}
}
