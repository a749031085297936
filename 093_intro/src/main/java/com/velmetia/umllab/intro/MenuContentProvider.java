/*
 * Builds the intro button column as XHTML DOM: three tutorial help links, an optional cheat-sheet
 * tour link, then either a show-on-startup checkbox or a link back to the workbench. The checkbox
 * appears when no site was set, and the workbench link otherwise. The help and standby links are
 * intro URLs that IntroEditor's listener routes. The checkbox navigates to an INTRO_URL_PREFIX
 * address that IntroStartup's listener stores.
 */
package com.velmetia.umllab.intro;

import com.velmetia.obf.updatecheck.ChangeLogIntroBase;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;
import org.osgi.service.prefs.Preferences;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MenuContentProvider extends ChangeLogIntroBase implements IIntroXHTMLContentProvider {

	private IIntroContentProviderSite site;
	
	public void init(IIntroContentProviderSite site) {
		this.site = site;
	}
	
	@Override
	public void createContent(String id, Element parent) {
		Document doc = parent.getOwnerDocument();
		
		Element buttons = doc.createElement("div");
		buttons.setAttribute("class", "col-xs-5 buttons");
		parent.appendChild(buttons);
						
		addButton(buttons,
				"http://org.eclipse.ui.intro/showHelpTopic?id=/com.velmetia.umllab.help/help/tutorials/reverse-engineering.xhtml", 
				"btn btn-lg btn-primary btn-block text-left", 
				"From source code to UML");
		addButton(buttons,
				"http://org.eclipse.ui.intro/showHelpTopic?id=/com.velmetia.umllab.help/help/tutorials/generate-code.xhtml", 
				"btn btn-lg btn-primary btn-block text-left", 
				"Modeling and code generation");
		addButton(buttons,
				"http://org.eclipse.ui.intro/showHelpTopic?id=/com.velmetia.umllab.help/help/tutorials/overview.xhtml", 
				"btn btn-lg btn-primary btn-block text-left", 
				"More Tutorials");
		// Subclasses turn this off to drop the tour button.
		if(showExtraButtons()){
			addButton(buttons,
				"http://org.eclipse.ui.intro/showStandby?partId=org.eclipse.platform.cheatsheet&input=com.velmetia.umllab.help.cheatsheets.tour", 
				"btn btn-lg btn-primary btn-block text-left", 
				"Take the UML Lab tour");
		}
		if(site == null){
			Preferences coreNode = new ConfigurationScope().getNode(IntroActivator.PLUGIN_ID);
			boolean showOnStartupBoolean = coreNode.getBoolean(IntroStartup.SHOW_ON_STARTUP_KEY, true);
			String boxId = "showOnStartup";
			buttons.appendChild(IntroEditor.parseFragment("<div class=\"checkbox\"><form action=\"\"><label><input"+
					" type=\"checkbox\""+" id=\""+boxId+"\" "+
			        (showOnStartupBoolean ? "checked=\"true\" " : "")+
			        "onclick=\"window.location='"+IntroStartup.INTRO_URL_PREFIX+
			        "' + this.id + '=' + this.checked;\" />"+"Show this screen on startup"+"</label></form></div>", 
			        parent.getOwnerDocument()));
		} else {
			// The standbyMenu provider id leaves out the link back to the workbench.
			if(!"standbyMenu".equals(id)){
				addButton(buttons, "http://org.eclipse.ui.intro/setStandbyMode?standby=true",
						"btn btn-lg btn-primary btn-block text-left", 
						"To workbench");
			}
		}
	}

	protected boolean showExtraButtons() {
		return true;
	}

	/**
	 * A null title gets a comment child instead of text, so the anchor is never written as an
	 * empty element.
	 */
	private void addButton(Element buttons, String href, String clazz, String title) {
		Element button = buttons.getOwnerDocument().createElement("a");
		button.setAttribute("href", href);
		button.setAttribute("class", clazz);
		buttons.appendChild(button);
		if(title != null){
			button.setTextContent(title);
		} else {
			button.appendChild(buttons.getOwnerDocument().createComment("empty a does not work"));
		}
	}
	

	/**
	 * Only the XHTML variant produces content; the SWT form variant adds nothing.
	 */
	@Override
	public void createContent(String id, Composite parent, FormToolkit toolkit) {
	}
	
	@Override
	public void dispose() {
	}
	
	@Override
	protected String getEmptyMessage() {
		return "Error creating additional buttons";
	}
	
}
