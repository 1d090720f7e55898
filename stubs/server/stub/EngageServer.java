/*
 * Stand-in for the SDK's ad server, which can't be had here: a small JDK HTTP server on a
 * loopback port. GET /engage/<endpoint>/... answers <endpoint>.json of the data folder it is
 * given, POST /engage/exceptionlog/ answers 200, and any other path (images, tap URLs) answers the
 * file at that path in the data folder, 404 when there is none. It prints each request's method
 * and path and, once its answer has been read, keeps them for requests(), so a test that has seen a
 * request may rewrite its answer.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EngageServer {

	private final Path data;
	private final HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	/** Starts serving the folder data on a free loopback port. */
	public EngageServer(Path data) throws IOException {
		this.data = data.toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The base URL to give the SDK, without a trailing slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** "METHOD path" of every request so far, oldest first. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		System.out.println("stand-in: " + method + " " + path);
		exchange.getRequestBody().readAllBytes();

		byte[] body = new byte[0];
		int status = 200;
		if (!path.equals("/engage/exceptionlog/")) {
			String[] parts = path.split("/");
			Path file = parts.length > 2 && parts[1].equals("engage")
					? data.resolve(parts[2] + ".json")
					: data.resolve(path.substring(1)).normalize();
			if (file.startsWith(data) && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else {
				status = 404;
			}
		}
		requests.add(method + " " + path);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
