/*
 * Shows the validation constraints that apply to a UML package as a checkable, filterable tree.
 * The tree's roots are one node per profile with rule stereotypes, a category for constraint
 * descriptors, and a category for UML2 validate methods grouped by type name. The check boxes read
 * and write enablement in the root package's ConstraintSettings. Checking any node switches every
 * leaf below it and then persists the settings once. Selecting a node shows its message or
 * description in a wrapping draw2d label beneath the tree. createControls must run before setInput
 * or refresh, because those use the tree, the content provider and the message figure that it
 * builds.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.obf.association.CheckboxTreePanel;
import com.velmetia.obf.validation.ConstraintUtils;
import com.velmetia.obf.validation.OclConstraintValidator;
import com.velmetia.obf.figures.WrappingLabel;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.properties.UmlLabelProvider;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.obf.matching.PatternFilter;
import com.velmetia.diagrams.filter.FilteredTree;
import com.velmetia.umllab.constraintconfig.ConstraintSettings;
import com.velmetia.umllab.constraintconfig.SettingsAdapterFactory;
import com.velmetia.umllab.validation.ConfigurableUMLValidator;
import com.velmetia.umllab.validation.ValidationScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.emf.validation.service.IConstraintDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPlugin;

/**
 * The Constraints property sheet for UML packages.  It displays the
 * available constraints in the context of the model's profiles.
 */
public class ConstraintsPropertySection2 extends ElementPropertySection<Package> {

	/**
	 * Help text for the root nodes (profiles and the two category strings), filled as a side
	 * effect of getChildren(ROOT_MARKER) and read by updateMessage(); other nodes have no entry.
	 */
	private Map<Object, String> descriptions;
	/**
	 * Built in createControls. updateMessage reads it without a null check, so refresh must not
	 * run before the controls exist.
	 */
	private CheckboxTreePanel<Object> constraintTree;
	/**
	 * One provider serves both the viewer and CheckStateListener.collectLeaves, so the check logic
	 * walks exactly the tree the user sees.
	 */
	private ConstraintTreeContent treeContent;
	/**
	 * Holds at most one WrappingLabel: updateMessage removes every child before it adds a new
	 * label.
	 */
	private Figure messageFigure;
	/**
	 * Compared by identity in updateMessage so that a repeated selection event does not rebuild
	 * the label.
	 */
	private Object lastSelection;

	/**
	 * Used both as a tree label provider (description only) and as a filter accessor (description
	 * plus message pattern).
	 */
	private static class ConstraintDescriptorLabels
			implements UmlLabelProvider.LabelTextProvider<IConstraintDescriptor>,
			           PatternFilter.Accessor<IConstraintDescriptor> {

		public String getDescription(IConstraintDescriptor descriptor) {
			return descriptor.getDescription();
		}
		
		// Remove periods and commas
		public String getDisplayText(IConstraintDescriptor descriptor) {
			String description = getDescription(descriptor);
			String message = descriptor.getMessagePattern();
			// The two strings are joined with no separator before punctuation is removed. For
			// example, "Name set." and "Missing, name" become "Name setMissing name".
			return (description + message).replaceAll("[\\.,]", "");
		}

		public Class<IConstraintDescriptor> getType() {
			return IConstraintDescriptor.class;
		}
		
		@Override
		public String getText(IConstraintDescriptor element) {
			return getDescription(element);
		}
		
		@Override
		public String getName(Object element) {
			// The filter's entry point. It casts without checking, so it only works on
			// IConstraintDescriptor elements.
			return getDisplayText((IConstraintDescriptor) element);
		}
	}
	
	/**
	 * Only a filter accessor: the constraint's name joined to its "Description" body, with periods
	 * and commas removed.
	 */
	private static class ConstraintLabels implements PatternFilter.Accessor<Constraint> {

