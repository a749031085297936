/*
 * Supplies news items for an Eclipse welcome page, writing up to four of them as XHTML paragraphs.
 * Items are loaded once and cached: first from the feed address, which a system property can
 * replace, then from a bundled rss.xml resource, and finally as a single notice item. Early
 * startup preloads the cache, while init and dispose clear it so that the next request loads
 * again. The SAX handler adds each parsed item straight into the shared list, so items read before
 * a parse error are kept.
 */
package com.velmetia.umllab.ui.intro;

import com.velmetia.obf.updatecheck.HtmlText;
import com.velmetia.obf.updatecheck.UpdateChecker;
import com.velmetia.licensing.FallbackHttpClient;
import com.velmetia.emf.util.HttpClientUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("deprecation")
public class RSSContentProvider extends com.velmetia.obf.common.IntroContentProviderBase
implements IStartup, IIntroXHTMLContentProvider {

	private static final String NO_NEWS_TEXT = "no news available";

	/**
	 * System property naming the news feed's address in place of the news site's, e.g. a server on
	 * this machine.
	 */
	public static final String FEED_URL_PROPERTY = RSSContentProvider.class.getName() + ".feedUrl"; //$NON-NLS-1$
	
	/**
	 * Null means not loaded yet; getItems fills it and the parser's handler appends to it
	 * directly.
	 */
	private List<RssItem> items;

	public RSSContentProvider() {
	}

	
// IStartup

	@Override
	public void earlyStartup() {
		// Fills the cache at startup so the welcome page need not wait for the feed later.
		getItems(); // preload items
	}
	
// IContentProvider implementation

	@Override
	public void init(IIntroContentProviderSite site) {
		this.items = null; // reset cached items
	}

	@Override
	public void dispose() {
		this.items = null; // release cached items
	}


// RSSContentProvider implementation
	
	protected String getEmptyMessage() {
		return NO_NEWS_TEXT;
	}
	
	@Override
	public void createContent(String id, PrintWriter out) {
	}
	
	@Override
	public void createContent(String id, Element parent) {
		try {
			Document doc = parent.getOwnerDocument();
			
			List<RssItem> items = getItems();
			// An empty list produces only an XML comment, so the page shows no visible news text.
			if (items.isEmpty()) {
				parent.appendChild(doc.createComment(getEmptyMessage()));
				return;
			}
			
			// show at most four items
			int i = 0;
			for (RssItem item : items) {
				i++;
				parent.appendChild(buildItemElement(doc, item));
				if (i == 4)
					break;
			}
		}
		catch (RuntimeException e) {
		}
	}

	/**
	 * Produces <p><a class="link" href=...><strong>title</strong>body</a></p>, or the same without
	 * the anchor when the item has no link.
	 */
	private Element buildItemElement(Document doc, RssItem item) {
		Element el = doc.createElement("p");
			// <a class="link" [href=...]>...</a>
			Element container = el;
			if (item.link != null) {
				Element link = doc.createElement("a");
				link.setAttribute("class", "link");
				// The link is URL-encoded as UTF-8 and passed as the url parameter of the intro
				// framework's openBrowser action.
				link.setAttribute("href", "http://org.eclipse.ui.intro/openBrowser?url=" + URLEncoder.encode(item.link, StandardCharsets.UTF_8));
				
				// a link without content would not work
				link.appendChild(doc.createComment("empty links won't work"));
				el.appendChild(link);
				container = link;
			}
			
			Element title = doc.createElement("strong");
			title.setTextContent(unescapeQuotes(item.title));
			container.appendChild(title);
			container.appendChild(doc.createTextNode(unescapeQuotes(item.body)));
		
		return el;
	}

	/**
	 * Replaces escaped quotes by plain quotes.
	 */
	private String unescapeQuotes(String title) {
		// replaceAll takes a regular expression, but this pattern has no special characters, so
		// each literal &quot; becomes a quote.
		return title.replaceAll("&quot;", "\"");
	}


	@Override
	public void createContent(String id, Composite parent, FormToolkit toolkit) {
	}
		
	
// helpers
	
	private List<RssItem> getItems() {
		if (items == null) {
			// The list exists before loading so the handler has a target; a load that finds
			// nothing still leaves a non-null list, so no reload happens until init or dispose.
			items = new ArrayList<RssItem>();
			loadItems();
		}
		
		return items;
	}

	private void loadItems() {
		try {
			// The query parameter carries whether this is the first check in the current week for
			// the given key.
			boolean seekForExtendedVersion = UpdateChecker.isFirstCheckInWeek("com.velmetia.umllab.ui.LastUpdateCheckWeek");
			URL xmlFile = new URL(System.getProperty(FEED_URL_PROPERTY, "http://news.example/en/news/rss.xml") //$NON-NLS-1$
					+ "?firstTimeInWeek=" + seekForExtendedVersion);
			boolean success = parseFeed(xmlFile);
			
			// If live items could be loaded we're done.
			if (success || !items.isEmpty())
				return;
		}
		catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		
		// Otherwise, let's try and see if we can load static items from the
		// installed software.
		RssItem titleItem = new RssItem();
		titleItem.title = "Live Newsfeed temporarily unavailable";
		titleItem.body = "We are sorry, the UML Lab live newsfeed seems to be "
		+ "temporarily unavailable. Here are some static news until it is restored.";
		
		URL backupXmlFile = this.getClass().getClassLoader().getResource("rss.xml");
		if (backupXmlFile != null) {
			parseFeed(backupXmlFile);
			
			if (!items.isEmpty()) {
				// We managed to load some static items, prepend the notice.
				items.add(0, titleItem);
				return;
			}
		}
		
		// No items could be read from the backup file (rss.xml).
		titleItem.title = "Newsfeed temporarily unavailable";
		titleItem.body = "We are sorry, the UML Lab newsfeed seems to be "
			+ "temporarily unavailable. Please check back later.";
		
		// Reached when neither source gave items, so the list then holds only this notice.
		items.add(titleItem);
	}
	
	/**
	 * Returns true only when parsing ran to the end; non-HTTP URLs such as the bundled resource
	 * are read directly, HTTP ones through FallbackHttpClient. Parser setup, SAX and I/O errors
	 * all yield false.
	 */
	private boolean parseFeed(URL xmlFile) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);

		try {
			SAXParser saxParser = factory.newSAXParser();
			if (!HttpClientUtils.isHttpUrl(xmlFile)) {
				try (InputStream in = xmlFile.openStream()) {
					saxParser.parse(new InputSource(in), new RssHandler());
				}
				return true;
			}

			boolean https = "https".equalsIgnoreCase(xmlFile.getProtocol()); //$NON-NLS-1$
			try (FallbackHttpClient httpClient = new FallbackHttpClient(xmlFile, https);) {

				HttpEntity resEntity = httpClient.execute(new HttpGet(xmlFile.toURI())).getEntity();
				saxParser.parse(new InputSource(resEntity.getContent()), new RssHandler());
				return true;
			}
			catch (Exception e) {
				// Wrapping every HTTP or parse failure as IOException makes the outer catch turn
				// it into false.
				throw new IOException("Could not read httpUrl.", e); //$NON-NLS-1$
			}
		}
		catch (ParserConfigurationException e) {
		}
		catch (SAXException e) {
		}
		catch (IOException e) {
		}
			
		return false;
	}
	

	
