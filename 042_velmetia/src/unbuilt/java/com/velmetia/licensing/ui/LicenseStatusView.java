/*
 * Switches a PageBook between the caller's own control, shown while a license is valid, and one of
 * three notice pages: sign in or subscribe, license limit reached, or accept the terms. The
 * constructor subscribes to license changes for licenseKey. Both checkLicense and stateChanged
 * turn a license answer into a LicenseState and AuthState pair, and scheduleShowPage applies that
 * pair on the display thread. createPartControl must run before any state change arrives, because
 * scheduleShowPage uses pageBook. setCustomControl then triggers the first check, and dispose ends
 * the subscription.
 */
package com.velmetia.licensing.ui;

import com.velmetia.obf.exceptions.LicenseException;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.ui.SignInLauncher;
import com.velmetia.obf.workbench.UmlLabPlugin;
import com.velmetia.platform.marketplace.client.CheckoutEnvironment;
import com.velmetia.platform.marketplace.client.MarketplaceClient;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.LicenseStateListener;
import de.ixveza.platform.marketplace.licensing.client.LicensingClient;

import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.part.PageBook;

/**
 * A control for displaying license status information
 * or other texts individually for product features
 * depending on the license.
 *
 */
public class LicenseStatusView implements LicenseStateListener {
	/**
	 * Also acts as owner of the LocalResourceManager, so the fonts and colors it creates are freed
	 * when this composite is disposed.
	 */
	private Composite parent;
	PageBook pageBook;

	/**
	 * Only changes the sign-in page, which adds a "sign in" link when the user is NOT_SIGNED_IN.
	 */
	enum AuthState {
		SIGNED_IN,
		NOT_SIGNED_IN,
	}

	enum LicenseState {
		NoLicense,
		License,
		LicenseLimitExceed,
		LicenseConditionsNotAccepted,
	}
	/**
	 * Both are null until the first page is shown, so the first scheduled pair always counts as a
	 * change.
	 */
	LicenseState currentState;
	AuthState currentAuthState;
	
	Control customControl;
	
	private String  licenseKey;
	private String productName;
	
	/**
	 * The constructor calls createContent before the subclass constructor finishes, so subclasses
	 * may read only outer-class state such as productName and currentAuthState, never fields of
	 * their own.
	 */
	private abstract class DisabledPage extends Composite {
		public DisabledPage(Composite parent) {
			super(parent, SWT.NONE);
			setLayout(new GridLayout());
			setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
			
			Label msgLabel = new Label(this, SWT.WRAP);
			msgLabel.setText(getDisabledMessage());
			// The bold font comes through the resource manager so that it is released together
			// with parent.
			FontDescriptor boldFont = FontDescriptor.createFrom(Display.getCurrent().getSystemFont()).setStyle(SWT.BOLD);
			msgLabel.setFont(getResourceManager().createFont(boldFont));

			createContent();		
		}
		
		protected String getDisabledMessage() {
			return "This functionality has been temporarily disabled";
		}
		
		protected abstract Control createContent();
	}
	
	private class SignInOrSubscribePage extends DisabledPage {
		public SignInOrSubscribePage(
			Composite parent) {
			super(parent);
		}
	
		@Override
		protected Control createContent() {
			Link linkControl = new Link(this, SWT.WRAP);
			String text = String.format("To continue using %s,", productName);
			// run() sets currentAuthState before it builds this page, so the value read here
			// belongs to the state being shown.
			if (currentAuthState == AuthState.NOT_SIGNED_IN) {
				text += " either <a>sign in</a> or";
			}
			text += " <a>subscribe for a license</a>.";
			linkControl.setText(text);
			// With no href set, event.text holds the anchor text itself, so these comparisons must
			// match the <a> labels above word for word.
			linkControl.addListener(SWT.Selection, (event) -> {
				if ("sign in".equals(event.text)) {
					SignInLauncher.signIn(event.display);
				}
				else if ("subscribe for a license".equals(event.text)) {
					openCheckoutPage();
				}
			});
			
			return linkControl;
		}
	}
	
	private class LicenseLimitPage extends DisabledPage {
		public LicenseLimitPage(
			Composite parent) {
			super(parent);
		}
	
		@Override
		protected Control createContent() {
			Label label = new Label(this, SWT.WRAP);
			label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
			label.setText("To continue using UML Lab, you must wait until a license of your contingent is returned.");
	
			return label;
		}
	}
	
	private class AcceptTermsPage extends DisabledPage {
		public AcceptTermsPage(
			Composite parent) {
			super(parent);
		}
	
		@Override
		protected Control createContent() {
			Link linkControl = new Link(this, SWT.WRAP);
			String text = String.format("To continue using %s,", productName);
			text += " please accept the <a>terms and privacy policy</a>.";
			linkControl.setText(text);
			linkControl.addListener(SWT.Selection, (event) -> {
				// Shows the license conditions first and then refreshes the license for the
				// feature id.
				if ("terms and privacy policy".equals(event.text)) {
            		LicenseManager registry = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState();
                    registry.showLicenseConditions();
					try {
						registry.refreshLicense("de.ixveza.feature.corediagrams");
					} catch (LicenseException e) {
					}
				}
			});
			
			return linkControl;
		}
	}

	private LocalResourceManager resourceManager;

	public LicenseStatusView(String licenseKey, String productName) {
		this.licenseKey = licenseKey;
		this.productName = productName;
		// Registering here means callbacks can arrive before createPartControl has created
		// pageBook.
		LicensingClient.get().registerLicenseStateListener(licenseKey, this);
	}
	
	/**
	 * Creates license status view parts.
	 * @param parent Parent composite
	 */
	public void createPartControl(Composite parent) {
		this.parent = parent;

		pageBook = new PageBook(this.parent, SWT.NONE);
	}
	
