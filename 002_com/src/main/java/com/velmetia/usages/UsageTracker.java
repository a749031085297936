/*
 * Keeps usages of UML elements grouped by file and, as a precommit listener on the shared editing
 * domain, reacts to renames. Only non-touch notifications on the NamedElement name feature reach
 * transactionAboutToCommit. For each renamed element that has registered usages and is not
 * ignored, an UpdateUsagesCommand is queued, and the commands are returned as one compound that
 * runs before the commit. One shared adapter, attached on registration, drops an element's entry
 * when EMF removes it from that element. The enabled flag is per thread, and undo and redo
 * transactions are skipped.
 */
package com.velmetia.usages;

import com.velmetia.obf.pg.IdentitySet;
import com.velmetia.language.Usage;
import com.velmetia.obf.elements.ParseDetails;
import com.velmetia.editing.TransactionUtils;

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

public class UsageTracker extends ResourceSetListenerImpl implements UsageRegistry {

    /**
     * Element to file to usages; the outer map holds elements strongly, while each inner map is a
     * WeakHashMap keyed by file.
     */
    private final Map<Element, Map<IFile, List<Usage>>> usagesByElement;
    /**
     * Cleared per file in removeFiles and handed out as a live, mutable map by getFileDetails.
     */
    private final Map<IFile, Map<ParseDetails, String>> fileDetails;
    /**
     * Elements whose renames produce no update command; getIgnoredElements returns this set as a
     * live, mutable set.
     */
    private final Set<Element> ignoredElements;
    private final ElementAdapter adapter;

    /**
     * When EMF removes this adapter from an element's adapters, it calls unsetTarget, which
     * forgets that element's usages.
     */
    private class ElementAdapter extends AdapterImpl {
        @Override
        public void unsetTarget(Notifier oldTarget) {
            super.unsetTarget(oldTarget);
            usagesByElement.remove(oldTarget);
        }
    }

    /**
     * Each thread starts enabled, and setEnabled changes only the calling thread's value, so a
     * commit on another thread still sees its own flag.
     */
    private final ThreadLocal<Boolean> enabled = new ThreadLocal<Boolean>() {
        protected Boolean initialFlag() {
            return true;
        }

        @Override
        protected Boolean initialValue() {
            return initialFlag();
        }
    };

    public UsageTracker() {
        // Touch notifications and every feature except NamedElement name are filtered out before
        // transactionAboutToCommit sees them.
        super(NotificationFilter.NOT_TOUCH.and(NotificationFilter.createFeatureFilter(UMLPackage.Literals.NAMED_ELEMENT__NAME)));
        usagesByElement = new LinkedHashMap<Element, Map<IFile, List<Usage>>>();
        fileDetails = new LinkedHashMap<IFile, Map<ParseDetails, String>>();
        ignoredElements = new IdentitySet<Element>();
        adapter = new ElementAdapter();
        // The tracker starts listening on the shared editing domain as soon as it is constructed.
        TransactionUtils.getEditingDomain().addResourceSetListener(this);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    @Override
    public final boolean isEnabled() {
        return Boolean.TRUE.equals(enabled.get());
    }

    public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
        // Returning null adds no command; this happens when nothing is registered, the flag is off
        // for this thread, or the transaction is an undo or redo.
        if (usagesByElement.isEmpty() || !isEnabled() || isUndoRedo()) {
            return null;
        } else {
            List<Command> updateCommands = new ArrayList<Command>();
            List<Command> finishCommands = new ArrayList<Command>();
            for (Notification notification : (List<Notification>) event.getNotifications()) {
                // Every UpdateUsagesCommand receives the same finishCommands list.
                updateUsages(notification, updateCommands, finishCommands);
            }
            if (updateCommands.isEmpty()) {
                return null;
            } else {
                // In EMF a CompoundCommand with no commands cannot execute, so this no-op keeps
                // the inner compound executable when no update command added a finish command.
                finishCommands.add(new RecordingCommand(TransactionUtils.getEditingDomain()) {

                    protected void doExecute() {
                        // Intentionally empty.
                    }});
                // The finish compound is appended last, so it runs after every update command.
                updateCommands.add(new CompoundCommand("Updating Usages - Parser Jobs", finishCommands));
                return new CompoundCommand("Updating Usages", updateCommands);
            }
        }
    }

