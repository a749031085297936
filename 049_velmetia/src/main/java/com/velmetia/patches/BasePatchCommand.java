/*
 * Shared base for commands that keep text patches on model elements. It can run a stored patch
 * backwards over a text. It can also find, through the change store's named-element entries, the
 * model element a content source belongs to. PatchContext carries the model package to subclasses,
 * which supply doExecute.
 */
package com.velmetia.patches;

import com.velmetia.obf.source.ContentSource;
import com.velmetia.obf.store.ChangeEntry;
import com.velmetia.obf.store.ChangeKind;
import com.velmetia.obf.store.ChangeStore;
import com.velmetia.obf.store.StoreHolder;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import name.fraser.neil.plaintext.diff_match_patch;
import name.fraser.neil.plaintext.diff_match_patch.Diff;
import name.fraser.neil.plaintext.diff_match_patch.Operation;
import name.fraser.neil.plaintext.diff_match_patch.Patch;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Base class for all patch handling classes.
 */
public abstract class BasePatchCommand<P extends BasePatchCommand.PatchContext> extends UmlCommand<P> {

    protected BasePatchCommand(String name, P input) {
        super(name, input);
    }

    /**
     * Parses the patch and swaps INSERT and DELETE in every diff, leaving EQUAL ones, so the patch
     * is applied in reverse. For example, a patch from "abc" to "abXc" becomes a deletion of "X",
     * turning "abXc" into "abc". Only the resulting text is returned, not the per-hunk success
     * flags at index 1.
     */
    protected String applyPatchText(String patch, String original, diff_match_patch dmp) {
        List<Patch> p = dmp.patch_fromText(patch);
        for (Patch patchElement : p) { // swap diff operations when applying patches
            for (Diff diff : patchElement.diffs) {
                Operation operation = diff.operation;
                switch (operation) {
                    case DELETE: {
                        diff.operation = Operation.INSERT;
                        break;
                    }
                    case INSERT: {
                        diff.operation = Operation.DELETE;
                        break;
                    }
                }
            }
        }
        Object[] applied = dmp.patch_apply((LinkedList<Patch>) p, original);
        return (String) applied[0];
    }

    /**
     * Get the root element that is able to store patches.
     *
     * @param r the resource to search in
     * @param diffElement the source whose entries name the element
     * @return The root element of the model, or null if none was found.
     */
    protected Element findRootElement(Resource r, ContentSource diffElement) {
        /*
         * Ordered set, so that later we can choose the first element if there
         * are multiple found.
         */
        Set<Element> files = new LinkedHashSet<Element>();
        // Entries are looked up under the change store's key for the source. Only NAMED_ELEMENT
        // entries count, and each name is resolved in the resource through UMLUtil, so one entry
        // may add several elements.
        ChangeStore changeStore = StoreHolder.getInstance().getChangeStore();
        List<ChangeEntry> changelist = changeStore.getEntries(changeStore.keyFor(diffElement));

        for (ChangeEntry entry : changelist) {
            if (ChangeKind.NAMED_ELEMENT == entry.getKind()) {
                files.addAll(UMLUtil.findNamedElements(r, entry.getName()));
            }
        }
        // None found gives null, and one gives that element. With several, the first Classifier in
        // insertion order wins, otherwise the first element, and a warning listing the candidates
        // is logged.
        int size = files.size();
        if (size == 0) {
            return null;
        } else if (size > 1) {
            Classifier classifier = null;
            for (Element element : files) {
                // TODO also check for package elements?
                if (element instanceof Classifier && classifier == null) {
                    classifier = (Classifier) element;
                }
            }
            String warning = null;
            if (classifier != null) {
                warning =
                		String.format("Found %s elements accessing root element for resource %s. " +
                				"Choosing the first Classifier. Found: %s",
                              Integer.valueOf(size), diffElement.getFullPath(),
                              files);
                getContext().log3(Severity.WARNING, warning);
                return classifier;
            } else {
                warning =
                		String.format("Found %s elements accessing root element for resource %s. " +
                				"Choosing the first Element. Found: %s", Integer.valueOf(size), diffElement.getFullPath(),
                				files);
                getContext().log3(Severity.WARNING, warning);
            }
        }
        return files.iterator().next();
    }

    @Override
	protected AccessMode defaultAccessMode() {
		return AccessMode.WRITE;
	}

	/**
	 * Carries the model package in a package-private field that the patch commands in this package
	 * read through getData.
	 */
	public static class PatchContext extends UmlCommandArguments {

        final org.eclipse.uml2.uml.Package modelPackage;

        public PatchContext(org.eclipse.uml2.uml.Package modelPackage) {
            this.modelPackage = modelPackage;
        }
    }

}
