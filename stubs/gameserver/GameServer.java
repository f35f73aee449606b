/*
 * Stand-in for the game's server, which cannot be had here. It is not the real server: it only
 * answers the app's POSTs to /rpg/NAME.php on 127.0.0.1 with the file NAME.txt from its folder
 * (getversion.txt and getdata.txt in stubs/gameserver/data), and with 404 for anything else.
 * SConfig.SERVERURL is pointed at baseurl() by the start and the tests.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class GameServer {
	public static final File DATAFOLDER = new File("stubs/gameserver/data");

	private final HttpServer server;

	/** Serves the files of folder on a free loopback port until stop(). */
	public GameServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/rpg/", (HttpExchange exchange) -> {
			String name = exchange.getRequestURI().getPath().substring("/rpg/".length());
			File file = new File(folder, name.replaceAll("\\.php$", ".txt"));
			if (!exchange.getRequestMethod().equals("POST") || !name.endsWith(".php") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public String baseurl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/rpg/";
	}

	public void stop() {
		server.stop(0);
	}
}
