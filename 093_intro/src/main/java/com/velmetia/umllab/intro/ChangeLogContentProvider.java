/*
 * Points an inherited changelog intro at a changelog.xml resource and clears the inherited
 * changelog on init; the SWT form version of createContent draws nothing.
 */
package com.velmetia.umllab.intro;

import com.velmetia.obf.updatecheck.AbstractChangeLogIntro;

import java.net.URL;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;

public class ChangeLogContentProvider extends AbstractChangeLogIntro implements IIntroXHTMLContentProvider {

	@Override
	protected URL getChangeLogUrl() {
		// The name is resolved from the class loader root, so this returns null when no
		// changelog.xml is on the classpath.
		return getClass().getClassLoader().getResource("changelog.xml");
	}

	@Override
	public void init(IIntroContentProviderSite site) {
		clearChangeLog();
	}
	
	@Override
	public void createContent(String id, Composite parent, FormToolkit toolkit) {
		
	}
}
