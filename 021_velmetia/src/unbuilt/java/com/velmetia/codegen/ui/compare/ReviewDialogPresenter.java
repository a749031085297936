/*
 * Shows the differences between original and generated files in a compare dialog and returns the
 * reviewer's choice. The constructor builds a review editor input with one node per difference.
 * show prepares that input and opens the dialog on the display thread, while the dialog buttons
 * and the editor input's OK and cancel handlers write the chosen outcome back through setResult.
 * showAndGetResult then logs a warning listing the affected files, unless the comparison is
 * silent, and returns that outcome.
 */
package com.velmetia.codegen.ui.compare;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.internal.CompareDialog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.diff.DifferenceSet;
import com.velmetia.obf.comparison.ComparisonModel;
import com.velmetia.obf.review.DefaultReviewResult;
import com.velmetia.obf.review.ReviewResult;
import com.velmetia.obf.logging.ErrorLogger;
import com.velmetia.obf.logging.LogLevel;
import com.velmetia.obf.ui.ShellProvider;

public class ReviewDialogPresenter {
	
	/**
	 * Compare dialog that adds an optional alternate button and a cancel button, both labelled
	 * from the review configuration.
	 */
	private final class ReviewDialog extends CompareDialog {
		private ReviewDialog(Shell shell, CompareEditorInput editorInput) {
			super(shell, editorInput);
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			
			// The alternate button, mapped to YES_ID, appears only when the model defines an
			// alternate result.
			ReviewResult alternativeResult = getConfiguration().getAlternateResult();
			if (alternativeResult != null) {
				createButton(parent, IDialogConstants.YES_ID, alternativeResult.getLabel(), false);
			}
			createButton(parent, IDialogConstants.CANCEL_ID, getConfiguration().getCancelLabel(), false);
		}
		
		private ReviewConfiguration getConfiguration() {
			return (ReviewConfiguration) editorInput.getCompareConfiguration();
		}
		
		@Override
		protected void buttonPressed(int buttonId) {
			// YES_ID is handled here because the base dialog has no notion of the alternate
			// result; every other id goes to the base dialog.
			if (IDialogConstants.YES_ID == buttonId) {
				ReviewResult alternateResult = getConfiguration().getAlternateResult();
				setResult(alternateResult);
				close();
			} else {
				super.buttonPressed(buttonId);
			}
		}
		
	}

	/**
	 * Starts as a default result, which is what gets returned if nothing calls setResult.
	 */
	private ReviewResult result = new DefaultReviewResult();
	private final ReviewEditorInput editorInput;
	private final DifferenceSet differenceSet;
	private final ComparisonModel comparison;

	public ReviewDialogPresenter(DifferenceSet set, ComparisonModel c) {
		this.differenceSet = set;
		this.comparison = c;
		ReviewConfiguration config = new ReviewConfiguration(comparison);
		editorInput = new ReviewEditorInput(differenceSet, this, config);
		// Each difference becomes one child node under the input's root.
		for (Difference d : differenceSet.getDifferences()) {
			editorInput.addDifference(d);
		}
	}

	public void setResult(ReviewResult result) {
		this.result = result;
	}

	public void show() {
		// syncExec runs the block on the display thread and waits for it, so showAndGetResult
		// reads result only after dialog.open() returns.
		ShellProvider.getStandardDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				try {
					// Prepares the compare input through prepareInput before the dialog is built.
					editorInput.run(new NullProgressMonitor());
				} catch (InterruptedException | InvocationTargetException e) {
					//just go on
				}
				Shell shell = ShellProvider.getActiveShell();
				CompareDialog dialog = new ReviewDialog(shell, editorInput);
				dialog.open();
				
			}
		});
	}

	public ReviewResult showAndGetResult() {
		show();
		// Sorts a copy, leaving the order in the difference set untouched.
		List<Difference> orderedDifferences = new ArrayList<>(differenceSet.getDifferences());
		Collections.sort(orderedDifferences, new Comparator() {
			
			public int compareDifferences(Difference o1, Difference o2) {
				int compareResult = o1.getFile().getFullPath().toString().compareTo(o2.getFile().getFullPath().toString());
				// Negated, so full paths sort in descending order, e.g. "/b/Y.java" comes before
				// "/a/X.java".
				return compareResult  * -1;
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareDifferences((Difference) o1, (Difference) o2);
			}
		});
		// One warning status per affected file, grouped under a single multi-status entry.
		if (!comparison.isSilent()) {
			List<Status> status = new ArrayList<>();
			int severity = LogLevel.StatusSeverity.WARNING.getSeverity();
			String message = "Differences detected between generated and reverse-engineered code.";
			for (Difference d : orderedDifferences) {
				status.add(new Status(severity, "com.velmetia.codegen.ui", d.getFile().getFullPath().toString()));
			}
			// Children keep the sorted order, and the array is sized to the number of differences.
			IStatus multiStatus = new MultiStatus("com.velmetia.codegen.ui", 1, 
					status.toArray(new IStatus[orderedDifferences.size()]), message, null);
			ErrorLogger.getInstance().log(multiStatus);
		}
		return result ;
	}
	
}
