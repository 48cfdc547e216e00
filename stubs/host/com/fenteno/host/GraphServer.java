/*
 * Replacement for the Graph API server (graph.facebook.com), which can't be had here. A small HTTP
 * server (JDK com.sun.net.httpserver) on 127.0.0.1 that evaluates the FQL the app sends against a
 * plain JSON data file, and serves the photos its rows point at as PNG images. Values in the data
 * that start with "/photos/" are answered as URLs on this server.
 */
package com.fenteno.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class GraphServer {

	private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_#][A-Za-z0-9_]*|\\d+|[(),=*]");

	private final JSONObject data;
	private final HttpServer server;
	private final String base;

	public GraphServer(File dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + getPort();
		server.createContext("/fql", this::fql);
		server.createContext("/photos/", this::photo);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A socket factory for AQuery's AjaxCallback.setSSF: every https connection reaches this server. */
	public SocketFactory socketFactory() {
		return new SocketFactory() {
			public Socket createSocket() {
				return new Socket();
			}

			public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
					int localPort, HttpParams params) throws IOException {
				Socket socket = sock != null ? sock : createSocket();
				// Every connection goes to this server's loopback port whatever host and port the
				// app names, over a plain socket, and isSecure answers false, unlike
				// graph.facebook.com, which is reached over TLS.
				socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), getPort()),
						HttpConnectionParams.getConnectionTimeout(params));
				return socket;
			}

			public boolean isSecure(Socket sock) {
				return false;
			}
		};
	}

	private void fql(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String token = params.get("access_token");
		String q = params.get("q");
		try {
			// Any non-blank access_token is accepted here, whereas the real Graph API also rejects
			// tokens that are invalid or expired.
			if (token == null || token.trim().isEmpty()) {
				send(exchange, 400, error("An access token is required to request this resource.", 104));
				return;
			}
			if (q == null) {
				send(exchange, 400, error("The parameter q is required", 100));
				return;
			}
			JSONArray result;
			if (q.trim().startsWith("{")) {
				JSONObject queries = new JSONObject(q);
				Map<String, JSONArray> named = new HashMap<String, JSONArray>();
				result = new JSONArray();
				for (Iterator<String> names = queries.keys(); names.hasNext();) {
					String name = names.next();
					JSONArray rows = new Query(queries.getString(name), named).select();
					named.put(name, rows);
					result.put(new JSONObject().put("name", name).put("fql_result_set", rows));
				}
			} else {
				result = new Query(q, new HashMap<String, JSONArray>()).select();
			}
			send(exchange, 200, new JSONObject().put("data", resolve(result)).toString());
		} catch (RuntimeException | JSONException e) {
			send(exchange, 400, error("Parser error: " + e.getMessage(), 601));
		}
	}

	private void photo(HttpExchange exchange) throws IOException {
		// Every path under /photos/ answers 200 with a plain 64 by 64 square in one color taken
		// from the path's hash, not an actual photo.
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((exchange.getRequestURI().getPath().hashCode() & 0xff) / 255f, 0.6f, 0.9f);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		OutputStream out = exchange.getResponseBody();
		png.writeTo(out);
		out.close();
	}

	private static String error(String message, int code) {
		try {
			return new JSONObject().put("error", new JSONObject().put("message", message)
					.put("type", "OAuthException").put("code", code)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Copies a value, turning every "/photos/..." string into a URL on this server. */
	private Object resolve(Object value) throws JSONException {
		if (value instanceof String && ((String) value).startsWith("/photos/")) {
			return base + value;
		}
		if (value instanceof JSONArray) {
			JSONArray copy = new JSONArray();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				copy.put(resolve(((JSONArray) value).get(i)));
			}
			return copy;
		}
		if (value instanceof JSONObject) {
			JSONObject copy = new JSONObject();
			for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext();) {
				String key = keys.next();
				copy.put(key, resolve(((JSONObject) value).get(key)));
			}
			return copy;
		}
		return value;
	}

	/**
	 * One FQL statement: SELECT columns FROM table-or-#name [WHERE term AND ...] [ORDER BY column
	 * [ASC|DESC]], where a term is column = value, column IN (statement), or contains('text'); a
	 * value is a quoted string, a number or me().
	 */
	private class Query {
		private final List<String> tokens = new ArrayList<String>();
		private final Map<String, JSONArray> named;
		private int pos;

		Query(String fql, Map<String, JSONArray> named) {
			Matcher m = TOKEN.matcher(fql);
			while (m.find()) {
				tokens.add(m.group());
			}
			this.named = named;
		}

		JSONArray select() throws JSONException {
			JSONArray rows = statement();
			if (pos < tokens.size()) {
				throw new IllegalArgumentException("unexpected '" + tokens.get(pos) + "'");
			}
			return rows;
		}

		private JSONArray statement() throws JSONException {
			expect("select");
			List<String> columns = new ArrayList<String>();
			do {
				columns.add(next());
			} while (accept(","));
			expect("from");
			String table = next();
			JSONArray source = table.startsWith("#") ? named.get(table.substring(1)) : data.optJSONArray(table);
			if (source == null) {
				throw new IllegalArgumentException("unknown table " + table);
			}
			List<Predicate<JSONObject>> terms = new ArrayList<Predicate<JSONObject>>();
			if (accept("where")) {
				do {
					terms.add(term());
				} while (accept("and"));
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = 0; i < source.length(); i++) {
				JSONObject row = source.getJSONObject(i);
				if (terms.stream().allMatch(t -> t.test(row))) {
					rows.add(row);
				}
			}
			if (accept("order")) {
				expect("by");
				String column = next();
				boolean desc = accept("desc");
				accept("asc");
				rows.sort((a, b) -> (desc ? -1 : 1) * a.optString(column).compareTo(b.optString(column)));
			}
			JSONArray result = new JSONArray();
			for (JSONObject row : rows) {
				JSONObject projected = new JSONObject();
				for (String column : columns) {
					projected.put(column, row.has(column) ? row.get(column) : JSONObject.NULL);
				}
				result.put(projected);
			}
			return result;
		}

		private Predicate<JSONObject> term() throws JSONException {
			if (accept("contains")) {
				expect("(");
				Set<String> words = words(literal(next()));
				expect(")");
				return row -> words(row.optString("name")).stream().anyMatch(words::contains);
			}
			String column = next();
			if (accept("=")) {
				String value = value();
				return row -> value.equals(row.optString(column));
			}
			expect("in");
			expect("(");
			JSONArray rows = statement();
			expect(")");
			Set<String> values = new HashSet<String>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				values.add(row.optString(row.keys().next()));
			}
			return row -> values.contains(row.optString(column));
		}

		private String value() {
			String token = next();
			if (token.equalsIgnoreCase("me")) {
				expect("(");
				expect(")");
				// me() gives the data file's fixed "me" value whatever the token is, whereas the
				// real service gives the id of the token's user.
				return data.optString("me");
			}
			return literal(token);
		}

		private String literal(String token) {
			return token.startsWith("'") ? token.substring(1, token.length() - 1) : token;
		}

		private Set<String> words(String text) {
			Set<String> words = new HashSet<String>(Arrays.asList(text.toLowerCase().split("[^a-z0-9]+")));
			words.remove("");
			return words;
		}

		private String next() {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("unexpected end of statement");
			}
			return tokens.get(pos++);
		}

		private boolean accept(String keyword) {
			if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(keyword)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(String keyword) {
			if (!accept(keyword)) {
				throw new IllegalArgumentException("expected " + keyword + " at " + (pos < tokens.size() ? tokens.get(pos) : "end"));
			}
		}
	}
}
