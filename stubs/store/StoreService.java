/*
 * Stand-in for the store's web service (HTTPClient.rootUrl), which can't be had here.
 * A small HTTP server (NanoHTTPD) on 127.0.0.1 that answers what the pages in assets/html ask,
 * from the data in stubs/store.json: sections, books, top list, search, content pages,
 * articles, featured items, login and register, cart, order and wishlist per token
 * (the .ASPXAUTH header), the ASP.NET_SessionId cookie, and pictures (stubs/picture.png).
 */
package store;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreService extends NanoHTTPD {
	
	protected JSONObject data;
	protected byte[] picture;
	protected Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	protected Map<String, String> tokens = new HashMap<String, String>();
	protected Map<String, Map<String, Integer>> carts = new HashMap<String, Map<String, Integer>>();
	protected Map<String, Map<String, Integer>> wishlists = new HashMap<String, Map<String, Integer>>();
	
	public StoreService() {
		super("127.0.0.1", 0);
	}
	
	public static StoreService start(File dir) throws Exception {
		StoreService s = new StoreService();
		s.data = new JSONObject(new String(Files.readAllBytes(new File(dir, "store.json").toPath()), "UTF-8"));
		s.picture = Files.readAllBytes(new File(dir, "picture.png").toPath());
		JSONArray users = s.data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			s.users.put(users.getJSONObject(i).getString("username"), users.getJSONObject(i));
		s.start(SOCKET_READ_TIMEOUT, true);
		return s;
	}
	
	public String url() {
		return "http://127.0.0.1:" + getListeningPort() + "/";
	}
	
	@Override
	public Response serve(IHTTPSession session) {
		String path = session.getUri().substring(1);
		Map<String, String> headers = session.getHeaders();
		if (path.startsWith("img/"))
			return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(picture), picture.length);
		if (headers.get("authorization") == null)
			return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unauthorized");
		try {
			byte[] body = new byte[Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0")];
			new DataInputStream(session.getInputStream()).readFully(body);
			JSONObject post = body.length > 0 ? new JSONObject(new String(body, "UTF-8")) : new JSONObject();
			
			Object answer = answer(path, session.getParms(), post, tokens.get(headers.get(".aspxauth")));
			Response response = answer instanceof Response.Status ?
			    newFixedLengthResponse((Response.Status)answer, "text/plain", "Error") :
			    newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", answer.toString());
			String cookie = headers.get("cookie");
			if (cookie == null || !cookie.contains("ASP.NET_SessionId="))
				response.addHeader("Set-Cookie", "ASP.NET_SessionId=" + UUID.randomUUID() + "; path=/; HttpOnly");
			return response;
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
		}
	}
	
	/** The answer to one call: a JSON value, or an HTTP error status. */
	protected synchronized Object answer(String path, Map<String, String> q, JSONObject post, String user) throws Exception {
		String site = q.get("site");
		
		if (path.equals("featured")) {
			JSONArray items = new JSONArray();
			JSONArray featured = data.getJSONArray("featured");
			for (int i = 0; i < featured.length(); i++) {
				JSONObject f = featured.getJSONObject(i);
				if (f.getString("site").equals(site))
					items.put(new JSONObject().put("link", f.getString("link")).put("img", url() + "img/featured-" + i + ".png"));
			}
			return items;
		}
		if (path.equals("sections"))
			return select(data.getJSONArray("sections"), "site", site);
		if (path.equals("books") || path.equals("toplist") || path.equals("search"))
			return books(path, q);
		if (path.equals("book")) {
			JSONObject book = book(q.get("uid"));
			return book == null ? (Object)Response.Status.NOT_FOUND : book;
		}
		if (path.equals("page")) {
			JSONArray pages = data.getJSONArray("pages");
			for (int i = 0; i < pages.length(); i++) {
				JSONObject p = pages.getJSONObject(i);
				if (p.getString("site").equals(site) &&
				    (p.optString("uid").equals(q.get("uid")) || p.optString("cuid").equals(q.get("cuid"))))
					return p;
			}
			return Response.Status.NOT_FOUND;
		}
		if (path.equals("articles")) {
			JSONArray articles = new JSONArray();
			JSONArray pages = select(data.getJSONArray("pages"), "site", site);
			for (int i = 0; i < pages.length(); i++)
				if (pages.getJSONObject(i).has("cuid"))
					articles.put(pages.getJSONObject(i));
			return articles;
		}
		if (path.equals("login") || path.equals("register")) {
			String username = post.optString("username");
			JSONObject u = users.get(username);
			if (path.equals("register")) {
				if (username.length() == 0 || post.optString("password").length() == 0 || u != null)
					return Response.Status.CONFLICT;
				users.put(username, u = post);
			}
			if (u == null || !u.getString("password").equals(post.optString("password")))
				return Response.Status.UNAUTHORIZED;
			String token = UUID.randomUUID().toString();
			tokens.put(token, username);
			return new JSONObject().put("token", token).put("username", username)
			    .put("name", u.optString("name")).put("email", u.optString("email"));
		}
		
		// Cart, order and wishlist are kept per logged-in user.
		if (user == null)
			return Response.Status.UNAUTHORIZED;
		if (!carts.containsKey(user)) {
			carts.put(user, new LinkedHashMap<String, Integer>());
			wishlists.put(user, new LinkedHashMap<String, Integer>());
		}
		Map<String, Integer> list = path.startsWith("wishlist") ? wishlists.get(user) : carts.get(user);
		if (path.equals("cart/add") || path.equals("wishlist/add")) {
			JSONObject book = book(post.optString("uid"));
			if (book == null)
				return Response.Status.NOT_FOUND;
			list.put(book.getString("uid"), list.containsKey(book.getString("uid")) ? list.get(book.getString("uid")) + 1 : 1);
			if (path.equals("wishlist/add"))
				return new JSONObject().put("available", book.getBoolean("available")).put("count", list.size());
		} else if (path.equals("order")) {
			if (list.isEmpty())
				return Response.Status.CONFLICT;
			list.clear();
		} else if (!path.equals("cart") && !path.equals("wishlist")) {
			return Response.Status.NOT_FOUND;
		}
		JSONArray items = new JSONArray();
		int count = 0, total = 0;
		for (Map.Entry<String, Integer> e : list.entrySet()) {
			JSONObject book = book(e.getKey()).put("count", e.getValue());
			items.put(book);
			count += e.getValue();
			total += e.getValue() * book.getInt("price");
		}
		return new JSONObject().put("items", items).put("count", count).put("total", total);
	}
	
	protected JSONArray books(String path, Map<String, String> q) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		Set<String> siteSections = new HashSet<String>();
		JSONArray sections = select(data.getJSONArray("sections"), "site", q.get("site"));
		for (int i = 0; i < sections.length(); i++)
			siteSections.add(sections.getJSONObject(i).getString("uid"));
		String text = q.containsKey("q") ? q.get("q").toLowerCase() : "";
		JSONArray books = data.getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			JSONObject b = books.getJSONObject(i);
			boolean match = false;
			for (int j = 0; j < b.getJSONArray("sections").length(); j++) {
				String section = b.getJSONArray("sections").getString(j);
				if (path.equals("books"))
					match |= section.equals(q.get("section"));
				if (path.equals("toplist"))
					match |= b.getInt("top") > 0 && siteSections.contains(section);
			}
			if (path.equals("search"))
				match = text.length() > 0 && (b.getString("title") + " " + b.getString("author")).toLowerCase().contains(text);
			if (match)
				found.add(book(b.getString("uid")));
		}
		if (path.equals("toplist"))
			found.sort(Comparator.comparingInt(b -> b.optInt("top")));
		return new JSONArray(found);
	}
	
	protected JSONObject book(String uid) throws Exception {
		JSONArray books = data.getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			if (books.getJSONObject(i).getString("uid").equals(uid)) {
				JSONObject b = new JSONObject(books.getJSONObject(i).toString());
				return b.put("img", url() + "img/" + uid + ".png").put("bigImg", url() + "img/" + uid + "-big.png");
			}
		}
		return null;
	}
	
	protected JSONArray select(JSONArray items, String key, String value) throws Exception {
		JSONArray selected = new JSONArray();
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString(key).equals(value))
				selected.put(items.getJSONObject(i));
		return selected;
	}
}
