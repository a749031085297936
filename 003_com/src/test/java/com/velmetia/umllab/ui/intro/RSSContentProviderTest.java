package com.velmetia.umllab.ui.intro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;
import com.velmetia.uml.messages.RunningCore;

/**
 * The welcome page's news: the feed is read from the news site (here a server on this machine) and
 * its items are listed, four at most.
 */
class RSSContentProviderTest {

	private static RunningCore core;
	private static HttpServer server;
	private static final List<String> queries = new CopyOnWriteArrayList<>();
	private static volatile int status;
	private static volatile String feed;

	@BeforeAll
	static void start() throws Exception {
		core = new RunningCore();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/en/news/rss.xml", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty(RSSContentProvider.FEED_URL_PROPERTY,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/en/news/rss.xml");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop(0);
		core.close();
	}

	@BeforeEach
	void clear() {
		queries.clear();
		status = 200;
	}

	private static String item(int n) {
		return "<item><title>News " + n + "</title><link>http://news.example/" + n + "</link>"
				+ "<description>&lt;p&gt;Release " + n + " is out&lt;/p&gt;</description></item>";
	}

	private static NodeList welcomeNews() throws Exception {
		Document page = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element news = page.createElement("div");
		page.appendChild(news);
		RSSContentProvider provider = new RSSContentProvider();
		provider.init(null);
		provider.createContent("news", news);
		return news.getElementsByTagName("p");
	}

	@Test
	void theFeedsItemsAreListedOnTheWelcomePage() throws Exception {
		feed = "<rss><channel><title>News</title>" + item(1) + item(2) + item(3) + item(4) + item(5) + "</channel></rss>";
		NodeList items = welcomeNews();

		assertEquals(4, items.getLength());
		Element first = (Element) items.item(0);
		assertEquals("News 1", first.getElementsByTagName("strong").item(0).getTextContent());
		assertTrue(first.getTextContent().contains("Release 1 is out"), first.getTextContent());
		assertEquals("http://org.eclipse.ui.intro/openBrowser?url=http%3A%2F%2Fnews.example%2F1",
				((Element) first.getElementsByTagName("a").item(0)).getAttribute("href"));
		assertEquals(1, queries.size());
		assertTrue(queries.get(0).startsWith("firstTimeInWeek="), queries.get(0));
	}

	@Test
	void anItemsTitleAndTextAreItsLink() throws Exception {
		feed = "<rss><channel>" + item(1) + "</channel></rss>";
		Element link = (Element) ((Element) welcomeNews().item(0)).getElementsByTagName("a").item(0);

		assertTrue(link.getTextContent().startsWith("News 1") && link.getTextContent().contains("Release 1 is out"), link.getTextContent());
	}

	@Test
	void theFirstReadingInAWeekIsMarkedAndTheNextIsNot() throws Exception {
		feed = "<rss><channel>" + item(1) + "</channel></rss>";
		welcomeNews();
		welcomeNews();
		assertEquals("firstTimeInWeek=false", queries.get(queries.size() - 1));
	}

	@Test
	void aServerErrorShowsThatTheFeedIsUnavailable() throws Exception {
		status = 503;
		feed = "Service Unavailable";
		NodeList items = welcomeNews();

		assertEquals(1, items.getLength());
		assertEquals("Newsfeed temporarily unavailable",
				((Element) items.item(0)).getElementsByTagName("strong").item(0).getTextContent());
	}
}