    /**
     * EMF calls this listener once for the root transaction, passing the notifications of nested
     * transactions together.
     */
    public boolean isAggregatePrecommitListener() {
        return true;
    }

    /**
     * No post-commit resourceSetChanged callback is wanted.
     */
    public boolean isPrecommitOnly() {
        return true;
    }

    private void updateUsages(Notification notification, List<Command> updateCommands, List<Command> finishCommands) {
        Object source = notification.getNotifier();
        // The guard makes the cast below safe for notifiers that are not NamedElement.
        if (!(source instanceof NamedElement)) {
            return;
        }
        String oldString = notification.getOldStringValue();
        String newString = notification.getNewStringValue();
        // Null-safe comparison: renaming "A" to "A", or null to null, queues nothing.
        if (oldString == null ? newString == null : oldString.equals(newString)) {
            return;
        }

        NamedElement namedElement = (NamedElement) source;
        Map<IFile, List<Usage>> map = usagesByElement.get(namedElement);
        // An element keeps its entry after removeFiles empties its inner map, so the empty case is
        // checked as well as a missing one.
        if (map == null || map.size() == 0) {
            // Nothing to do if we havent got any Usage for this element
            return;
        }

        if (ignoredElements.contains(namedElement)) {
            return;
        }
        // The old name is handed to the command, which runs on the shared editing domain.
        updateCommands.add(new UpdateUsagesCommand(oldString, namedElement, finishCommands, this, TransactionUtils.getEditingDomain()));
    }

    private boolean isUndoRedo() {
        Transaction trx = TransactionUtils.getActiveTransaction(TransactionUtils.getEditingDomain());
        // No active transaction, or a read-only one, counts as not undo or redo.
        if (trx == null || trx.isReadOnly()) {
            return false;
        } else {
            Object undoRedo = trx.getOptions().get("is_undo_redo_transaction");
            // Only a Boolean TRUE under this option counts; any other value is treated as a normal
            // transaction.
            if (undoRedo != null && Boolean.TRUE.equals(undoRedo)) {
                return true;
            } else {
                // the transaction was neither an undo nor a redo
                return false;
            }
        }
    }

    @Override
    public void removeFiles(Collection<IFile> modifiedFiles) {
        // Each file is removed from every element's map, so the cost grows with elements times
        // files, and element entries remain even when emptied.
        for (IFile file : modifiedFiles) {
            for (Map<IFile, List<Usage>> usages : usagesByElement.values()) {
                usages.remove(file);
            }
            fileDetails.remove(file);
        }
    }

    @Override
    public void registerUsages(Map<Element, List<Usage>> localUsages) {
        // Adds to what is already stored; registering the same usage twice stores it twice.
        for (Map.Entry<Element, List<Usage>> entry : localUsages.entrySet()) {
            Element element = entry.getKey();
            Map<IFile, List<Usage>> usageMap = usagesByElement.get(element);
            if (usageMap == null) {
                usageMap = new WeakHashMap<IFile, List<Usage>>();
                usagesByElement.put(element, usageMap);
                // The adapter is attached only when an element is first seen, so each element
                // carries it once.
                element.eAdapters().add(adapter);
            }
            for (Usage usg : entry.getValue()) {
                List<Usage> elementUsages = usageMap.get(usg.getFile());
                if (elementUsages == null) {
                    elementUsages = new ArrayList<Usage>();
                    usageMap.put(usg.getFile(), elementUsages);
                }
                elementUsages.add(usg);
            }

        }
    }

    @Override
    public Map<IFile, List<Usage>> getUsages(Element element) {
        // Returns null for an element with no entry; the inner map returned is the live, mutable
        // one.
        return getUsagesView().get(element);
    }

    public Set<Element> getIgnoredElements() {
        return ignoredElements;
    }

    public Map<Element, Map<IFile, List<Usage>>> getUsagesView() {
        // Only the outer map is read-only; the inner maps and lists are live and mutable.
        return Collections.unmodifiableMap(usagesByElement);
    }

    public Map<IFile, Map<ParseDetails, String>> getFileDetails() {
        return fileDetails;
    }

}
