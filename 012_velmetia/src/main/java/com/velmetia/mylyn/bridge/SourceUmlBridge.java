/*
 * Handles the Java-to-UML direction of the link bridge. Input resolves to a Java element or,
 * failing that, a FileModel. Each linked MODEL or DIAGRAM end is searched in an already loaded
 * model resource for matching named elements, with the model's root package as the fallback. When
 * the plugin is enabled and Mylyn offers a structure bridge, the context element is checked
 * against the context model and queued or unqueued in a MappingTask for each package, which the
 * task group later executes.
 */
package com.velmetia.mylyn.bridge;

import com.velmetia.obf.contextresolve.ContextElementResolver;
import com.velmetia.linking.LinkEnd;
import com.velmetia.mylyn.linking.LinkTaskGroup;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.constraints.ResourceFilter;
import com.velmetia.obf.context.ContextModelUtil;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Maps Java elements, or elements adapting to FileModel, to their linked UML elements. When
 * enabled, it also queues elements not yet in the model for synchronization.
 */
public class SourceUmlBridge extends AbstractBridge {

    private static final String BRIDGE_NAME = "src2uml";

    @Override
    public String getBridgeId() {
        return "src2uml";
    }

    @Override
    protected Object resolveElement(Object obj) {
        // Java elements take precedence; the FileModel adapter is only a fallback.
        Object element = AdapterUtil.getAdapter(obj, IJavaElement.class);

        if (element == null) {
            element = AdapterUtil.getAdapter(obj, FileModel.class);
        }
        return element;
    }

    @Override
    protected void collectFromDescriptor(LinkEnd descriptor, Set<Object> children, Set<Object> parents, LinkTaskGroup context) {
        // Only MODEL and DIAGRAM ends contribute; any other end type adds nothing here.
        switch (descriptor.getType()) {
            case MODEL:
            case DIAGRAM:
                String elemId = descriptor.getFragment();

                URI modelRelativeUri = URI.createURI(descriptor.getPath());
                // Passing false only finds a resource already in the manager's resource set, so an
                // end pointing at a model not in the set is skipped.
                Resource modelResource = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet().getResource(modelRelativeUri, false);
                if (modelResource != null) {
                    // The end's fragment is searched as a qualified name, and every match becomes
                    // a child.
                    Collection<NamedElement> namedElements = UMLUtil.findNamedElements(modelResource, elemId);
                    children.addAll(namedElements);

                    // With no match, the model's root package is offered as a parent, which the
                    // base class returns only if no end produced children.
                    if (namedElements.isEmpty()) {
                        org.eclipse.uml2.uml.Package umlPackage = UmlLabUtil.getRootPackage(modelResource);
                        if (umlPackage != null) {
                            parents.add(umlPackage);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected Collection<Object> collectElements(Object obj, Set<Object> children, Set<Object> parents, LinkTaskGroup context) {
        // The base result, children or else parents, is computed first so the linkage check below
        // inspects exactly what will be returned.
        Collection<Object> elems = super.collectElements(obj, children, parents, context);

        if (Activator.isEnabled()) {
            AbstractContextStructureBridge structureBridge =
                    org.eclipse.mylyn.context.core.ContextCore.getStructureBridge(obj);
            if (structureBridge != null) {
                linkContextElement(obj, context, elems, structureBridge);
            }
        }
        return elems;
    }

    // Queues the mapped element for synchronization unless it is already present in the model
    private void linkContextElement(Object obj, LinkTaskGroup context, Collection<Object> elems, AbstractContextStructureBridge structureBridge) {
        Package umlPackage = ContextModelUtil.loadContextModel(false);
        // A null task group, no context model, or an unresolved proxy package ends the call
        // without creating or changing any task.
        if ((context == null) || (umlPackage == null) || (umlPackage.eIsProxy())) {
            return;
        }
        String elemHandle = structureBridge.getHandleIdentifier(obj);
        IInteractionElement ctxElem = org.eclipse.mylyn.context.core.ContextCore.getContextManager().getElement(elemHandle);
        FileModel mappedElem = ctxElem == null ? null : ContextElementResolver.resolveElement(ctxElem);
        if (mappedElem != null) {
            // An existing task for the same package is reused, so queue state builds up across
            // calls; the task is handed to the group on every call.
            MappingTask mappingTask = findOrCreateMapping(context, umlPackage);
            context.addTask(mappingTask);

            boolean linked = false;
            // The element counts as linked when it no longer exists, or when some result is an
            // EObject in the context package's resource; results only from another model leave it
            // unlinked and queued for analysis.
            if (mappedElem.exists()) {
                for (Object elem : elems) {
                    if (((elem instanceof EObject)) && (((EObject) elem).eResource() == umlPackage.eResource())) {
                        linked = true;
                        break;
                    }
                }
            } else {
                linked = true;
            }

            if (linked) {
                mappingTask.unqueueElement(mappedElem);
            } else {
                mappingTask.queueElement(mappedElem);
            }
        }
    }

    private MappingTask findOrCreateMapping(LinkTaskGroup context, Package umlPackage) {
        for (LinkTaskGroup.LinkTask contextItem : (List<LinkTaskGroup.LinkTask>) (List) context.getTasks()) {
            if ((contextItem instanceof MappingTask)) {
                MappingTask mappingTask = (MappingTask) contextItem;
                if (mappingTask.getPackage() == umlPackage) {
                    return mappingTask;
                }
            }
        }
        return new MappingTask(umlPackage);
    }

    /**
     * Task for one package that holds context elements waiting for analysis. doneElements
     * remembers unqueued elements and queueElement ignores them, so an element once found linked
     * is not queued again by this task; pendingElements keeps insertion order.
     */
    private static final class MappingTask extends LinkTaskGroup.LinkTask<FileModel> {

        private final Collection<FileModel> pendingElements = new java.util.LinkedHashSet();
        private final Collection<FileModel> doneElements = new java.util.HashSet();
        private final Package umlPackage;

        public MappingTask(Package umlPackage) {
            this.umlPackage = umlPackage;
        }

        public void execute(IProgressMonitor monitor) {
            // Work starts at one unit per pending element and, if shouldRun passes, is resized to
            // ten per remaining element; shouldRun filters first, so if the filter removed 1 of 4
            // pending elements the budget would be 30 units.
            SubMonitor subMonitor = SubMonitor.convert(monitor, pendingElements.size());

            if (shouldRun()) {
                subMonitor.setWorkRemaining(10 * pendingElements.size());
                ContextElementResolver.analyzePackage(umlPackage, pendingElements, subMonitor);
            }

            subMonitor.done();
        }

        public String getName() {
            return "src2uml";
        }

        /**
         * The pending set goes through ResourceFilter.filterByRule before the emptiness check, so
         * the check sees the set as the filter leaves it; a proxy package never runs.
         */
        public boolean shouldRun() {
            if (umlPackage.eIsProxy()) {
                return false;
            }
            ResourceFilter.filterByRule(pendingElements, umlPackage);
            return !pendingElements.isEmpty();
        }

        protected void queueElement(FileModel mappedElement) {
            if (!doneElements.contains(mappedElement)) {
                pendingElements.add(mappedElement);
            }
        }

        protected void unqueueElement(FileModel mappedElement) {
            // add returns true only the first time, so an element already done is left alone, and
            // a later queueElement for it is ignored.
            if (doneElements.add(mappedElement)) {
                pendingElements.remove(mappedElement);
            }
        }

        public Package getPackage() {
            return umlPackage;
        }
    }
}