		// Remove periods and commas
		public String getDisplayText(Constraint constraint) {
			
			String description = ConstraintUtils.getBody(constraint, "Description");
			// Same punctuation stripping as the other accessors, so a filter pattern does not have
			// to match those characters.
			return (constraint.getName() + description).replaceAll("[\\.,]", "");
		}
		
		public Class<Constraint> getType() {
			return Constraint.class;
		}
		
		@Override
		public String getName(Object element) {
			return getDisplayText((Constraint) element);
		}
	}
	
	/**
	 * Derives labels from reflective validate methods. The name is split at "_validate" into the
	 * part before it, the operation context, and the part after it, the constraint name.
	 */
	private static class MethodLabels implements UmlLabelProvider.LabelTextProvider<Method>,
	                                     PatternFilter.Accessor<Method> {
		
		public String getMethodLabel(Method constraint) {
			return getConstraintName(constraint);
		}

		// Remove periods and commas
		public String getDisplayText(Method constraint) {
			// Worked example: for validateNamedElement_validateHasNoQualifiedName the label is
			// "HasNoQualifiedName". The diagnostic text is appended, and the result has its
			// periods and commas removed.
			return (getMethodLabel(constraint) + getDiagnosticText(constraint)).replaceAll("[\\.,]", "");
		}
		
		public Class<Method> getType() {
			return Method.class;
		}
		
		/**
		 * Extracts or synthesizes a generic diagnostic message pattern
		 * for a constraint.
		 * If there is a suitable key of the form <code>_UI_<i>context</i>_<i>name</i>_diagnostic</code>
		 * in the message bundle, then that is the message pattern.  Otherwise, the message pattern
		 * is just <code> "<i>context</i>::<i>name</i>"</code>.
		 * 
		 * @param method a constraint method
		 * @return its diagnostic message pattern
		 */
		public static String getDiagnosticText(Method method) {
			// The context is cut from the method name. A name without "_" after the "validate"
			// prefix makes the substring call throw StringIndexOutOfBoundsException.
			String context = getOperationName(method);
			String name = getConstraintName(method);
			
			try {
				String key = new StringBuilder("_UI_").append(context)
					.append("_").append(name).append("_diagnostic").toString();

				// The key is, for example, "_UI_NamedElement_HasNoQualifiedName_diagnostic". If
				// the bundle lacks the key, getString throws MissingResourceException and
				// "NamedElement::HasNoQualifiedName" is returned instead.
				return UMLPlugin.getPlugin().getString(key, true);
			} catch (MissingResourceException e) {
				// Fall back to a synthesized message
				return new StringBuilder(context).append("::").append(name).toString();
			}
		}

		private static String getOperationName(Method method) {
			// Drops the eight characters of "validate" and keeps the rest up to the first
			// underscore.
			String result = method.getName().substring("validate".length());
			return result.substring(0, result.indexOf('_'));
		}

		private static String getConstraintName(Method method) {
			String methodName = method.getName();
			int index = methodName.indexOf("_validate");

			// Without "_validate", the whole method name serves as the constraint name.
			if (index != -1) {
				return methodName.substring(index + "_validate".length());
			}
			
			return methodName;
		}

		@Override
		public String getName(Object element) {
			return getDisplayText((Method) element);
		}
		
		@Override
		public String getText(Method element) {
			return getMethodLabel(element);
		}
	}
	
	/**
	 * Only a label provider. Profile roots read as "Profile: 'name'" in the tree.
	 */
	private static class ProfileLabels implements UmlLabelProvider.LabelTextProvider<Profile> {

		public String getProfileLabel(Profile profile) {
			return new StringBuilder("Profile: '").append(profile.getName()).append("'").toString();
		}
		
		public Class<Profile> getType() {
			return Profile.class;
		}
		
		@Override
		public String getText(Profile element) {
			return getProfileLabel(element);
		}
	}
	
