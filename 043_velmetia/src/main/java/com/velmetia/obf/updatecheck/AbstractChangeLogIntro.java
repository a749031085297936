/*
 * Renders a release change log, read as XML from a URL that a subclass chooses, into DOM content
 * for an intro page. getChangeLog loads the list lazily on first use and caches it in a field
 * until clearChangeLog or dispose drops it. createContent then turns each release into a div
 * holding a bold version heading and a bullet list of its changes. Loading reads non-HTTP URLs
 * through a plain stream and HTTP URLs through an HTTP client, and feeds the bytes to a SAX
 * handler that appends each completed release straight to the cached list. Read and parse failures
 * are swallowed, so the list may be empty or hold only the releases parsed before a failure.
 */
package com.velmetia.obf.updatecheck;

import com.velmetia.licensing.FallbackHttpClient;
import com.velmetia.emf.util.HttpClientUtils;
import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.changelog.ChangeEntry;
import com.velmetia.obf.changelog.VersionInfo;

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

public abstract class AbstractChangeLogIntro extends ChangeLogIntroBase {

    private static final String NO_CHANGELOG_TEXT =
            "no changelog available";

    /**
     * Null means not loaded yet. While parsing, the inner handler adds releases to this same list.
     */
    private List<VersionInfo> changeLog;

    public void dispose() {
        clearChangeLog();
    }

    /**
     * After this, the next getChangeLog call reads the source again.
     */
    protected void clearChangeLog() {
        changeLog = null;
    }

    @Override
    protected String getEmptyMessage() {
        return NO_CHANGELOG_TEXT;
    }

    @Override
    public void createContent(String id, Element parent) {
        // A RuntimeException from loading or from building elements is logged and ends content
        // creation. Elements already appended to parent stay there.
        try {
            Document document = parent.getOwnerDocument();
            List<VersionInfo> changeLog = getChangeLog();
            // An empty list yields an HTML comment holding the empty message instead of visible
            // content. The list is empty when the URL was null, the source had no releases or the
            // read failed early.
            if (changeLog.isEmpty()) {
                parent.appendChild(document.createComment(getEmptyMessage()));
            } else {
                for (VersionInfo version : changeLog) {
                    parent.appendChild(createReleaseElement(document, version));
                }
            }
        } catch (RuntimeException e) {
            StatusLog.getCurrent().logWithException(
                    LogMessage.Severity.ERROR, "Error while creating intro content", e);
        }
    }

    private Element createReleaseElement(Document document, VersionInfo release) {
        Element releaseDiv = document.createElement("div");

        Element strongTag = document.createElement("strong");
        releaseDiv.appendChild(strongTag);
        if (release.getLink() != null) {
            Element linkTag = document.createElement("a");
            linkTag.setTextContent(release.getVersion());
            // Links go through the intro browser command rather than a plain href. The release
            // link is URL-encoded as UTF-8, so characters such as ':', '/', '?' and '&' become
            // %3A, %2F, %3F and %26, and the whole link stays a single query parameter value.
            final String introHrefCommandPrefix =
                    "http://org.eclipse.ui.intro/openBrowser?url=";
            linkTag.setAttribute("href", introHrefCommandPrefix +
                    URLEncoder.encode(release.getLink(), StandardCharsets.UTF_8));
            strongTag.appendChild(linkTag);
        } else {
            strongTag.setTextContent(release.getVersion());
        }

        Element ulTag = document.createElement("ul");
        releaseDiv.appendChild(ulTag);
        // One li per change, in the order the parser added them.
        for (ChangeEntry change : release.getChanges()) {
            ulTag.appendChild(createChangeElement(document, change));
        }

        return releaseDiv;
    }

    private Element createChangeElement(Document document, ChangeEntry change) {
        Element liTag = document.createElement("li");
        liTag.setTextContent(change.getDescription());
        return liTag;
    }

    public List<VersionInfo> getChangeLog() {
        if (changeLog == null) {
            // The list must be assigned before loadChangeLog runs, because the handler adds
            // releases to this field directly. Since it is assigned even when loading fails, a
            // failed load is not retried until clearChangeLog resets the field.
            changeLog = new ArrayList<VersionInfo>();
            loadChangeLog();
        }
        return changeLog;
    }

