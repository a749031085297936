/*
 * Fills the intro page with up to four news entries read from an RSS feed. Items are loaded lazily
 * into the shared items field, which init and dispose clear, and earlyStartup starts that load at
 * workbench start. loadItems tries the remote feed, then a bundled rss.xml, then a single notice
 * item; parseFeed fills the list through FeedHandler's SAX callbacks. The XHTML createContent then
 * turns each cached item into a paragraph element.
 */
package com.velmetia.umllab.ui.intro;

import com.velmetia.obf.http.HttpFetcher;
import com.velmetia.obf.intro.BaseIntroContentProvider;
import com.velmetia.obf.intro.PopupSupport;
import com.velmetia.obf.intro.TextDecoder;
import com.velmetia.obf.net.HttpClientFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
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

public class RSSContentProvider extends BaseIntroContentProvider implements IStartup, IIntroXHTMLContentProvider {

  private static final String NO_NEWS_MESSAGE = "no news available";

  private static final class FeedItem {
    public String title;
    public String description;
    public String link;
  }

  /**
   * Null means not yet loaded; getItems fills it on first use and the same list is reused until
   * init or dispose resets it.
   */
  private List<FeedItem> items;

  @Override
  public void earlyStartup() {
    getItems();
  }

  @Override
  public void init(final IIntroContentProviderSite site) {
    items = null;
  }

  @Override
  public void createContent(final String id, final PrintWriter out) {
    // not required for XHTML API
  }

  @Override
  public void dispose() {
    items = null;
  }

  protected String getEmptyMessage() {
    return NO_NEWS_MESSAGE;
  }

  @Override
  public void createContent(final String id, final Element element) {
    // A runtime failure stops the loop but keeps whatever was already appended, so the intro page
    // still renders.
    try {
      final Document parentDocument = element.getOwnerDocument();
      final List<FeedItem> items = getItems();
      if (items.isEmpty()) {
        element.appendChild(parentDocument.createComment(getEmptyMessage()));
      } else {
        // Only the first four items are rendered, in feed order.
        int count = 0;
        for (final FeedItem item : items) {
          element.appendChild(createItemElement(parentDocument, item));
          count++;
          if (count == 4) {
            break;
          }
        }
      }
    } catch (final RuntimeException e) {
      // ignore - just don't show anything
    }
  }

  private Element createItemElement(final Document parentDocument, final FeedItem item) {
    // currentParentElement stays equal to parentElement, so the anchor holds only a comment node
    // and the title and description follow it as siblings inside the paragraph.
    final Element parentElement = parentDocument.createElement("p"); //$NON-NLS-1$
    Element currentParentElement = parentElement;
    if (item.link != null) {
      final Element link = parentDocument.createElement("a");
      link.setAttribute("class", "link");
      // The item link is URL-encoded into the url parameter of the intro openBrowser action.
      link.setAttribute("href", "http://org.eclipse.ui.intro/openBrowser?url=" + encodeUrl(item.link));
      link.appendChild(parentDocument.createComment("empty links won't work"));
      currentParentElement.appendChild(link);
    }
    final Element title = parentDocument.createElement("strong");
    title.setTextContent(unescapeQuotes(item.title));
    currentParentElement.appendChild(title);
    // unescapeQuotes needs non-null text; FeedHandler rejects items lacking title or description,
    // and both fallback items set them.
    parentElement.appendChild(parentDocument.createTextNode(unescapeQuotes(item.description)));
    return parentElement;
  }

  private String unescapeQuotes(final String string) {
    return string.replaceAll("&quot;", "\"");
  }

