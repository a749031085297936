/*
 * Holds the outcome of one round trip: parsed elements per resource, changed and unchanged
 * resources, source units, consistency differences, and the file stamps and created files that the
 * operation writes into the code model mapping. The lists and the map are created empty and
 * returned live, so callers fill them directly rather than through setters.
 */
package com.velmetia.obf.roundtrip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.uml2.uml.Element;

import com.velmetia.patches.RoundtripAssurer;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.frontend.FrontendResult;
import com.velmetia.obf.mapping.FileStamp;

public class RoundTripResult {

    /**
     * Insertion-ordered, so getAllElements returns elements grouped per resource in the order the
     * resources were added.
     */
    private final Map<FileModel, List<Element>> elementsByResource = new LinkedHashMap<FileModel, List<Element>>();

    private final List<FileModel> changedResources;

    private final List<FileModel> unchangedResources;

    private final RoundtripAssurer.AssureResult validationResult;

    private final List<FrontendResult> sourceUnits = new ArrayList<FrontendResult>();

    private long duration;

    /**
     * Pairs of file and stamp; saveResults stores each pair in the model's mapping.
     */
    private final List<Map.Entry<IFile, FileStamp>> fileEntries;

    private final List<IFile> files;

    public RoundTripResult() {
        changedResources = new ArrayList<FileModel>();
        unchangedResources = new ArrayList<FileModel>();
        validationResult = new RoundtripAssurer.AssureResult();
        fileEntries = new ArrayList<Map.Entry<IFile, FileStamp>>();
        files = new ArrayList<IFile>();
    }

    /**
     * Builds a fresh list on each call, so changing it does not affect this result.
     */
    public List<Element> getAllElements() {
        final List<Element> elements = new ArrayList<Element>();
        for (final List<Element> resourceElements : getElementsByResource().values()) {
            elements.addAll(resourceElements);
        }
        return elements;
    }

    public List<Map.Entry<IFile, FileStamp>> getFileEntries() {
        return fileEntries;
    }

    public List<IFile> getFiles() {
        return files;
    }

    /**
     * Appends all differences; differences already present are not deduplicated.
     */
    public void mergeValidation(final RoundtripAssurer.AssureResult transactionResult) {
        validationResult.getDifferences().addAll(transactionResult.getDifferences());
    }

    public RoundtripAssurer.AssureResult getValidationResult() {
        return validationResult;
    }

    public Map<FileModel, List<Element>> getElementsByResource() {
        return elementsByResource;
    }

    public List<FileModel> getChangedResources() {
        return changedResources;
    }

    public List<FileModel> getUnchangedResources() {
        return unchangedResources;
    }

    public List<FrontendResult> getSourceUnits() {
        return sourceUnits;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
