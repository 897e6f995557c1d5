/*
 * Checks how Playlist.PlaylistExpander turns an RSS feed into a Playlist, using a loopback HTTP
 * server that returns the current test's body. Each test sets body first, then expand builds an
 * expander for one podcast track whose URL points at the server and returns the built Playlist.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The RSS rules of PlaylistExpander, on feeds served from the test.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest
{
	private HttpServer server;
	/**
	 * Read by the handler on every request, so each test must set it before calling expand.
	 */
	private String body;

	@Before
	public void serve() throws IOException
	{
		// Port 0 lets the system pick a free port; expand reads it back from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// Only /feed answers 200; any other path gets 404, though the same body is still
				// written.
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/feed") ? 200 : 404, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void shutdown()
	{
		server.stop(0);
	}

	private Playlist expand(String path)
	{
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Given title");
		expander.author = "Given author";
		// One track is given, so each array holds one entry, and its URL is the server's feed.
		return expander.addTracks(new String[] { url }, new String[] { "t" }, new String[] { "d" }, new String[] { "podcast" }).build();
	}

	@Test
	public void missingFieldsAreLeftOutOrFilledFromTheChannel()
	{
		body = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<itunes:author>Channel author</itunes:author><itunes:image href=\"http://h/i.png\"/>"
				+ "<item><title>No enclosure</title></item>"
				+ "<item><enclosure url=\"http://h/bare.mp3\"/><itunes:duration>bad</itunes:duration></item>"
				+ "<item><title> Full </title><description>D</description><pubDate>Thu, 05 Jun 2025 07:00:00 +0000</pubDate>"
				+ "<enclosure url=\"http://h/full.mp3\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration><itunes:author>Host</itunes:author></item>"
				+ "</channel></rss>";
		Playlist playlist = expand("/feed");
		// The item without an enclosure is dropped, so three items yield two tracks.
		assertEquals(2, playlist.size());
		AudioItem bare = playlist.getItem(0);
		assertEquals("http://h/bare.mp3", bare.uri);
		assertNull(bare.title);
		assertNull(bare.pubDate);
		// A duration that does not parse gives 0, and with no item author the channel's
		// itunes:author fills artist.
		assertEquals(0, bare.duration);
		assertEquals("Channel author", bare.artist);
		AudioItem full = playlist.getItem(1);
		// The title is trimmed, and 1:02:03 becomes 1*3600 + 2*60 + 3 = 3723 seconds; the item's
		// own author wins over the channel's.
		assertEquals("Full", full.title);
		assertEquals("Thu, 05 Jun 2025 07:00:00 +0000", full.pubDate);
		assertEquals(3723, full.duration);
		assertEquals("Host", full.artist);
		// The channel has no title, so the given title stays, while the channel author replaces
		// the given one and itunes:image's href becomes imageUrl.
		assertEquals("Given title", playlist.title);
		assertEquals("Channel author", playlist.author);
		assertEquals("http://h/i.png", playlist.imageUrl);
	}

	@Test
	public void aDocumentThatIsNotRssOrNotThereBuildsNothing()
	{
		body = "<html><body>Not a feed</body></html>";
		// An HTML page served with 200 and a 404 answer both make build return null.
		assertNull(expand("/feed"));
		assertNull(expand("/missing"));
	}
}