	/**
	 * An inner class, so refresh can read the outer getPackage and getChildren can write the outer
	 * descriptions map.
	 */
	private class ConstraintTreeContent implements FilteredTree.ItemProvider<Object>, ITreeContentProvider {
		/**
		 * The category nodes are these exact String instances. getChildren, getParent and
		 * hasChildren compare them with ==, which works because the viewer hands back the same
		 * objects.
		 */
		private static final String UML2_CATEGORY = "UML2 built-in constraints";
		private static final String UML_LAB_CATEGORY = "UML Lab built-in constraints";
		
		// values are the constraint methods for each key
		private final Map<String, Collection<Method>> uml2Constraints = ConfigurableUMLValidator.getValidateMethodsByType();
		/**
		 * A LinkedHashMap, so profile root nodes appear in the order the validator returns them.
		 */
		private final Map<Profile, Collection<Stereotype>> stereotypesByProfile = new java.util.LinkedHashMap<Profile, Collection<Stereotype>>();
		/**
		 * A LinkedHashSet drops repeated descriptors and keeps their discovery order.
		 */
		private final Collection<IConstraintDescriptor> labConstraints = new java.util.LinkedHashSet<IConstraintDescriptor>();
		
		public ConstraintTreeContent() {
		}
		
		public void dispose() {
		}

		/**
		 * JFace calls this when setInput runs. A null input leaves the cached content untouched.
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			if (newInput == null) {
				return;
			}

			refresh();
		}
		
		/**
		 * Reloads only the package-dependent parts. uml2Constraints is filled once when the object
		 * is built and never reloaded.
		 */
		private void refresh() {
			stereotypesByProfile.clear();
			stereotypesByProfile.putAll(OclConstraintValidator.getRuleStereotypesByProfile(getPackage()));
			
			labConstraints.clear();
			labConstraints.addAll(ConstraintUtils.findValidators());
		}

		/**
		 * Gives the filter a flat list of leaves only: validate methods, stereotype-owned rules
		 * and descriptors. Category, profile and stereotype nodes are never included.
		 */
		public Collection<Object> getItems() {
			Collection<Object> result = new ArrayList<Object>();
			
			// Built-in UML2 constraints
			for (Collection<Method> next : uml2Constraints.values()){
				result.addAll(next);
			}
			
			// UML profile constraints
			Iterator<Collection<Stereotype>> iter = stereotypesByProfile.values().iterator();
			while (iter.hasNext()){
				Iterator<Stereotype> iter2 = iter.next().iterator();
				while (iter2.hasNext()){
					Stereotype nextStereotype = iter2.next();
					result.addAll(nextStereotype.getOwnedRules());
				}
			}

			// UML Lab constraints
			result.addAll(labConstraints);
			
			return result;
		}
		
		@Override
		public Object[] getElements(Object parent) {
			// The viewer's input is ROOT_MARKER, so the top-level elements are the root children.
			return getChildren(parent);
		}
		
		public Object[] getChildren(Object parentElement) {
			if (parentElement == ROOT_MARKER) {
				Collection<Object> roots = new java.util.ArrayList<Object>();
				
				// Root order is profiles, then the UML Lab category, then the UML2 category. Empty
				// groups get no node. descriptions is filled only here, so root help text exists
				// once the viewer has asked for the roots.
				if (!stereotypesByProfile.isEmpty()) {
					for (Profile next : stereotypesByProfile.keySet()) {
						String description = String.format(
								"These constraints are contributed by the UML Profile '%s'.",
								next.getName());
						descriptions.put(next, description);
						roots.add(next);
					}
				}
				if (!labConstraints.isEmpty()) {
					descriptions.put(
							UML_LAB_CATEGORY,
							"These constraints are contributed programmatically by UML Lab.");
					roots.add(UML_LAB_CATEGORY);
				}
				if (!uml2Constraints.isEmpty()) {
					descriptions.put(
							UML2_CATEGORY,
							"These constraints are contributed by the UML Meta Model.");
					roots.add(UML2_CATEGORY);
				}
								
				return roots.toArray();
			}
			
			if (parentElement == UML2_CATEGORY) {
				return uml2Constraints.keySet().toArray();
			}
			
			if (parentElement == UML_LAB_CATEGORY) {
				return labConstraints.toArray();
			}
			
			// Type-name keys under the UML2 category. They are matched with equals, because the
			// keys are Strings.
			if (uml2Constraints.containsKey(parentElement)) {
				return uml2Constraints.get(parentElement).toArray();
			}
			
			if (stereotypesByProfile.containsKey(parentElement)) {
				return stereotypesByProfile.get(parentElement).toArray();
			}
			
			if (parentElement instanceof Stereotype) {
				return ((Stereotype) parentElement).getOwnedRules().toArray();
			}
			
			// Leaves return null rather than an empty array; collectLeaves uses this to tell a
			// leaf apart. A stereotype with no rules returns an empty array, so checking it
			// enables nothing.
			return null;
		}

