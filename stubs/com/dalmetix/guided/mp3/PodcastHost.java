package com.dalmetix.guided.mp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the podcast host: the feeds' R.arrays point at http://localhost:PORT/, where this
 * small HTTP server serves one RSS 2.0 feed per podcast (PodcastNNNNN.xml) and the episodes' audio
 * files, from the folder stubs/feeds (relative to the working directory).
 */
public final class PodcastHost
{
	/** The port the track arrays name. */
	public static final int PORT = 8932;

	private static HttpServer server;

	private PodcastHost()
	{
	}

	public static synchronized void start(int port) throws IOException
	{
		if (server != null)
		{
			return;
		}
		final File root = new File("stubs/feeds");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				File file = new File(root, exchange.getRequestURI().getPath());
				boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
				byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
				String name = file.getName();
				exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
				exchange.sendResponseHeaders(found ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, found ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public static synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}
}
