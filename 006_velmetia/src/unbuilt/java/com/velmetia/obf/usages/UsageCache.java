package com.velmetia.obf.usages;

import com.velmetia.obf.collections.SimpleSet;
import com.velmetia.obf.elements.ParseDetails;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.targetlanguage.CodeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.transaction.NotificationFilter;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * General listener that analyses an EMF transaction for name changes.
 * <p/>
 * If a name change is identified, it is analyzed, if the element has usages
 * in other files attached to it and if so, a new update command is queued.
 * <p/>
 * This command then finally triggers a source code update of affected files
 * so that the changes are triggered just on those files
 **/
public class UsageCache extends ResourceSetListenerImpl implements UsageCacheListener {
    /**
     * Usages are stored per element, then per file. The inner maps are WeakHashMaps created in
     * addUsages.
     */
    private final Map<Element, Map<IFile, List<CodeLocation>>> usagesByElement =
            new LinkedHashMap<Element, Map<IFile, List<CodeLocation>>>();

    /**
     * Holds the latest holder text per file, written by UsageUpdateCommand and removed per file
     * only by removeFiles.
     */
    private final Map<IFile, Map<ParseDetails, String>> sourceSnapshots = new LinkedHashMap<>();

    /**
     * Name changes of these elements come from usage updates themselves and must not trigger
     * another update.
     */
    private final Set<Element> activeElements = new SimpleSet();

    private final ElementDetachAdapter elementAdapter = new ElementDetachAdapter();

    /**
     * Only name changes of named elements reach this listener, and touch notifications are
     * filtered out. The cache registers itself with the editing domain on construction.
     */
    public UsageCache() {
        // this is the filter for our resourceSetListener
        super(NotificationFilter.NOT_TOUCH.and(NotificationFilter.createFeatureFilter(UMLPackage.eINSTANCE.getNamedElement_Name())));

        TransactionUtils.getEditingDomain().addResourceSetListener(this);
    }

    /**
     * Removing this adapter from the eAdapters of an element calls unsetTarget, which drops the
     * usages of that element.
     */
    private class ElementDetachAdapter extends AdapterImpl {
        @Override
        public void unsetTarget(Notifier oldTarget) {
            super.unsetTarget(oldTarget);

            // remove all cache entries if element was detached
            usagesByElement.remove(oldTarget);
        }
    }

