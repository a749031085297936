/*
 * Keeps, per UML package, the mapping from generated workspace files to their file stamps,
 * persists it in a properties file in the plugin state location, and relays generation events to
 * listeners. Mappings live in an InfoCache keyed by package. saveInfos serialises a package's
 * stamps under the package's UUID. loadInfos clears the mapping, parses that entry back with
 * parseInfos and reconciles the mapping with it. Both read the whole shared file first, so entries
 * of other packages survive a save. Code-writing listeners hear about each load and save, and
 * generation listeners get pre- and post-generation callbacks.
 */
package com.velmetia.obf.codegen.core;

import com.velmetia.obf.mapping.CodeModelMapping;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.obf.mapping.InfoCache;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.codegen.sync.GenerationListener;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.util.ResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

public class CodeWritingManager {

	/**
	 * Name of the single properties file in the state location; it holds the entries of all
	 * packages, each under its UUID.
	 */
	private static final String INFO_FILE_NAME = "CodeWritingManagerInfos";

	public static final int YES_ID = 0;

	public static final int YES_TO_ALL_ID = 1;

	public static final int NO_ID = 2;

	private final InfoCache cache = new InfoCache();

	/**
	 * Created on the first add, so it stays null until then; the LinkedHashSet keeps notification
	 * order and ignores a listener added twice.
	 */
	private Set<CodeWritingListener> listeners;

	/**
	 * ListenerList hands out a snapshot array, so firing is not disturbed by listeners being added
	 * or removed during a callback.
	 */
	private final ListenerList generationListeners = new ListenerList();

	public CodeModelMapping getInfos(
			org.eclipse.uml2.uml.Package s) {

		return cache.getEntry(s,
				CodeModelMapping.class).getMapping();

	}

	public Collection<IFile> getFiles(
			org.eclipse.uml2.uml.Package s) {
		// Callers cannot add or remove files through the returned collection.
		return Collections.unmodifiableCollection(getInfos(s).getStamps()
				.keySet());
	}

	public void addCodeWritingListener(CodeWritingListener listener) {
		if (listeners == null) {
			listeners = new LinkedHashSet<CodeWritingListener>();
		}
		listeners.add(listener);
	}

	public void clearCodeWritingListeners() {
		if (listeners != null) {
			listeners.clear();
		}
	}

	public void saveInfos(org.eclipse.uml2.uml.Package model) {

		Map<IFile, FileStamp> infos = getInfos(model).getStamps();

		String infoString = null;

		// An empty mapping leaves infoString null, which removes the package's key instead of
		// storing an empty value.
		if (!infos.isEmpty()) {

			StringBuilder buffer = new StringBuilder(500);

			for (Map.Entry<IFile, FileStamp> entry : infos.entrySet()) {
				IFile file = entry.getKey();

				FileStamp info = entry.getValue();

				// Each entry becomes 'fullPath;timestamp/syncChar;'. For example, a file
				// /p/gen/A.java with stamp 42 gives '/p/gen/A.java;42/' followed by its sync char
				// and ';'. The trailing ';' does no harm, because String.split drops trailing
				// empty strings when parsing.
				buffer.append(file.getFullPath().toString());
				buffer.append(";");

				buffer.append(info.getTimestamp());
				buffer.append("/");

				buffer.append(info.toSyncChar());
				buffer.append(";");
			}
			infoString = buffer.toString();
		}

		// The UUID is the property key, so each package keeps its own line in the shared file.
		String key = UmlLabUtil.getUuid(model);

		// The existing file is read first so that entries of other packages are written back
		// unchanged.
		Properties properties = loadProperties(model);

		if (infoString == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, infoString);
		}

		FileOutputStream fileOut = null;

		try {

			IPath stateLocation = ResourceLocator.getStateLocation(model,
					CodegenPlugin.PLUGIN_ID);
			// Without a state location nothing is written, yet the listeners below are still told
			// the infos were saved.
			File state = stateLocation != null ? stateLocation.toFile() : null;

			if (state != null) {
				File file = new File(state, INFO_FILE_NAME);

				fileOut = new FileOutputStream(file);
				// Properties.store rewrites the whole file with every key currently held.
				properties.store(fileOut, null);
			}

		} catch (IOException e) {

			String errorMessage = new StringBuilder(
					"Error storing properties for package '").append(model)
					.append("'.").toString();

			ErrorReporter.getDefault().report(
					ErrorCode.ErrorCategory.ERROR, errorMessage, e);

		} finally {
			try {
				if (fileOut != null) {
					fileOut.close();
					fileOut = null;
				}
			} catch (IOException e) {
			}
		}

