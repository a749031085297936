package com.velmetia.umllab.runner;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Version;

/**
 * Holds the parsed application arguments. getModels returns the stored list itself.
 */
public class RunnerConfiguration {

	private static final String MODEL_OPTION = "-model";
	private static final String VERSION = "-requiredVersion";
	private static final String TARGET_DIRECTORY_OPTION = "-targetDirectory";
	private static final String USE_EXISTING_WORKSPACE_OPTION = "-useExistingWorkspaceSetup";

	/**
	 * A workspace directory with this name is skipped when projects are imported.
	 */
	public static final String INTERNAL_PROJECT_NAME = ".UmlLabRunner-Project";

	private final List<String> models;
	private final Version requiredVersion;
	private final String targetDirectory;
	private final boolean useExistingWorkspace;

	private RunnerConfiguration(List<String> models, String targetDirectory, Version requiredVersion, boolean useExistingWorkspace) {
		this.models = models;
		this.targetDirectory = targetDirectory;
		this.requiredVersion = requiredVersion;
		this.useExistingWorkspace = useExistingWorkspace;
	}

	/**
	 * Parses the command line arguments and extracts relevant information.
	 *
	 * @param applicationContext the application context providing the arguments
	 * @return the parsed configuration
	 */
	public static RunnerConfiguration parse(IApplicationContext applicationContext) {
		RunnerPlugin.log("Parsing given configuration parameters.");

		final List<String> modelParameter = new ArrayList<String>();
		String targetDirectory = null;
		Version requiredVersion = null;
		boolean useExistingWorkspace = false;

		// Options match case-insensitively. Each recognised argument is set to null once consumed,
		// and any argument still non-null afterwards is reported as unknown.
		final String[] arguments = (String[]) applicationContext.getArguments().get("application.args");
		for (int i = 0; i < arguments.length; i++) {
			// An option that needs a value but comes last, or -model with fewer paths than its
			// count, is not consumed, so it is reported as unknown. For example,
			// "-model 2 a.uml b.uml" consumes four arguments, and the loop resumes after b.uml.
			if (MODEL_OPTION.equalsIgnoreCase(arguments[i]) && i + 1 < arguments.length) {
				// Parse the number of given models.
				final int numberOfModels = Integer.parseInt(arguments[i + 1]);
				// Fewer models than announced: the option is not consumed and is reported below.
				if (i + 1 + numberOfModels >= arguments.length) {
					continue;
				}

				// Read the given number of models.
				for (int j = i + 2; j < i + 2 + numberOfModels; j++) {
					// Add this model to the list.
					modelParameter.add(arguments[j]);

					// Mark this argument as consumed.
					arguments[j] = null;
				}

				// Mark the options as consumed.
				arguments[i] = null;
				arguments[i + 1] = null;

				i = i + 1 + numberOfModels;
			} else if (TARGET_DIRECTORY_OPTION.equalsIgnoreCase(arguments[i]) && i + 1 < arguments.length) {
				targetDirectory = arguments[i + 1];
				arguments[i] = null;
				arguments[i + 1] = null;
				i = i + 1;
			} else if (VERSION.equalsIgnoreCase(arguments[i]) && i + 1 < arguments.length) {
				requiredVersion = parseVersion(arguments[i + 1]);
				arguments[i] = null;
				arguments[i + 1] = null;
				i = i + 1;
			} else if (USE_EXISTING_WORKSPACE_OPTION.equalsIgnoreCase(arguments[i])) {
				useExistingWorkspace = true;
				arguments[i] = null;
			}
		}

		// Consider remaining arguments
		String unknownArguments = "Did not understand the following parameter(s): ";
		boolean unknowns = false;
		for (final String argument : arguments) {
			if (argument != null) {
				if (unknowns) {
					unknownArguments += ", ";
				}
				unknownArguments += "'" + argument + "'";
				unknowns = true;
			}
		}
		if (unknowns) {
			throw new IllegalArgumentException(unknownArguments);
		}

		// At least one model is required. A target directory is required only without
		// -useExistingWorkspaceSetup, and then it must be absolute.
		if (modelParameter == null || modelParameter.size() == 0) {
			final String message = "Missing parameter 'model'. Please specify model file(s) to load: '-model 1 path/to/a/model.uml'";
			throw new IllegalStateException(message);
		}
		if (!useExistingWorkspace && (targetDirectory == null || targetDirectory.length() == 0)) {
			final String message = "Missing parameter 'targetDirectory'. Please specify the target location for code generation: '-targetDirectory /path/to/targetDirectory/'."
					+ " Alternatively, use an existing workspace's setup (via -useExistingWorkspaceSetup)";
			throw new IllegalStateException(message);
		}

		// Verify parameters.
		if (!useExistingWorkspace && new Path(targetDirectory).isAbsolute() == false) {
			final String message = "The parameter 'targetDirectory' must to absolute.";
			throw new IllegalArgumentException(message);
		}

		return new RunnerConfiguration(modelParameter, targetDirectory, requiredVersion, useExistingWorkspace);
	}

	/**
	 * A leading "v" is allowed, so "v1.2.3" and "1.2.3" parse the same. Malformed input is
	 * rethrown with the original text.
	 */
	private static Version parseVersion(String versionString) {
		try {
			if (versionString.startsWith("v")) {
				return Version.parseVersion(versionString.substring(1));
			} else {
				return Version.parseVersion(versionString);
			}
		} catch (final IllegalArgumentException e) {
			throw new IllegalArgumentException("Cannot parse given version string '" + versionString + "'.", e);
		}
	}

	public List<String> getModels() {
		return this.models;
	}

	public String getTargetDirectory() {
		return this.targetDirectory;
	}

	public Version getRequiredVersion() {
		return this.requiredVersion;
	}

	public boolean useExistingWorkspace() {
		return this.useExistingWorkspace;
	}
}