    private void loadChangeLog() {
        URL changeLogUrl = getChangeLogUrl();
        // A subclass returning null yields an empty change log without any I/O.
        if (changeLogUrl == null) {
            return;
        }

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespace awareness off, the raw tag name arrives as the name argument that the
        // handler compares. With validation off, no DTD is required.
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        try {
            SAXParser parser = factory.newSAXParser();

            // Non-HTTP URLs, such as file or jar URLs, are read through the URL's own stream,
            // which try-with-resources closes after parsing.
            if (!HttpClientUtils.isHttpUrl(changeLogUrl)) {
                try (InputStream in = changeLogUrl.openStream()) {
                    parser.parse(new InputSource(in),
                            new ChangeLogHandler());
                }
            } else {
                // HTTP and HTTPS go through FallbackHttpClient, which is told whether the protocol
                // is https. Parsing happens inside this block because the response content must be
                // consumed before the client is closed.
                try (FallbackHttpClient client = new FallbackHttpClient(changeLogUrl,
                        "https".equalsIgnoreCase(changeLogUrl.getProtocol()))) {
                    HttpEntity entity = client.execute(new HttpGet(changeLogUrl.toURI())).getEntity();
                    parser.parse(new InputSource(entity.getContent()),
                            new ChangeLogHandler());
                } catch (Exception e) {
                    // Any failure on the HTTP path, including URI conversion, is rewrapped as
                    // IOException so the outer catch handles it like a local read error.
                    throw new IOException("Could not read httpUrl.", e);
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException ignored) { }
    }

    protected abstract URL getChangeLogUrl();

    /**
     * Builds VersionInfo objects as a small state machine: a non-null currentRelease means inside
     * a release, and a non-null textBuffer means inside a change. Example: parsing <log><release
     * version="2.1"><change>Fix <b>x</b></change></release></log> skips log, opens release 2.1,
     * buffers "Fix " and "x" while ignoring the b tags, and ends with one release holding the
     * change "Fix x".
     */
    private class ChangeLogHandler extends DefaultHandler {

        private Locator locator;
        private VersionInfo currentRelease;
        private ChangeEntry currentChange;
        private StringBuilder textBuffer;

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            // do not download external DTDs
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String name,
                Attributes atts) throws SAXException {
            // Inside a change, nested start tags are ignored, but their text still reaches the
            // buffer through characters.
            if (textBuffer != null) {
                return;
            }
            // Outside a release, elements other than release, such as the root, are skipped.
            if (currentRelease == null) {
                if ("release".equals(name)) {
                    currentRelease = new VersionInfo();
                    currentRelease.setVersion(atts.getValue("version"));
                    if (currentRelease.getVersion() == null) {
                        // Throwing aborts the whole parse. loadChangeLog swallows the exception,
                        // keeping only the releases already added.
                        throw new SAXParseException("Missing version attribute",
                                locator);
                    }
                    currentRelease.setLink(atts.getValue("link"));
                }
            } else {
                // Inside a release only change elements are allowed. A nested release or any other
                // tag aborts parsing.
                if ("change".equals(name)) {
                    if (currentChange != null) {
                        throw new SAXParseException("Unexpected content",
                                locator);
                    }
                    currentChange = new ChangeEntry();
                    currentChange.setLink(atts.getValue("link"));
                    textBuffer = new StringBuilder();
                } else {
                    throw new SAXParseException("Unexpected content", locator);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            if (textBuffer != null) {
                if ("change".equals(name)) {
                    // cleanDescription strips tag-like text and trims. A whitespace-only
                    // description therefore becomes empty and aborts parsing.
                    currentChange.setDescription(HtmlText.cleanDescription(
                            textBuffer.toString()));
                    if (currentChange.getDescription() == null
                            || currentChange.getDescription().length() == 0) {
                        throw new SAXParseException(
                                "Empty change description", locator);
                    }
                    currentRelease.getChanges().add(currentChange);
                    currentChange = null;
                    textBuffer = null;
                } else {
                    // End tags of elements nested in a change are ignored, so only the change's
                    // own end tag finishes it.
                    return;
                }
            } else if (currentRelease != null) {
                if (currentChange != null) {
                    throw new SAXParseException("Incomplete change entry",
                            locator);
                }
                changeLog.add(currentRelease);
                currentRelease = null;
            }
        }

        @Override
        public void characters(char ac[], int i, int j) throws SAXException {
            // Text outside change elements, such as whitespace between tags, is discarded.
            if (textBuffer != null) {
                textBuffer.append(ac, i, j);
            }
        }
    }
}
