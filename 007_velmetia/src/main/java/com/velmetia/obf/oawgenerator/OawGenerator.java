package com.velmetia.obf.oawgenerator;

import com.velmetia.codegen.oaw.ExecutionContextProvider;
import com.velmetia.codegen.util.Listener;
import com.velmetia.obf.feedback.FeedbackControl;
import com.velmetia.obf.generator.BundleCollector;
import com.velmetia.obf.generator.CallSite;
import com.velmetia.obf.generator.GeneratorSupport;
import com.velmetia.messages.MessageKeys;
import com.velmetia.oaw.plugin.OawPlugin;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.settings.Settings;
import com.velmetia.obf.settings.SettingsChange;

public class OawGenerator extends GeneratorSupport {

	protected void registerBundle ( BundleCollector theX ) {
		// Needs the plugin started, because getInstance is null before start and after stop.
		theX.add( OawPlugin.getInstance().getBundle() );
	}

	/**
	 * These read the current default configuration on each call rather than caching it.
	 */
	public boolean isEnabled () {
		return ExecutionContextProvider.getDefault().getConfiguration().isEnabled();
	}

	public Settings getSettings () {
		return ExecutionContextProvider.getDefault().getConfiguration().getSettings();
	}

	public void addListener ( Listener<SettingsChange> l ) {
		ExecutionContextProvider.getDefault().getConfiguration().addListener( l );
	}

	/**
	 * Does nothing when the configuration has no feedback control.
	 */
	public void disableFeedback () {
		FeedbackControl parent = ExecutionContextProvider.getDefault().getConfiguration().getFeedbackControl();

		if ( parent != null ) {
			parent.setEnabled( false );
		}
	}

	/**
	 * The template key doubles as the language key. The registration is reported before the
	 * statement is added.
	 */
	protected void runTemplate ( String templateKey, String templateName ) {
		final CallSite entity = new OawSingleLineStatement();
		
		entity.setName( templateName );
		entity.setTargetLanguage( ReversePlugin.getInstance().getValueAccessor( templateKey ) );
		
		ErrorReporter.getDefault().report( MessageKeys.TEMPLATE_REGISTERED, new Object[] { templateKey } );
		
		addStatement( entity );		
	}

}
