/*
 * Plugin activator that stores itself as a static instance on start. On context UI lazy startup it
 * wires a code generation listener, the diagram editor monitor and the linking plugin. stop undoes
 * this wiring and then clears the instance.
 */
package com.velmetia.obf.lg;

import com.velmetia.codegen.api.CodeGenerationListener;
import com.velmetia.codegen.api.CodeGeneratorApi;
import com.velmetia.mylyn.bridge.Activator;
import com.velmetia.mylyn.linking.LinkingPlugin;

import org.eclipse.mylyn.context.ui.IContextUiStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class RoundtripUiPlugin extends AbstractUIPlugin {
	
	
	public static final String PLUGIN_ID = "com.velmetia.mylyn.roundtrip.ui";

	private static RoundtripUiPlugin instance;

	private DiagramEditorMonitor contextListener;
	private CodeGenerationListener codeGenerationListener;

	
	public RoundtripUiPlugin(){
	}
	
	
	public static RoundtripUiPlugin getInstance(){
		return instance;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}


	public void stop(BundleContext context) throws Exception {
		lazyStop();
		instance = null;
		super.stop(context);
	}


    /**
     * Reached only through ContextStartup, so the listeners are created at context UI startup
     * rather than in start.
     */
    private void lazyStart() {
    	// INFO: no UI synchronization here
     	
     	codeGenerationListener = new ResourceMonitorListener();
    	CodeGeneratorApi.INSTANCE.addCodegenerationListener(codeGenerationListener);
		
		contextListener = new DiagramEditorMonitor(); 		
		contextListener.register();
		
		LinkingPlugin.getPlugin().lazyStart();
	}

   	private void lazyStop() {
   		// INFO: no UI synchronization here
   		
		if (codeGenerationListener != null){
    		CodeGeneratorApi.INSTANCE.removeCodegenerationListener(codeGenerationListener);
		}
		if (contextListener != null){
			contextListener.unregister();
		}
		
		// The same call DiagramEditorMonitor.disableMonitoring makes, issued whether or not any listener was
		// registered.
		Activator.setEnabled(false);
		
		LinkingPlugin.getPlugin().lazyStop();
  	}

    public static class ContextStartup implements IContextUiStartup {

        public void lazyStartup() {
            // Relies on start having already stored the instance that getInstance returns.
            RoundtripUiPlugin.getInstance().lazyStart();
        }
    }
}
