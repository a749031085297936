package com.velmetia.obf.roundtrip;

import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.emf.util.SafeRunnable;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.uml2.uml.Package;

/**
 * Round trips changed resources into a model that is either passed in or loaded from its UML file.
 */
public class ModelRoundTripOperation extends AbstractRoundTripOperation<ModelRoundTripOperation.RoundTripRequest> {

    public static class RoundTripFactory
            extends AbstractCommand.CommandParamsBase<ModelRoundTripOperation, RoundTripRequest> {

        @Override
        public ModelRoundTripOperation create(final RoundTripRequest params) {
            return new ModelRoundTripOperation(params);
        }

    }

    /**
     * The public constructors set exactly one of model and file; the other stays null.
     */
    public static class RoundTripRequest extends RoundTripConfig {

        final Package model;

        final IFile file;

        /**
         * Round Trip changed resources for the parsed model.
         *
         * @param resources
         *            the set of changed resources
         */
        public RoundTripRequest(final Package model, final Collection<FileModel> resources) {
            this(model, resources, false);
        }

        /**
         * Round Trip changed resources for the parsed model, with optional
         * keeping of debug information.
         *
         * @param model
         *            the model to sync
         * @param resources
         *            the set of changed resources
         * @param keepDebugInfo
         *            <code>true</code> if debug information should be kept while
         *            round tripping
         */
        public RoundTripRequest(final Package model, final Collection<FileModel> resources, final boolean keepDebugInfo) {
            this(model, null, resources, keepDebugInfo);
        }

        /**
         * Round Trip changed resources to parsed model.
         *
         * @param file
         *            the uml file where the model is contained
         * @param resources
         *            the set of changed resources
         */
        public RoundTripRequest(final IFile file, final Collection<FileModel> resources) {
            // Requests built from a file never keep debug information.
            this(null, file, resources, false);
        }

        private RoundTripRequest(final Package model, final IFile file,
                final Collection<FileModel> resources, final boolean keepDebugInfo) {
            super(resources, keepDebugInfo);
            this.file = file;
            this.model = model;
        }

        public Package getModel() {
            return model;
        }

    }

    public ModelRoundTripOperation(final RoundTripRequest params) {
        super("Round Trip Engineering", params);
    }

    @Override
    protected Package resolveModel(final IProgressMonitor monitor) {
        // A model given directly wins; the file is loaded only when no model was passed.
        Package model = getParams().model;
        if (model == null) {
            model = loadModel(getParams().file, monitor);
        }
        return model;
    }

    private Package loadModel(final IFile file, final IProgressMonitor monitor) {
        final SafeRunnable.ResultRunnable<Package> task = new SafeRunnable.ResultRunnable<Package>() {

            public Package load() {
                return UmlLabPlugin.getInstance().getManagerService().getOrLoadModel(file.getFullPath()
                        .toString(), monitor);
            }

            @Override
            public Package calculate() {
                return load();
            }

        };
        // The load runs through TransactionUtils.executeRunnable, and the result is read back from the task
        // afterwards.
        TransactionUtils.executeRunnable(task, "Loading model resource");
        return task.getResult();
    }

    /**
     * Rejects null with IllegalArgumentException. Otherwise the result is true when the content
     * type id starts with either UML namespace prefix.
     */
    public static boolean isUmlModelFile(final IFile modelFile) throws CoreException {
        if (modelFile == null) {
            throw new IllegalArgumentException("Given parameter 'modelFile' is null.");
        }
        final IContentDescription description = modelFile.getContentDescription();
        if (description == null) {
            return false;
        }
        final String n = description.getContentType().getId();
        // Prefix matching also accepts content types whose ids extend these namespaces.
        return n.startsWith("org.eclipse.uml2.uml") || n.startsWith("com.velmetia.umllab.uml2.uml");
    }

}