		@Override
		public Object getParent(Object element) {
			// Mirrors getChildren so the viewer can expand the path to a leaf found by the filter.
			if (element == ROOT_MARKER) {
				return null;
			}
			
			if (element == UML2_CATEGORY || element == UML_LAB_CATEGORY || stereotypesByProfile.containsKey(element)) {
				return ROOT_MARKER;
			}
			
			if (uml2Constraints.containsKey(element)) {
				return UML2_CATEGORY;
			}
			
			if (element instanceof Stereotype) {
				return ((Stereotype) element).getProfile();
			}
			
			if (element instanceof Constraint) {
				return ((Constraint) element).getContext();
			}
			
			if (element instanceof IConstraintDescriptor) {
				return UML_LAB_CATEGORY;
			}
			
			// A Method matches none of the branches above, so this linear scan over every type's
			// methods finds its type key.
			for (Map.Entry<String, Collection<Method>> next : uml2Constraints.entrySet()) {
				if (next.getValue().contains(element)) {
					return next.getKey();
				}
			}
			
            return null;
        }
        
		/**
		 * Must agree with getChildren, or the viewer shows expand arrows that lead nowhere.
		 */
		public boolean hasChildren(Object element) {
			if (element == ROOT_MARKER) {
				return !(stereotypesByProfile.isEmpty()
						&& labConstraints.isEmpty()
						&& uml2Constraints.isEmpty()
				);
			}
			
			if (element == UML2_CATEGORY) {
				return !uml2Constraints.isEmpty();
			}
			
			if (element == UML_LAB_CATEGORY) {
				return !labConstraints.isEmpty();
			}
			
			if (uml2Constraints.containsKey(element)) {
				return uml2Constraints.get(element).size() > 0;
			}
			
			if (stereotypesByProfile.containsKey(element)) {
				return stereotypesByProfile.get(element).size() > 0;
			}
			
			if (element instanceof Stereotype) {
				return ((Stereotype) element).getOwnedRules().size() > 0;
			}
			
			return false;
		}
		
	}
	
	/**
	 * Without an input package there are no settings, so every node shows as unchecked.
	 */
	private class EnablementFilter implements CheckboxTreePanel.CheckedSource {
		
		@Override
		public boolean isChecked2(Object element) {
			ConstraintSettings enablementModel = getEnablementModel();
			if (enablementModel != null) {
				return enablementModel.isEnabled(element);
			}
			
			return false;
		}
		
	}
	
	/**
	 * Turns a check on any node into per-leaf enablement changes. When there is no package, the
	 * click changes no settings.
	 */
	private class CheckStateListener implements ICheckStateListener {
		
		public void checkStateChanged(CheckStateChangedEvent event) {
			ConstraintSettings enablementModel = getEnablementModel();
			if (enablementModel == null) {
				return;
			}
			
			Object element = event.getElement();
			
			boolean isChecked = event.getChecked();
			
			// A set, so a leaf reached twice is updated only once.
			Set<Object> leaves = new LinkedHashSet<Object>();
			collectLeaves(element, leaves);
			
			for (Object leaf : leaves) {
				enablementModel.setEnabled(leaf, isChecked);
			}
			
			// Persists once, after all leaves are updated, rather than once per leaf.
			enablementModel.write();
		}
		