// RssItem

	private static final class RssItem {
		
		public String title;
		public String body;
		public String link;
		
		public RssItem() {
		}
		
	}
	
// RssHandler
	
	private class RssHandler extends DefaultHandler{

		private StringBuilder textBuffer;
		private RssItem currentItem;
		private Locator locator;

		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			
			// Ignore referenced DTDs so that no external data is fetched.
			return new InputSource(new StringReader("")); //$NON-NLS-1$
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			
			// Text is collected only for title, link and description inside an item, and only when
			// no buffer is open, so markup nested in them does not restart collection.
			if ("item".equals(name)) {
				currentItem = new RssItem();
			}
			else if (currentItem != null && textBuffer == null &&
					("title".equals(name) || "link".equals(name) || "description".equals(name))) {
				
				textBuffer = new StringBuilder();
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			
			// Elements outside any item, such as the channel's own title, are ignored.
			if (currentItem == null)
				return;
			
			if ("item".equals(name)) {
				// A missing title or description aborts the whole parse; items added earlier stay
				// in the list.
				if (currentItem.title == null)
					throw new SAXParseException("Missing required element 'title'", locator);
				
				if (currentItem.body == null)
					throw new SAXParseException("Missing required element 'description'", locator);
				
				items.add(currentItem);
				return;
			}
			
			// A closing tag that started no collection, or one arriving after the field was
			// already stored, changes nothing.
			if (textBuffer == null)
				return;
			
			if ("title".equals(name)) {
				currentItem.title = HtmlText.cleanDescription(textBuffer.toString());
			}
			else if ("link".equals(name)) {
				currentItem.link = HtmlText.cleanDescription(textBuffer.toString());
			}
			else if ("description".equals(name)) {
				currentItem.body = HtmlText.cleanDescription(textBuffer.toString());
			}
			else {
				// Closing a nested element leaves the buffer open, so its text keeps adding to the
				// enclosing field.
				return;
			}

			// Clearing the buffer lets the next title, link or description start its own
			// collection.
			textBuffer = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException {
			// The parser may deliver one text run over several calls; appending joins them.
			if (textBuffer != null) {
				textBuffer.append(ch, start, length);
			}
		}
		
	}
	
}
