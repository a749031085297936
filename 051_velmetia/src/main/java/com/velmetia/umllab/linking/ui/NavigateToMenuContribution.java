/*
 * Builds a dynamic "Navigate to" submenu for the current selection. fill resolves the selection to
 * a source end through the linking facade and gathers its linked ends. It adds, and links, extra
 * ends that collectUsageTargets finds on a stereotyped Usage, then adds one push item per element
 * type through addNavigationItem. When nothing useful was added it inserts a disabled placeholder,
 * with a different message for source-code selections. initialize must run before fill, since fill
 * reads the selection service from the stored locator.
 */
package com.velmetia.umllab.linking.ui;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkRange;
import com.velmetia.linking.LinkingFacade;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.linking.Messages;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.linking.ResourceUtil;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.umllab.linking.navigateto.NavigateToSearchHandler;
import com.velmetia.obf.search.ReferenceSearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Usage;

/**
 * Adds the "Navigate to" submenu to the context menu.
 */
public class NavigateToMenuContribution extends ContributionItem implements IWorkbenchContribution {

	/**
	 * Paths longer than this many characters are shortened in item labels; see addNavigationItem.
	 */
	private static final int MAX_PATH_LENGTH = 20;
	private IServiceLocator serviceLocator;

	public NavigateToMenuContribution() {
	}

	public NavigateToMenuContribution(String id) {
		super(id);
	}

	@Override
	public void initialize(IServiceLocator serviceLocator) {
		this.serviceLocator = serviceLocator;
	}

	@Override
	public boolean isDynamic() {
		// Returning true makes the workbench refill the item each time the menu is shown, so its
		// entries follow the current selection.
		return true;
	}

	@Override
	public void fill(Menu menu, int index) {

		// Without a selection service no selection can be read, so the menu is left as it is.
		final ISelectionService service = serviceLocator.getService(ISelectionService.class);
		if (service == null) {
			// Can't work
			return;
		}
		
		final Object selectedObject = NavigateToSearchHandler.getSelectedObject(service.getSelection());
		final LinkingFacade cache = LinkingPlugin.getInstance().getFacade();
		final LinkEnd sourceItem = cache.resolveEnd(selectedObject);
		final List<LinkEnd> targets = cache.getLinkedEnds(sourceItem);
		
		boolean persist = false;

		// Check for usages.
		Element element = AdapterUtil.getAdapter(selectedObject, Element.class);
		// element may be null; collectUsageTargets then returns an empty set, so
		// element.eResource() below is only reached for a Usage.
		final Collection<LinkEnd> usageItems = this.collectUsageTargets(element);
		if (!usageItems.isEmpty()) {
			targets.addAll(usageItems);
			
			// Link up.
			Resource resource = element.eResource();
			for (LinkEnd item : usageItems) {
				// Each usage end is also stored as a link from the selection's end, in the Usage's
				// resource.
				cache.createLink(resource, sourceItem, item);
			}
			
			persist = true;
		}
		
		if (persist) {
			// Sorting only happens when usage ends were added, and it uses the natural order of
			// LinkEnd.
			Collections.sort(targets);
		}

		// One menu item per ElementType: the first target of each kind in list order represents it.
		final Set<ElementType> targetDone = new LinkedHashSet<ElementType>();
		// An index of -1 means append, so items go after the menu's existing entries; each added
		// item moves the position on by one.
		int currentIndex = index == -1 ? menu.getItemCount() : index;
		
		boolean locationTarget = false;
		for (LinkEnd targetLink : targets) {
			// A failure on one target is logged and the loop goes on with the rest. A SOURCE
			// target sets locationTarget even when its type already has an item.
			try {
				if (!targetDone.contains(targetLink.getType())) {
					addNavigationItem(sourceItem, targetLink, menu, currentIndex++);
					targetDone.add(targetLink.getType());
				}
				if (targetLink.getType() == ElementType.SOURCE) {
					locationTarget = true;
				}
			} catch (Exception e) {
				StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Failed to add navigation target to \"Navigate To\" menu: %s", e, targetLink);
			}
		}
		