	/**
	 * Example: a current pair of License and SIGNED_IN with an incoming pair of License and
	 * SIGNED_IN returns false, while License and NOT_SIGNED_IN returns true.
	 */
	final boolean isStateChanged(LicenseState state, AuthState authState) {
		if ((state == currentState) && (authState == currentAuthState))
			return false;
		return true;
	}
	
	private void scheduleShowPage(final LicenseState state, final AuthState authState) {
		if (!isStateChanged(state, authState))
			return;
		pageBook.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Checked again on the display thread: two identical answers posted back to back
				// both pass the first check, but the second runnable stops here because the first
				// has already stored that pair.
				if (!isStateChanged(state, authState))
					return;
				currentState = state;
				currentAuthState = authState;
				// Every state except License builds a new notice composite inside pageBook;
				// License brings back customControl.
				switch (state) {
				case NoLicense:
					pageBook.showPage(createSignInPageComposite());
					break;

				case License:
					pageBook.showPage(customControl);
					break;
					
				case LicenseLimitExceed:
					pageBook.showPage(createLicenseLimitPageComposite());
					break;
					
				case LicenseConditionsNotAccepted:
					pageBook.showPage(createTermsPageComposite());
					break;
				}
			}
		});
	}

	/**
	 * The three page factories share the same bordered, centered, light-gray wrapper and differ
	 * only in the page class they place inside it.
	 */
	final Composite createTermsPageComposite() {
		Composite pageComposite = new Composite(pageBook, SWT.BORDER);
		pageComposite.setLayout(new GridLayout());
		pageComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		
		RGB rgb = new RGB(242, 242, 242);
		ColorDescriptor color = ColorDescriptor.createFrom(rgb);
		pageComposite.setBackground(getResourceManager().createColor(color));
		
		new AcceptTermsPage(pageComposite);
		
		return pageComposite;
	}

	final Composite createSignInPageComposite() {
		Composite pageComposite = new Composite(pageBook, SWT.BORDER);
		pageComposite.setLayout(new GridLayout());
		pageComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		
		RGB rgb = new RGB(242, 242, 242);
		ColorDescriptor color = ColorDescriptor.createFrom(rgb);
		pageComposite.setBackground(getResourceManager().createColor(color));
		
		new SignInOrSubscribePage(pageComposite);
		
		return pageComposite;
	}

	final Composite createLicenseLimitPageComposite() {
		Composite pageComposite = new Composite(pageBook, SWT.BORDER);
		pageComposite.setLayout(new GridLayout());
		pageComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		
		RGB rgb = new RGB(242, 242, 242);
		ColorDescriptor color = ColorDescriptor.createFrom(rgb);
		pageComposite.setBackground(getResourceManager().createColor(color));
		
		new LicenseLimitPage(pageComposite);
		
		return pageComposite;
	}
	
	/**
	 * Unregisters the license state listener and disposes the page book.
	 */
	public void dispose() {
		// The listener is removed before pageBook is disposed, so a late callback does not reach a
		// disposed page book.
		LicensingClient.get().unregisterLicenseStateListener(licenseKey, this);
		pageBook.dispose();
	}
	
	public PageBook getPageBook() {
		return pageBook;
	}
	
	public void setCustomControl(Control control) {
		this.customControl = control;
		checkLicense();
	}
	
	public void checkLicense() {
        // Terms that have not been accepted always lead to the terms page with NOT_SIGNED_IN, and
        // the license is not queried. A LicenseException during the query leads to the sign-in
        // page.
        LicenseManager registry = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState();
		// the license conditions must be accepted before the license is checked
        if (!registry.getLicenseConditions().isAccepted()) {
            scheduleShowPage(LicenseState.LicenseConditionsNotAccepted, AuthState.NOT_SIGNED_IN);
		}
		else {
			try {
                updateFromResponse(registry.getLicenseResponse("de.ixveza.feature.corediagrams"));
			}
            catch (LicenseException exc) {
                scheduleShowPage(LicenseState.NoLicense, AuthState.NOT_SIGNED_IN);
			}
		}
	}

	public void updateFromResponse(LicenseResponse response) {
		AuthState authState;
		// AUTHORIZED and NOT_VERIFIED both count as signed in; every other authorization value
		// counts as not signed in.
		switch (response.getAuthorization()) {
		case AUTHORIZED:
		case NOT_VERIFIED:
			authState = AuthState.SIGNED_IN;
			break;
			
		default:
			authState = AuthState.NOT_SIGNED_IN;
		}

		// LICENSED shows the custom control, LIMIT_EXCEEDED shows the limit page, and every other
		// validity shows the sign-in or subscribe page.
		switch (response.getValidity()) {
		case LICENSED:
			// a valid license exists
			scheduleShowPage(LicenseState.License, authState);
			break;
	
		case LIMIT_EXCEEDED:
			scheduleShowPage(LicenseState.LicenseLimitExceed, authState);
			break;
			
		default:
			scheduleShowPage(LicenseState.NoLicense, authState);
		}
	}

	@Override
	public void stateChanged(LicenseResponse licenseResponse) {
		updateFromResponse(licenseResponse);
	}

	protected void openCheckoutPage() {
		MarketplaceClient.get().openCheckout(
				UmlLabPlugin.getDefaultDisplay(),
				"de.ixveza.umllab",
				CheckoutEnvironment.LIVE);
	}

	public ResourceManager getResourceManager() {
		// Created on first use with parent as owner, so it needs createPartControl to have set
		// parent.
		if (resourceManager == null) {
			resourceManager = new LocalResourceManager(JFaceResources.getResources(), parent);
		}
		return resourceManager;
	}
}
