/*
 * Loads a changelog XML document at most once per cache cycle, keeps its releases in a shared
 * list, and renders them into intro-page DOM content. getReleases creates the list and calls
 * loadReleases, which asks the subclass for a URL and reads it either as a plain stream or, for
 * HTTP URLs, through a proxy-aware client. A SAX handler walks the document and appends each
 * completed release to that same list while parsing runs. createContent turns each release into a
 * bold title, linked when a label exists, followed by a bullet list of change texts. clearReleases
 * empties the cache so the next getReleases loads again.
 */
package com.velmetia.umllab.update;

import com.velmetia.licensing.ProxyAwareHttpClient;
import com.velmetia.obf.updatecheck.ChangeLogIntroBase;
import com.velmetia.logging.LogMessage;
import com.velmetia.obf.logging.Logger2;
import com.velmetia.obf.model.Document2;
import com.velmetia.obf.model.Section;
import com.velmetia.obf.problem.ProxyHttpClients;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ChangelogIntro extends ChangeLogIntroBase {
	private static final String NO_CHANGELOG_MESSAGE = "no changelog available";

	/**
	 * Null means not loaded yet. Once loaded, it holds the releases the handler completed, even
	 * when parsing stopped early.
	 */
	private List<Document2> releases;

	public void dispose() {
		clearReleases();
	}

	protected void clearReleases() {
		releases = null;
	}

	@Override
	protected String getEmptyMessage() {
		return NO_CHANGELOG_MESSAGE;
	}

	@Override
	public void createContent(String id, Element parent) {
		try {
			Document ownerDocument = parent.getOwnerDocument();
			// Never null here, because getReleases creates the list before loading.
			List<Document2> releases = getReleases();
			if (releases.isEmpty()) {
				parent.appendChild(ownerDocument.createComment(getEmptyMessage()));
			} else {
				for (Document2 release : releases) {
					parent.appendChild(createReleaseElement(ownerDocument, release));
				}
			}
		} catch (RuntimeException e) {
			// Elements appended before the failure stay in the parent, so the page may show only
			// part of the releases.
			Logger2.getInstance().log(LogMessage.Severity.ERROR, "Error while creating intro content", e);
		}
	}

	private Element createReleaseElement(Document document, Document2 release) {
		Element div = document.createElement("div");
		Element strong = document.createElement("strong");
		div.appendChild(strong);
		if (release.getLabel() != null) {
			Element anchor = document.createElement("a");
			anchor.setTextContent(release.getTitle());
			// The label is URL-encoded into the query of the intro browser action. For example,
			// "a:b/c" becomes "a%3Ab%2Fc".
			anchor.setAttribute("href", "http://org.eclipse.ui.intro/openBrowser?url=" + URLEncoder.encode(release.getLabel(), StandardCharsets.UTF_8));
			strong.appendChild(anchor);
		} else {
			strong.setTextContent(release.getTitle());
		}
		Element list = document.createElement("ul");
		div.appendChild(list);
		for (Section section : release.getSections()) {
			list.appendChild(createChangeElement(document, section));
		}
		return div;
	}

	private Element createChangeElement(Document document, Section change) {
		Element item = document.createElement("li");
		item.setTextContent(change.getDescription());
		return item;
	}

	public List<Document2> getReleases() {
		if (releases == null) {
			// The list is assigned before loading so that the handler's releases.add calls fill
			// it. A failed load leaves the list in place and does not retry until clearReleases.
			releases = new ArrayList<Document2>();
			loadReleases();
		}
		return releases;
	}

	private void loadReleases() {
		URL changelogUrl = getChangelogUrl();
		if (changelogUrl != null) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			try {
				SAXParser parser = factory.newSAXParser();
				// Non-HTTP URLs, such as file URLs, are opened directly without the proxy client.
				if (!ProxyHttpClients.isHttpUrl(changelogUrl)) {
					try (InputStream in = changelogUrl.openStream()) {
						parser.parse(new InputSource(in), new ChangelogHandler());
					}
				} else {
					try (ProxyAwareHttpClient httpClient = new ProxyAwareHttpClient(changelogUrl,
							"https".equalsIgnoreCase(changelogUrl.getProtocol()))) {
						HttpGet get = new HttpGet(changelogUrl.toURI());
						HttpEntity entity = httpClient.execute(get).getEntity();
						parser.parse(new InputSource(entity.getContent()), new ChangelogHandler());
					} catch (Exception e) {
						// Wrapping HTTP failures as IOException sends them to the same ignored
						// catch below. Releases finished before the failure stay in the list.
						throw new IOException("Could not read httpUrl.", e);
					}

				}
			} catch (ParserConfigurationException e) {
				// Ignore
			} catch (SAXException e) {
				// Ignore
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	protected abstract URL getChangelogUrl();

	/**
	 * Works as a three-state machine. Outside a release it looks for release, inside a release it
	 * expects only change, and inside a change it collects text into textBuffer.
	 */
	private class ChangelogHandler extends DefaultHandler {
		private Document2 currentRelease;
		private Section currentChange;
		private StringBuilder textBuffer;
		private Locator locator;

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		/** Ignores external entities by resolving them to empty content. */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			return new InputSource(new StringReader("")); //$NON-NLS-1$
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Start tags nested in a change are skipped, but their text still reaches textBuffer
			// through characters.
			if (textBuffer != null) {
				// Ignore rich HTML in changelog
				return;
			}
			String name = qName;

			// Elements other than release outside a release are passed over, so wrapper or root
			// elements are accepted.
			if (currentRelease == null) {
				// Looking for 'release' elements.
				if ("release".equals(name)) {
					currentRelease = new Document2();
					currentRelease.setTitle(attributes.getValue("version"));
					if (currentRelease.getTitle() == null) {
						// Throwing stops the parse. Releases completed earlier remain in the list.
						throw new SAXParseException("Missing version attribute", locator);
					}
					currentRelease.setLabel(attributes.getValue("link"));
				}
			} else {
				// Looking for 'change' elements.
				if (!"change".equals(name)) {
					throw new SAXParseException("Unexpected content", locator);
				}
				// A change opened while another change is still open is rejected.
				if (currentChange != null) {
					throw new SAXParseException("Unexpected content", locator);
				}
				currentChange = new Section();
				currentChange.setLabel(attributes.getValue("link"));
				textBuffer = new StringBuilder();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (textBuffer != null) {
				// Only closing the change element can happen.
				if (!"change".equals(qName)) {
					return;
				}
				// cleanText strips tags and trims. For example, "  <b>Fixed</b> bug " becomes
				// "Fixed bug".
				currentChange.setDescription(HtmlText.cleanText(textBuffer.toString()));
				if (currentChange.getDescription() == null || currentChange.getDescription().length() == 0) {
					throw new SAXParseException("Empty change description", locator);
				}
				currentRelease.getSections().add(currentChange);
				currentChange = null;
				textBuffer = null;
			} else if (currentRelease != null) {
				if (currentChange != null) {
					throw new SAXParseException("Incomplete change entry", locator);
				}
				// Releases are added in document order, and the update check reads the first one.
				releases.add(currentRelease);
				currentRelease = null;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (textBuffer != null) {
				textBuffer.append(ch, start, length);
			}
		}
	}
}