		/**
		 * Recursive depth-first walk. For example, checking the UML2 category visits every type
		 * key and then every method under it.
		 */
		private void collectLeaves(Object element, Set<Object> result) {
			Object[] children = treeContent.getChildren(element);
			
			if (children != null) {
				for (Object next : children) {
					collectLeaves(next, result);
				}
			} else {
				result.add(element);
			}
		}
		
	}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		// Must exist before the tree is created, because setInput(ROOT_MARKER) below calls
		// getChildren, which writes to this map.
		this.descriptions = new HashMap<Object, String>();
		ConstraintDescriptorLabels constraintDescriptorLabels = new ConstraintDescriptorLabels();
		MethodLabels methodLabels = new MethodLabels();
		
		// The descriptor and method label objects are shared between the label providers and the
		// filter accessors. Profiles get only a label provider, and model Constraints get only a
		// filter accessor.
		List<UmlLabelProvider.LabelTextProvider<?>> trainingWheels = new ArrayList<UmlLabelProvider.LabelTextProvider<?>>();
		List<PatternFilter.Accessor<?>> trainingWheels2 = new ArrayList<PatternFilter.Accessor<?>>();
		trainingWheels.add(constraintDescriptorLabels);
		trainingWheels.add(methodLabels);
		trainingWheels.add(new ProfileLabels());
		
		trainingWheels2.add(constraintDescriptorLabels);
		trainingWheels2.add(new ConstraintLabels());
		trainingWheels2.add(methodLabels);
		
		treeContent = new ConstraintTreeContent();
		final TabbedPropertySheetWidgetFactory widgetFactory = this.getWidgetFactory();
		Composite selectionComposite = this.getWidgetFactory().createComposite(parent);
		GridLayout selectionLayout = new GridLayout();
		selectionLayout.numColumns = 2;
		selectionComposite.setLayout(selectionLayout);
		
		// The panel gets the content, the filter accessors, the labels, the check-state source and
		// the listener that persists changes.
		this.constraintTree = new CheckboxTreePanel<Object>(selectionComposite, "Constraints", treeContent,
				trainingWheels2, new UmlLabelProvider(trainingWheels), new EnablementFilter(),
				new CheckStateListener()) {

			// The core's filtered tree has no selection buttons, so this answer is its own.
			protected boolean showSelectionButtons() {
				return false;
			}

			@Override
			protected FormToolkit createToolkit() {
				// Uses the property sheet's widget factory, so the tree's widgets match the rest
				// of the page.
				return widgetFactory;
			}
        };
        
        this.constraintTree.setInitialText("type filter text");  
        
        this.constraintTree.getViewer()
        	.addSelectionChangedListener(
        		new ISelectionChangedListener() {

        			/* (non-Javadoc)
        			 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
        			 */
        			public void selectionChanged(SelectionChangedEvent event) {
        				ConstraintsPropertySection2.this.updateMessage();
        			}
        		});

        // Triggers inputChanged, and so the first refresh, then requests the root children that
        // fill descriptions.
        this.constraintTree.getViewer().setInput(FilteredTree.ItemProvider.ROOT_MARKER);
        
        // Create controls for displaying the contents of the selected constraint
        
		Composite detailsComposite = this.getWidgetFactory().createComposite(parent);
		detailsComposite.setLayout(new GridLayout());
        
        // A plain SWT Canvas that hosts a draw2d LightweightSystem, so the wrapping label can be
        // drawn as a figure.
        org.eclipse.swt.widgets.Canvas messageBox = new org.eclipse.swt.widgets.Canvas(detailsComposite, SWT.NONE);
        messageBox.setBackground(detailsComposite.getBackground());
        messageBox.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        this.messageFigure = new Figure();
        this.messageFigure.setLayoutManager(new org.eclipse.draw2d.GridLayout(1, false));
        new LightweightSystem(messageBox).setContents(this.messageFigure);
        