    /**
     * The flag is per thread and enabled unless that thread disabled it. Disabling affects only
     * the calling thread.
     */
    private final ThreadLocal<Boolean> enabledFlag = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.TRUE;
        }
    };

    public final void setEnabled(boolean enabled) {
        enabledFlag.set(enabled);
    }

    public final boolean isEnabled() {
        return Boolean.TRUE.equals(enabledFlag.get());
    }

    /**
     * Runs before the transaction commits and returns the usage updates as a trigger command. It
     * returns null when there is nothing to update, including during undo and redo.
     */
    public Command transactionAboutToCommit(ResourceSetChangeEvent event)
            throws RollbackException {
        // check if cache enabled or not
        if (usagesByElement.isEmpty() || !isEnabled() || isUndoRedoInProgress())
            return null;

        // we use two command queues: update commands and parser jobs
        List<Command> commands = new ArrayList<Command>();
        List<Command> parserJobs = new ArrayList<Command>();

        for (Notification notification : (List<Notification>) event.getNotifications()) {
            dispatchNotification(notification, commands, parserJobs);
        }
        if (commands.isEmpty()) return null;

        // append an empty command at the end of the parser jobs and run the parser jobs after all update commands
        parserJobs.add(new RecordingCommand(TransactionUtils.getEditingDomain()) {
            protected void doExecute() {
                // command is executed after parsing jobs
            }
        });

        // parserJobs is filled by the update commands while they run, after this compound is
        // built. The empty command keeps the list non-empty, since an empty CompoundCommand cannot
        // execute.
        commands.add(new CompoundCommand("Updating Usages - Parser Jobs", parserJobs));

        return new CompoundCommand("Updating Usages", commands);
    }

    public boolean isAggregatePrecommitListener() {
        return true;
    }

    public boolean isPrecommitOnly() {
        // only pre-commits need to be handled
        return true;
    }

    private void dispatchNotification(Notification notification, List<Command> commands, List<Command> parserJobs) {
        Object notifier = notification.getNotifier();

        if (!(notifier instanceof NamedElement)) return;

        // only dispatch, if something really changed
        String oldStringValue = notification.getOldStringValue();
        String newStringValue = notification.getNewStringValue();

        // Null-safe comparison, so setting the same name, or null over null, does nothing.
        if (oldStringValue == null ? newStringValue == null : oldStringValue.equals(newStringValue))
            return;

        NamedElement element = (NamedElement) notifier;

        // lookup usages for this
        Map usages = usagesByElement.get(element);

        if (usages == null || usages.size() == 0)
            // if there are no usages, nothing to do!
            return;

        // we ignore, if the update happens due to an update command of this class
        if (activeElements.contains(element)) return;

        // now create an update command
        Command command = new UsageUpdateCommand(oldStringValue, element, parserJobs, this, TransactionUtils.getEditingDomain());

        // add the command to the list, that needs to be executed!
        commands.add(command);
    }

    /**
     * Undo and redo transactions carry the option is_undo_redo_transaction set to TRUE, and usage
     * updates are skipped for them.
     */
    private boolean isUndoRedoInProgress() {
        // Get the active transaction
        Transaction activeTransaction = TransactionUtils.getActiveTransaction(TransactionUtils.getEditingDomain());
        if (activeTransaction != null && !activeTransaction.isReadOnly()) {
            // if there is a transaction it might be an undo/redo transaction
            Map<?, ?> options = activeTransaction.getOptions();
            Object recorderFlag = options.get("is_undo_redo_transaction");

            boolean undoRedoInProgress = recorderFlag != null && Boolean.TRUE.equals(recorderFlag);

            return undoRedoInProgress;
        } else {
            // there is no active transaction or it is read-only, so it cannot be an undo/redo transaction
            return false;
        }

    }

    /**
     * Element entries remain, possibly with empty maps, and dispatchNotification treats those as
     * having no usages.
     */
    public void removeFiles(Collection<IFile> files) {
        for (IFile file : files) {
            for (Map<IFile, List<CodeLocation>> usages : usagesByElement.values()) {
                usages.remove(file);
            }
            sourceSnapshots.remove(file);
        }
    }

    /**
     * Locations are appended without checking for duplicates. The detach adapter is added once,
     * when an element first gets an entry.
     */
    public void addUsages(Map<Element, List<CodeLocation>> locations) {
        for (Map.Entry<Element, List<CodeLocation>> entry : locations.entrySet()) {
            Element element = entry.getKey();
            Map<IFile, List<CodeLocation>> usages = usagesByElement.get(element);

            if (usages == null) {
                // With weak keys, a file entry may disappear once the IFile is no longer strongly
                // referenced elsewhere.
                usages = new WeakHashMap<IFile, List<CodeLocation>>();
                usagesByElement.put(element, usages);

                // register the detach adapter
                element.eAdapters().add(elementAdapter);
            }

            for (CodeLocation locationHolder : entry.getValue()) {
                List<CodeLocation> locations2 = usages.get(locationHolder.getFile());

                if (locations2 == null) {
                    locations2 = new ArrayList<CodeLocation>();
                    usages.put(locationHolder.getFile(), locations2);
                }

                locations2.add(locationHolder);
            }
        }
    }

    public Map<IFile, List<CodeLocation>> getUsages(Element element) {
        return getUsagesByElement().get(element);
    }

    public Set<Element> getActiveElements() {
        return activeElements;
    }

    public Map<Element, Map<IFile, List<CodeLocation>>> getUsagesByElement() {
        // Only the outer map is read-only, and the per-file maps and lists inside stay modifiable.
        return Collections.<Element, Map<IFile, List<CodeLocation>>>unmodifiableMap(usagesByElement);
    }

    /**
     * Returns the live map, which UsageUpdateCommand reads and writes directly.
     */
    public Map<IFile, Map<ParseDetails, String>> getSourceSnapshots() {
        return sourceSnapshots;
    }
}
