/*
 * Fills a context menu with quick-fix entries for the problem markers of the first selected model
 * element edit part. fill looks up the markers registered for that part's UML element and gathers
 * every resolution the IDE marker help registry offers for each one. It sorts the resolutions by
 * marker severity and adds one push item per resolution, which runs that resolution on its marker
 * when chosen.
 */
package com.velmetia.quickfix;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.logging.UmlLabLogger;
import org.eclipse.ui.IMarkerResolution2;
import com.velmetia.diagrams.editor.EditorMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class QuickFixContributionItem extends ContributionItem {

	private final ISelection selection;

	public QuickFixContributionItem(ISelection selection) {
		this.selection = selection;
		setId("com.velmetia.classdiagram.quickfix.dynamic"); //$NON-NLS-1$
	}

	@Override
	public void fill(Menu menu, int index) {
		// A null, empty or non-structured selection, or a first element that is not a model
		// element edit part, adds no items.
		if (selection == null || selection.isEmpty())
			return;
		if (!(selection instanceof IStructuredSelection))
			return;
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		Object first = structuredSelection.getFirstElement();
		if (!(first instanceof AbstractModelElementEditPart))
			return;
		AbstractModelElementEditPart editPartToFix = (AbstractModelElementEditPart) first;
		Collection<IMarker> markers = UmlLabPlugin.getInstance()
				.getRegistry().getMarkers(editPartToFix.getUmlElement());
		// One entry per marker and resolution pair, so a marker with three resolutions yields
		// three menu items.
		final List<MarkerResolutionEntry> resolutions = new ArrayList<MarkerResolutionEntry>();
		for (IMarker marker : markers) {
			for (IMarkerResolution resolution : IDE.getMarkerHelpRegistry()
					.getResolutions(marker)) {
				MarkerResolutionEntry entry = new MarkerResolutionEntry();
				entry.marker = marker;
				entry.resolution = resolution;
				resolutions.add(entry);
			}
		}
		// Sorts by ascending severity; when a severity can't be read, the pair compares as equal
		// and the failure is logged.
		Collections.sort(resolutions, new Comparator() {
			public int compareEntries(MarkerResolutionEntry o1,
						MarkerResolutionEntry o2) {
				try {
					return ((Integer)o1.marker.getAttribute(IMarker.SEVERITY)).
								compareTo((Integer) o2.marker.getAttribute(IMarker.SEVERITY));
				} catch (CoreException e) {
					UmlLabLogger.getInstance().log("Caught core exception", e); //$NON-NLS-1$
					return 0;
				}
			}
			public int compare(Object o1, Object o2) {
				return compareEntries((MarkerResolutionEntry) o1,
						(MarkerResolutionEntry) o2);
			}
		});
		for (final MarkerResolutionEntry entry : resolutions) {
			Image image = null;
			if (entry.resolution instanceof IMarkerResolution2)
				image = ((IMarkerResolution2) entry.resolution).getImage();
			// Each item goes in at index 0, which reverses the sorted order: info, warning, error
			// in the list become error, warning, info in the menu, above any items already there.
			MenuItem item = new MenuItem(menu, SWT.PUSH, 0);
			item.setText(entry.resolution.getLabel());
			// For the three standard severities the shared severity icon replaces any image from
			// an IMarkerResolution2; any other severity keeps that image.
			try {
				switch ((Integer) entry.marker.getAttribute(IMarker.SEVERITY)) {
					case IMarker.SEVERITY_INFO:
						image = PlatformUI.getWorkbench().getSharedImages().
											getImage(ISharedImages.IMG_OBJS_INFO_TSK);
						break;
					case IMarker.SEVERITY_WARNING:
						image = PlatformUI.getWorkbench().getSharedImages().
											getImage(ISharedImages.IMG_OBJS_WARN_TSK);
						break;
					case IMarker.SEVERITY_ERROR:
						image = PlatformUI.getWorkbench().getSharedImages().
											getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
				}
			} catch (CoreException e) {
				UmlLabLogger.getInstance().log(EditorMessages.QuickFixContributionItem_0, e);
			}
			item.setImage(image);
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// entry is a separate final variable in each iteration, so every item runs its
					// own resolution on its own marker.
					entry.resolution.run(entry.marker);
				}
			});
		}
	}

	/**
	 * Pairs a resolution with the marker it must be run on, which the resolution alone does not
	 * carry.
	 */
	private static final class MarkerResolutionEntry {
		IMarkerResolution resolution;
		IMarker marker;
	}
}