		if (listeners != null) {
			for (CodeWritingListener listener : listeners) {
				listener.onInfosSaved(model);
			}
		}
	}

	/**
	 * Clears the in-memory mapping first. If the state location, the file or the package's key is
	 * missing, the mapping is then reconciled against an empty map.
	 */
	public void loadInfos(org.eclipse.uml2.uml.Package model) {

		CodeModelMapping mapping = getInfos(model);

		mapping.clear();

		Properties properties = loadProperties(model);

		String infoString = properties.getProperty(UmlLabUtil
				.getUuid(model));

		Map<IFile, Map.Entry<Long, Boolean>> infos = parseInfos(infoString);

		mapping.reconcile(infos);

		if (listeners != null) {
			for (CodeWritingListener listener : listeners) {
				listener.onInfosLoaded(model);
			}
		}
	}

	/**
	 * Tokens come in pairs of a path and 'timestamp/flag', and a pair without '/' is given flag
	 * '1'. For example, 'p/A.java;42/x;' splits into ['p/A.java', '42/x'], giving file p/A.java
	 * with stamp 42 and the flag parsed from 'x'. A null or empty string gives an immutable empty
	 * map.
	 */
	public static Map<IFile, Map.Entry<Long, Boolean>> parseInfos(
			String infoString) {

		if (infoString == null || infoString.length() == 0) {
			return Collections.emptyMap();
		}

		Map<IFile, Map.Entry<Long, Boolean>> infos = new LinkedHashMap<IFile, Map.Entry<Long, Boolean>>();

		// The separator is ';' whenever the string contains one, else ':'; it is chosen once for
		// the whole string.
		String[] info = infoString.split(infoString.contains(";") ? ";" : ":");

		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

		for (int i = 0; i < info.length; i += 2) {

			// getFile only makes a handle, so a path is accepted whether or not the file exists.
			IFile file = workspaceRoot.getFile(new Path(info[i]));

			String timestampAndSync = info[i + 1];

			int synchStart = timestampAndSync.indexOf("/");
			String timestamp;
			String synchFlag;

			if (synchStart != -1) {
				timestamp = timestampAndSync.substring(0, synchStart);
				synchFlag = timestampAndSync.substring(synchStart + 1);
			} else {
				timestamp = timestampAndSync;
				synchFlag = "1";
			}

			// A non-numeric timestamp makes Long.valueOf throw NumberFormatException out of this
			// method.
			Long modificationStamp = Long.valueOf(timestamp);

			Boolean synchronized_ = FileStamp.parseSyncFlag(synchFlag);

			Map.Entry<Long, Boolean> entry = new java.util.AbstractMap.SimpleImmutableEntry<Long, Boolean>(
					modificationStamp, synchronized_);
			// A path listed twice keeps its first position in the LinkedHashMap but takes the
			// later value.
			infos.put(file, entry);

		}
		return infos;
	}

	/**
	 * Returns an empty Properties when there is no state location, no file yet, or reading fails;
	 * read failures go to the plugin log instead of being thrown.
	 */
	private Properties loadProperties(EObject model) {

		IPath stateLocation = ResourceLocator.getStateLocation(model,
				CodegenPlugin.PLUGIN_ID);
		if (stateLocation == null) {
			return new Properties();
		}

		File state = stateLocation.toFile();
		File file = new File(state, INFO_FILE_NAME);

		Properties properties = new Properties();
		if (file.exists()) {

			FileInputStream fileIn = null;

			try {
				fileIn = new FileInputStream(file);
				properties.load(fileIn);

			} catch (FileNotFoundException e) {
				CodegenPlugin.getDefault().getLog()
						.log(new Status(Status.ERROR, CodegenPlugin.PLUGIN_ID,
								"Did not find file '" + file + "'.!", e));

			} catch (IOException e) {
				CodegenPlugin.getDefault()
						.getLog()
						.log(new Status(Status.ERROR, CodegenPlugin.PLUGIN_ID,
								"Error opening file '" + file + "'!", e));
			} finally {
				try {
					if (fileIn != null) {
						fileIn.close();
						fileIn = null;
					}
				} catch (IOException e) {
				}
			}
		} else {
			// When the file is missing, its parent folders are created so that a later save can
			// open the file for writing.
			file.getParentFile().mkdirs();
		}
		return properties;
	}

	public interface CodeWritingListener {

		public void onInfosLoaded(org.eclipse.uml2.uml.Package model);

		public void onInfosSaved(org.eclipse.uml2.uml.Package model);

	}

	public void addGenerationListener(GenerationListener listener) {
		generationListeners.add(listener);
	}

	public void removeGenerationListener(GenerationListener listener) {
		generationListeners.remove(listener);
	}

	/**
	 * Listeners are called one after another on the caller's thread, in registration order.
	 */
	public void firePreGenerate(org.eclipse.uml2.uml.Package model,
			boolean ignoreSync) {

		Object[] objects = generationListeners.getListeners();
		for (Object object : objects) {
			GenerationListener listener = (GenerationListener) object;
			listener.preGenerateCode(model, ignoreSync);
		}
	}

	public void firePostGenerate(org.eclipse.uml2.uml.Package model,
			boolean success, List<GenerationResult> result) {

		// Returns early, without collecting any files, when no generation listener is registered.
		if (generationListeners.isEmpty()) {
			return;
		}

		Set<IFile> files;

		// Files of all results are merged in result order with duplicates dropped; a null result
		// list yields an empty set.
		if (result != null) {
			files = new LinkedHashSet<IFile>();
			for (GenerationResult r : result) {
				files.addAll(r.getFiles());
			}
		} else {
			files = Collections.emptySet();
		}

		firePostGenerateFiles(model, success, files);
	}

	public void firePostGenerateFiles(org.eclipse.uml2.uml.Package model,
			boolean success, Set<IFile> files) {

		Object[] objects = generationListeners.getListeners();
		for (Object object : objects) {
			GenerationListener listener = (GenerationListener) object;
			listener.postGenerateCode(model, success, files);
		}

	}

}
