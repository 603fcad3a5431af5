/*
 * Stand-in for the game's order server and the MICfgURL host, on loopback: an order POST is answered in JSON with
 * order_id (its cpOrderId), service_id, price, quantity, user_id, user_name and data as posted; a GET serves the
 * product config. Start: java stubs/java/com/velmenex/server/OrderServer.java <port> <product config file>
 */
package com.velmenex.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class OrderServer {
	public static HttpServer start(int port, final String cfgFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] reply;
			if (exchange.getRequestMethod().equals("POST")) {
				Map<String, String> order = new HashMap<String, String>();
				for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
					String[] keyValue = pair.split("=", 2);
					order.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
				}
				order.put("order_id", order.get("cpOrderId"));
				StringBuilder json = new StringBuilder();
				for (String key : new String[] {"order_id", "service_id", "price", "quantity", "user_id", "user_name", "data"}) {
					String value = order.getOrDefault(key, "").replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
					json.append(json.length() == 0 ? "{\"" : ",\"").append(key).append("\":\"").append(value).append('"');
				}
				reply = json.append('}').toString().getBytes("UTF-8");
			} else {
				reply = Files.readAllBytes(Paths.get(cfgFile));
			}
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