  private static String encodeUrl(final String url) {
    try {
      return URLEncoder.encode(url, "UTF-8");
    } catch (final UnsupportedEncodingException e) {
      // Java platforms are required to support UTF-8, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void createContent(final String id, final Composite parent, final FormToolkit toolkit) {
    // not required for logic API
  }

  private List<FeedItem> getItems() {
    if (items == null) {
      // The list exists before loading so FeedHandler can add to it during parsing.
      items = new ArrayList<FeedItem>();
      loadItems();
    }
    return items;
  }

  private void loadItems() {
    final boolean firstTimeInWeek = PopupSupport.isFirstTimeInWeek("com.velmetia.umllab.ui.LastUpdateCheckWeek");
    try {
      // Returns when the remote feed parsed fully, or when it failed partway but had already
      // produced items, which are kept.
      if (parseFeed(new URL("https://news.example/en/news/rss.xml?firstTimeInWeek=" + firstTimeInWeek))
          || !items.isEmpty()) {
        return;
      }
    } catch (final MalformedURLException e) {
      throw new RuntimeException(e);
    }
    final FeedItem fallbackItem = new FeedItem();
    fallbackItem.title = "Live Newsfeed temporarily unavailable";
    fallbackItem.description = "We are sorry, the UML Lab live newsfeed seems to be "
        + "temporarily unavailable. Here are some static news until it is restored.";
    // The bundled rss.xml is looked up on this class's class loader; its items follow the
    // unavailability notice inserted at index 0.
    final URL fallbackUrl = getClass().getClassLoader().getResource("rss.xml");
    if (fallbackUrl != null) {
      parseFeed(fallbackUrl);
      if (!items.isEmpty()) {
        items.add(0, fallbackItem);
        return;
      }
    }
    // The same object is reused with other text; at this point the list is empty, so this notice
    // becomes its only item.
    fallbackItem.title = "Newsfeed temporarily unavailable";
    fallbackItem.description = "We are sorry, the UML Lab newsfeed seems to be "
        + "temporarily unavailable. Please check back later.";
    items.add(fallbackItem);
  }

  private boolean parseFeed(final URL url) {
    final SAXParserFactory factory = SAXParserFactory.newInstance();
    // Without namespace handling the handler can match elements by plain qName such as "item".
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    try {
      final SAXParser saxParser = factory.newSAXParser();
      // URLs for which HttpClientFactory requires an HTTP fetch go through HttpFetcher; others,
      // such as the bundled resource, are read with openStream.
      if (HttpClientFactory.requiresHttpFetch(url)) {
        try (final HttpFetcher httpUrlConnection = new HttpFetcher(url,
            "https".equalsIgnoreCase(url.getProtocol()))) {
          final HttpEntity entity = httpUrlConnection.execute(new HttpGet(url.toURI())).getEntity();
          saxParser.parse(new InputSource(entity.getContent()), new FeedHandler());
        } catch (final Exception e) {
          // Turning every fetch failure into an IOException sends it to the same silent false
          // result as parse errors.
          throw new IOException("Could not read httpUrl.", e);
        }
      } else {
        saxParser.parse(new InputSource(url.openStream()), new FeedHandler());
      }
      // True only when the whole document parsed without exception; items added before a failure
      // stay in the list.
      return true;
    } catch (final ParserConfigurationException e) {
      // skip
    } catch (final SAXException e) {
      // skip
    } catch (final IOException e) {
      // skip
    }
    return false;
  }

  private class FeedHandler extends DefaultHandler {

    private FeedItem currentItem;

    private StringBuilder textBuffer;

    private Locator locator;

    @Override
    public InputSource resolveEntity(final String publicId, final String systemId) throws IOException, SAXException {
      // prevent loading of dtd files
      return new InputSource(new StringReader(""));
    }

    @Override
    public void setDocumentLocator(final Locator locator) {
      this.locator = locator;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
        throws SAXException {
      if ("item".equals(qName)) {
        currentItem = new FeedItem();
      } else if (currentItem != null && textBuffer == null) {
        if ("title".equals(qName) || "link".equals(qName) || "description".equals(qName)) {
          textBuffer = new StringBuilder();
        }
      }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
      if (currentItem != null) {
        if ("item".equals(qName)) {
          if (currentItem.title == null) {
            // Throwing aborts the whole parse, so parseFeed returns false while items completed
            // earlier remain.
            throw new SAXParseException("Missing required element 'title'", locator);
          }
          if (currentItem.description == null) {
            throw new SAXParseException("Missing required element 'description'", locator);
          }
          items.add(currentItem);
        } else if (textBuffer != null) {
          if ("title".equals(qName)) {
            currentItem.title = TextDecoder.decode(textBuffer.toString());
          } else if ("link".equals(qName)) {
            currentItem.link = TextDecoder.decode(textBuffer.toString());
          } else if ("description".equals(qName)) {
            currentItem.description = TextDecoder.decode(textBuffer.toString());
          } else {
            // Closing any other element keeps the buffer open: for
            // <description>a<b>x</b>c</description> the nested b adds nothing itself and the
            // description becomes "axc".
            return;
          }
          textBuffer = null;
        }
      }
    }

    @Override
    public void characters(final char ch[], final int start, final int length) throws SAXException {
      if (textBuffer != null) {
        // The parser may deliver one element's text in several chunks, so each is appended until
        // the element closes.
        textBuffer.append(ch, start, length);
      }
    }

  }

}
