/*
 * Template registry for oAW statements whose settings, listeners and feedback control all delegate
 * to the single global ExecutionContextProvider configuration. Every instance therefore reads and
 * changes the same shared state. addTemplate builds one statement template per language key,
 * reports it and registers it.
 */
package com.velmetia.obf.oawgenerator;

import com.velmetia.codegen.oaw.ExecutionContextProvider;
import com.velmetia.codegen.util.TemplateConfiguration;
import com.velmetia.obf.ast.BundleObjectInputStream;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.ast.TemplateRegistry;
import com.velmetia.obf.config.ConfigItem;
import com.velmetia.obf.config.ConfigSet;
import com.velmetia.obf.feedback.FeedbackControl;
import com.velmetia.messages.MessageKeys;
import com.velmetia.oaw.plugin.OawPlugin;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.reporting.ErrorReporter;

public class OawGenerator extends TemplateRegistry {

	protected void addDefaultBundle ( BundleObjectInputStream theX ) {
		// Requires OawPlugin to have been started; otherwise getInstance returns null and this
		// throws NullPointerException.
		theX.addBundle( OawPlugin.getInstance().getBundle() );
	}

	public boolean isMultiLanguage () {
		return ExecutionContextProvider.getDefault().getConfiguration().isEnabled();
	}

	public ConfigSet getType () {
		return ExecutionContextProvider.getDefault().getConfiguration().getSettings();
	}

	public void setObserver ( TemplateConfiguration<ConfigItem> l ) {
		ExecutionContextProvider.getDefault().getConfiguration().addListener( l );
	}

	public void reset () {
		// Resetting only switches the feedback control off; when no control is configured, nothing
		// happens.
		FeedbackControl parent = ExecutionContextProvider.getDefault().getConfiguration().getFeedbackControl();

		if ( parent != null ) {
			parent.setEnabled( false );
		}
	}

	protected void addTemplate ( String templateKey, String templateName ) {
		final Template entity = new OawSingleLineStatement();
		
		entity.setName( templateName );
		// The key both selects the target language and is the argument of the registration
		// message.
		entity.setTargetLanguage( ReversePlugin.getInstance().getValueAccessor( templateKey ) );
		
		ErrorReporter.getDefault().report( MessageKeys.TEMPLATE_REGISTERED, new Object[] { templateKey } );
		
		registerTemplate( entity );		
	}

}
