/*
 * Shows a workbench editor whose embedded SWT browser renders the bundled /intro/welcome.xhtml
 * page. createPartControl parses the page, replaces each contentProvider element with a div filled
 * by the matching XHTML content provider, and adds a base element pointing at the page's folder.
 * It then serializes the DOM and hands the text to the browser. A location listener catches intro
 * URLs clicked in the page: help topic links open in the help system, and every other intro URL
 * runs through the platform intro part. parseFragment is package visible so content providers can
 * turn markup strings into nodes.
 */
package com.velmetia.umllab.intro;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.intro.impl.IntroPlugin;
import org.eclipse.ui.internal.intro.impl.model.IntroContentProvider;
import org.eclipse.ui.internal.intro.impl.model.loader.ContentProviderManager;
import org.eclipse.ui.internal.intro.impl.model.url.IntroURLParser;
import org.eclipse.ui.internal.intro.impl.model.util.ModelUtil;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.config.CustomizableIntroPart;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;
import org.eclipse.ui.part.EditorPart;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IntroEditor extends EditorPart {
	
    /**
     * Set only in createPartControl, so setFocus and getBrowser see null until the part control
     * has been created.
     */
    private Browser browser;

    /**
     * Saving throws because the page is never dirty and Save As is not allowed, so the workbench
     * has no reason to call these.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public void doSaveAs() {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void createPartControl(Composite parent) {
        browser = new Browser(parent, SWT.NONE);
        browser.addLocationListener(new LinkListener());
        String introFileName = "welcome.xhtml";
        // If the page is missing, nothing further happens and the editor shows an empty browser.
        URL xml = getClass().getResource("/intro/"+introFileName);
        if(xml != null){
            try {
            	// called for its side effect only: resolves the bundle root to the file system
            	FileLocator.toFileURL(IntroActivator.getInstance().getBundle().getEntry("/"));
            	
                String xmlLocation = FileLocator.toFileURL(xml).toExternalForm().replaceFirst("^file:/([^/])", "file:///$1");
                String directoryLocation = xmlLocation.replace(introFileName, "");
                
                // The file location is the system id, so relative references in the parsed page
                // are resolved against the page's own folder.
                Document doc = parseDocument(xml, xmlLocation);
                // This must run before transform so that the provider output is part of the
                // serialized HTML.
                addContentProviders(doc);
                String html = transform(doc, directoryLocation);
                // setText renders a string with no address of its own; the inserted base element
                // is what lets relative resources load.
                browser.setText(html);
            } catch (Exception e) {
                // createPartControl cannot declare checked exceptions, so any parse, transform or
                // locator failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    private final class LinkListener implements LocationListener {

    	private static final String SHOW_HELP_PREFIX = "http://org.eclipse.ui.intro/showHelpTopic?id=";
    	
        @Override
        public void changing(LocationEvent event) {
            if(event.location != null){
                IntroURLParser parser = new IntroURLParser(event.location);
                if(parser.hasIntroUrl()){
                    // Cancelling the navigation keeps the browser on the intro page while the URL
                    // is handled here.
                    event.doit = false;
                    // Only the part after 'id=' goes to the help system, for example
                    // /com.velmetia.umllab.help/help/tutorials/overview.xhtml.
                    if(event.location.startsWith(SHOW_HELP_PREFIX)){
                        // Only the part after "id=" reaches the help system, so the prefix must
                        // match exactly, including the scheme and host.
                        PlatformUI.getWorkbench().getHelpSystem().displayHelpResource
                        		(event.location.substring(SHOW_HELP_PREFIX.length()));
                    } else {
                        // If no intro part is open, showIntro(true) opens one in standby mode; the
                        // cast assumes the configured intro is a CustomizableIntroPart.
                        CustomizableIntroPart part = (CustomizableIntroPart) IntroPlugin.getIntro();
                        if(part == null){
                            part = (CustomizableIntroPart) IntroPlugin.showIntro(true);
                        }

                        part.getControl().setData("showStandbyPart", "true");
                        IIntroManager manager = PlatformUI.getWorkbench().getIntroManager();
                        // The part is switched out of standby and then back in, so it is in
                        // standby when the intro URL executes.
                        manager.setIntroStandby(part, false);
                        manager.setIntroStandby(part, true);
                        parser.getIntroURL().execute();
                    }
                }
            }
        }

        @Override
        public void changed(LocationEvent event) {
        }
    }
    
    /**
     * Each contentProvider element in any namespace becomes a provider model bound to this bundle.
     * When the manager returns a provider, a div whose id is the provider id is filled by that
     * provider and takes the element's place. When it returns null, the original element is left
     * in the document.
     */
    private void addContentProviders(Document doc) {
        for(Node node : ModelUtil.getArray(doc.getElementsByTagNameNS("*", "contentProvider"))){
            Element cpRef = (Element) node;
            IntroContentProvider cp = new IntroContentProvider(cpRef, IntroActivator.getInstance().getBundle());
			IIntroXHTMLContentProvider provider = (IIntroXHTMLContentProvider) ContentProviderManager.getInst().createContentProvider(cp, null);
			if(provider != null){
                Properties p = new Properties();
                p.setProperty("id", cp.getId());
                Element divNode = ModelUtil.createElement(doc, ModelUtil.TAG_DIV, p);
                provider.createContent(cp.getId(), divNode);
                cpRef.getParentNode().replaceChild(divNode, cpRef);
            }
        }
        ContentProviderManager.getInst().clear();
    }

    /**
     * The DOCTYPE identifiers and the xml output method are set only when the page has a DOCTYPE.
     * The page must contain a head element, because the base element is inserted as the first
     * child of the first head.
     */
    private String transform(Document doc, String directoryLocation) throws TransformerConfigurationException,
            TransformerFactoryConfigurationError, TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        
        DocumentType doctype = doc.getDoctype();
        if(doctype != null){
    		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
    		transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }

        StringWriter buff = new StringWriter();

        Element base = doc.createElement("base");
        base.setAttribute("href", directoryLocation);
        
        Node head = doc.getElementsByTagName("head").item(0);
        
        // Putting base first makes it come before any relative reference inside head.
        head.insertBefore(base, head.getFirstChild());
        transformer.transform(new DOMSource(doc), new StreamResult(buff));
        
        return buff.toString();
    }
    
    /**
     * The stream is closed in finally, so it is released even when parsing throws.
     */
    private Document parseDocument(URL xml, String systemId) throws ParserConfigurationException, SAXException, IOException {
        InputStream in = xml.openStream();
        try {
            return createBuilder().parse(in, systemId);
        } finally {
            in.close();
        }
    }
    
    /**
     * Encodes the string as UTF-8, parses it as a standalone document and deep-imports its first
     * child into ownerDocument. The markup therefore needs a single root: "<div>..</div>" yields
     * that div, and any siblings after the first node are dropped. Failures are rethrown
     * unchecked.
     */
    static Node parseFragment(String xmlString, Document ownerDocument) {
    	try {
			return ownerDocument.importNode(createBuilder().parse(new ByteArrayInputStream(
					xmlString.getBytes("UTF-8"))).getFirstChild(), true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }

    private static DocumentBuilder createBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed by the getElementsByTagNameNS("*", ...) lookup in
        // addContentProviders.
        dbf.setNamespaceAware(true);
        dbf.setExpandEntityReferences(false);
        dbf.setValidating(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        
        // external entities (e.g. the XHTML DTD) are resolved to empty content
        db.setEntityResolver(new EntityResolver(){
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
	    		return new org.xml.sax.InputSource(new StringReader(""));
			}
        });
        return db;
    }

    @Override
    public void setFocus() {
        browser.setFocus();
    }

    /**
     * IntroStartup uses this to attach its own location listener after the editor opens.
     */
    public Browser getBrowser() {
        return browser;
    }
}
