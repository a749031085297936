/*
 * Compare settings for the review dialog that make both panes read-only and forward the title,
 * description, button labels, result objects and bug-report flag to the comparison model. The
 * dialog and the editor input therefore read all wording and outcomes from this one object.
 */
package com.velmetia.codegen.ui.compare;

import com.velmetia.obf.comparison.ComparisonModel;
import com.velmetia.obf.review.ReviewResult;

import org.eclipse.compare.CompareConfiguration;

public final class ReviewConfiguration extends CompareConfiguration {

	private final ComparisonModel model;

	public ReviewConfiguration(ComparisonModel model) {
		this.model = model;
		// Both sides are read-only, so the user cannot edit either text in the compare panes.
		setLeftEditable(false);
		setRightEditable(false);
	}

	public String getTitle() {
		return model.getTitle();
	}

	public String getDescription() {
		return model.getDescription();
	}

	public String getOkLabel() {
		return model.getOkResult().getLabel();
	}

	public String getCancelLabel() {
		return model.getCancelResult().getLabel();
	}

	public boolean shouldReportBug() {
		return model.shouldReportBug();
	}

	public ReviewResult getOkResult() {
		return model.getOkResult();
	}
	
	public ReviewResult getCancelResult() {
		return model.getCancelResult();
	}
	
	public ReviewResult getAlternateResult() {
		return model.getAlternateResult();
	}
	
}
