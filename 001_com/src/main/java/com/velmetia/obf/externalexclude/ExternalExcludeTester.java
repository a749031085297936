/*
 * Property tester that passes each test on to a delegate tester chosen by id. The constructor
 * creates, once, every tester contributed to the externalExcludeTester extension point, and test
 * forwards to the one whose id equals args[0], answering false when none matches.
 */
package com.velmetia.obf.externalexclude;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ExternalExcludeTester extends PropertyTester {
    private final static String EXTENSION_ID = "com.velmetia.diagrams.editor.externalExcludeTester";
    private Map<String, PropertyTester> testersById = new LinkedHashMap<String, PropertyTester>();

    public ExternalExcludeTester() {
        super();

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] configs = registry.getConfigurationElementsFor( EXTENSION_ID );
        // Each contribution's testerClass is instantiated and stored under its testerid; a
        // contribution that fails to instantiate is printed and skipped, and a repeated id
        // replaces the earlier tester.
        for ( IConfigurationElement config : configs ) {
            String testerid = config.getAttribute( "testerid" );
            PropertyTester tester;
            try {
                tester = (PropertyTester)config.createExecutableExtension( "testerClass" );
                testersById.put( testerid, tester );
            }
            catch ( CoreException e ) {
                e.printStackTrace();
            }
        }
    }

   
    @Override
    public boolean test(Object receiver, String property, Object[] args,
            Object expectedValue) {


        
        for (Map.Entry<String, PropertyTester> entry : testersById.entrySet() ) 
        {
            // args[0] must hold the tester id; the receiver, property, full args array and
            // expected value are passed on unchanged.
            if ( entry.getKey().equals(args[0])){
                return entry.getValue().test(receiver, property, args, expectedValue);
            }
        }
        
        return false;
    }
}