		// For a source-code selection, a disabled header is added only when no SOURCE target
		// exists. For any other selection, a placeholder is added when the menu is empty or holds
		// just the associate-document entry.
		if (sourceItem != null && sourceItem.getType() == ElementType.SOURCE) {
			if (!locationTarget) {
				MenuItem menuHeader = new MenuItem(menu, SWT.PUSH, currentIndex);
				menuHeader.setText(Messages.NavigationTargetsContributionItem_1);
				menuHeader.setEnabled(false);
			}					
		} else if (menu.getItemCount() == 0 || hasAssociateDocumentItem(menu)) {
			MenuItem noTargetsFoundMenuItem = new MenuItem(menu, SWT.PUSH, currentIndex);
			noTargetsFoundMenuItem.setText(Messages.NavigationTargetsContributionItem_0);
			noTargetsFoundMenuItem.setEnabled(false);
		}		
	}
	
	/**
	 * Returns an empty set unless the element is a Usage with the "ArchitectureReview::UsageCount"
	 * stereotype and non-empty "couplingQualifiers". Each coupling yields a MODEL end for its qualifier, and
	 * each of its occurrences a SOURCE range.
	 */
	private Collection<LinkEnd> collectUsageTargets(Element element) {
		// A null element also fails this test, so callers may pass the result of an adapter lookup
		// that failed.
		if (!(element instanceof Usage)) {
			return Collections.emptySet();
		}
		
		Usage usage = (Usage) element;
		Stereotype usageCount = usage.getAppliedStereotype("ArchitectureReview::UsageCount");
		if (usageCount == null) {
			return Collections.emptySet();
		}
		
		EObject stereotypeApp = usage.getStereotypeApplication(usageCount);
		// Features are looked up by name on the stereotype application's EClass, so this code
		// depends on the profile's attribute names.
		EClass ucEClass = stereotypeApp.eClass();
		
		@SuppressWarnings("unchecked")
		EList<EObject> qualifiers = (EList<EObject>) stereotypeApp.eGet(ucEClass.getEStructuralFeature("couplingQualifiers"));
		if (qualifiers.isEmpty()) {
			return Collections.emptySet();
		}
		
		List<LinkEnd> targets = new ArrayList<LinkEnd>();
		
		EClass cqEClass = null;
		EClass ooEClass = null;

		EStructuralFeature qualifierFeature = null;
		EStructuralFeature occurrencesFeature = null;
		
		EStructuralFeature locationFeature = null;
		EStructuralFeature startFeature = null;
		EStructuralFeature endFeature = null;
		
		EStructuralFeature sourceFeature = null;
		EStructuralFeature targetFeature = null;
		
		for (EObject coupling : qualifiers) {
			// The feature handles are looked up once, from the first coupling, and reused for all
			// later ones. This assumes every coupling has the same EClass; occurrences are handled
			// the same way below.
			if (ooEClass == null) {
				ooEClass = coupling.eClass();
				
				qualifierFeature = ooEClass.getEStructuralFeature("qualifier");
				occurrencesFeature = ooEClass.getEStructuralFeature("occurrences");
			}
			
			Element targetElement = (Element) coupling.eGet(qualifierFeature);
			LinkEnd linkItem = new LinkEnd();
			linkItem.setType(ElementType.MODEL);
			// The qualifier becomes a MODEL end at its resource URI, with its qualified name as
			// fragment when it is a NamedElement.
			linkItem.setPath(ResourceUtil.getResourceUri(targetElement));
			
			if (targetElement instanceof NamedElement) {
				linkItem.setFragment(((NamedElement) targetElement).getQualifiedName());
			}
			
			targets.add(linkItem);
			
			@SuppressWarnings("unchecked")
			EList<EObject> occurrences = (EList<EObject>) coupling.eGet(occurrencesFeature);
			if (occurrences.isEmpty()) {
				// Nothing more to do.
				continue;
			}
			
			for (EObject occurrence : occurrences) {
				if (cqEClass == null) {
					cqEClass = occurrence.eClass();
					
					locationFeature = cqEClass.getEStructuralFeature("location");
					startFeature = cqEClass.getEStructuralFeature("start");
					endFeature = cqEClass.getEStructuralFeature("end");
					
					sourceFeature = cqEClass.getEStructuralFeature("sourceElement");
					targetFeature = cqEClass.getEStructuralFeature("targetElement");
				}
				
				LinkRange locationItem = new LinkRange();
				locationItem.setType(ElementType.SOURCE);
				// Each occurrence becomes a SOURCE range: its location string is the path, and its
				// start and end values bound the range.
				locationItem.setPath((String) occurrence.eGet(locationFeature));

				locationItem.setStart((Integer) occurrence.eGet(startFeature));
				locationItem.setEnd((Integer) occurrence.eGet(endFeature));
				targets.add(locationItem);
			}
		}
		
		return targets;
	}
	
	
	/**
	 * 
	 * @param menu
	 * @return true if it has an "Associate Document with Selection" item
	 */
	private boolean hasAssociateDocumentItem(Menu menu) {
		//FIXME look for localized text then too
		boolean result = false;
		// Matches only a menu with exactly two items whose second label equals the English text,
		// ignoring case, so a translated label does not match.
		if (menu.getItemCount() == 2 &&
				"Associate Document with Selection".equalsIgnoreCase(menu.getItem(1).getText())) {
			result = true;
		}
		
		return result;
	}

	private void addNavigationItem(final LinkEnd sourceItem, final LinkEnd targetItem, Menu menu, int index) {
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH, index);

		// Example: a 25-character path keeps its last 20 characters behind "...", giving a
		// 23-character suffix. The label then reads as the type's string form followed by that
		// suffix in parentheses.
		String suffix = targetItem.getPath();
		if (suffix.length() > MAX_PATH_LENGTH) {
			suffix = "..." + suffix.substring(suffix.length() - MAX_PATH_LENGTH, suffix.length() );
		}
		
		menuItem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE));
		menuItem.setText(targetItem.getType() + " (" + suffix + ")");

		// Selecting the item starts a background ReferenceSearchQuery built from the captured
		// source end.
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				NewSearchUI.runQueryInBackground(new ReferenceSearchQuery(sourceItem));
				LinkingPlugin.getInstance().getFacade().removeEnd(targetItem);
			}
		});
	}
}