        Composite actionComposite = this.getWidgetFactory().createComposite(detailsComposite);
        actionComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        actionComposite.setLayout(new GridLayout(2, false));
        Button runButton = this.getWidgetFactory().createButton(actionComposite, "Validate Now", SWT.NONE);
        runButton.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, true, true, 1, 1));
        runButton.setToolTipText("Run validation now");
        runButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Validates from the model root, so the whole model is checked even when a nested
				// package is selected.
				Package package_ = ClassifierUtil.getRootPackage(getPackage());
		        
		        if (package_ != null) {
		            ValidationScheduler.validate(package_);
		        }
			}});
       
        this.constraintTree.refresh();
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		this.loadElements(selection, Package.class, Element.class);
		
		// These are null until createControls has run. Until then only the element list is loaded.
		if (this.treeContent != null && this.constraintTree != null) {
			this.treeContent.refresh();
			this.constraintTree.refresh();
			this.updateMessage();
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		
		this.updateMessage();
	}

	/**
	 * Picks the message from the node type: descriptor message pattern, constraint "Description"
	 * body, method diagnostic text, or root description. Other nodes, such as stereotypes and type
	 * keys, leave the panel empty.
	 */
	private void updateMessage() {
		ISelection selection = this.constraintTree.getSelection();
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		
		Object newSelection = ((IStructuredSelection) selection).getFirstElement();
		if (this.lastSelection == newSelection) {
			return;
		}
		
		this.lastSelection = newSelection;
		// Copies the children to an array first, so the loop does not walk the list it is removing
		// from.
		for(Object next : this.messageFigure.getChildren().toArray()) {
			this.messageFigure.remove((IFigure) next);
		}
		
		// An empty selection still clears the old label above and records null as the last
		// selection.
		if (newSelection == null) {
			return;
		}
		
		String message;
		if (newSelection instanceof IConstraintDescriptor) {
			message = ((IConstraintDescriptor) newSelection).getMessagePattern();
		} else if (newSelection instanceof Constraint) {
			message = ConstraintUtils.getBody((Constraint) newSelection, "Description");
		} else if (newSelection instanceof Method) {
			message = MethodLabels.getDiagnosticText((Method) newSelection);
		} else if (descriptions.containsKey(newSelection)) {
			message = descriptions.get(newSelection);
		} else {
			return;
		}
				
		WrappingLabel messageView = new WrappingLabel();
		messageView.setMessage(message);
		
		this.messageFigure.add(messageView, new org.eclipse.draw2d.GridData(SWT.FILL, SWT.BEGINNING, true, false));
	}
	
	@Override
	public boolean shouldUseExtraSpace() {
		return true;
	}
	
	/**
	 * Obtains the package element that is the input to this property sheet.
	 * 
	 * @return the package modeled element, or <code>null</code> if it is unavailable
	 */
	private Package getPackage() {
		// Resolves to the root package of the first selected element, so getEnablementModel
		// returns the same settings whichever nested element is selected.
		return elements.isEmpty() ? null
				: ClassifierUtil.getRootPackage((Element) elements.get(0));
	}
	
	/**
	 * Obtains the enablement model for the input package.
	 * 
	 * @return the enablement model, or <code>null</code> if the
	 *         input package is not available
	 * 
	 * @see #getPackage()
	 */
	private ConstraintSettings getEnablementModel() {
		// Returns null when there is no input. EnablementFilter and CheckStateListener both handle
		// that null.
		ConstraintSettings result = null;
		
		Package package_ = this.getPackage();
		if (package_ != null) {
			result = SettingsAdapterFactory.settingsOf(package_);
		}
		
		return result;
	}

}
