/*
 * Stand-in for the servers the app reaches over HTTP, none of which can be had: the app's own API
 * (the lt_*.php endpoints under Constants.URL.SELVERIA_API), its photo host (SELVERIA_PIC with
 * thumbnail/, middle/, large/), the Weibo API (users/show.json, statuses/update.json) and the
 * static-map API (Constants.GOOGLE). One in-memory HTTP server for tests and local runs, with
 *   http://127.0.0.1:PORT/api/        the app's API
 *   http://127.0.0.1:PORT/pic/        the photo host
 *   http://127.0.0.1:PORT/weibo/2/    the Weibo API
 *   http://127.0.0.1:PORT/staticmap   the static map
 * Run: java -cp <test classpath> com.selveria.lt.server.StubServer [port]  (or -Dstub.port=, default 8080)
 */
package com.selveria.lt.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

	private static final int PAGE_SIZE = 10;
	private static final String DEFAULT_AVATAR = "avatar.png";
	private static final String BLOCKED = "此用户已经被管理员屏蔽";

	private static StubServer m_instance;

	private static class User {
		public int id;
		public long weiboUid;
		public String weiboToken, weiboDeadline, email, password;
		public String nickname, memo = "", avatar = DEFAULT_AVATAR;
		public int gender, county;
		public boolean blocked;
		public String tqqOpenid, tqqToken, tqqDeadline, tqqNick;
	}

	private static class Place {
		public int id, ctype, category, county;
		public String name;
		public double lat, lng;
	}

	private static class Route {
		public int id, uid;
		public String title, publish;
	}

	private static class Checkin {
		public int id, uid, rid, pid, ctype, csubtype, county;
		public String ctext, ctime, addtime;
		public double lat, lng;
		public List<String> photos = new ArrayList<String>();
	}

	// a like of a check-in or a favourite of a route
	private static class Mark {
		public int id, uid, target;
		public String time;
	}

	private static class Comment {
		public int id, cid, uid, reUid;
		public String content, addtime;
	}

	private static class Message {
		public int id, toUid, fromUid, type, sourceId, contentId;
		public String content, reContent, addtime;
		public boolean read;
	}

	// acttype 1 = check-in, 2 = route; text and image are read from the target when sent
	private static class Act {
		public int id, uid, type, target;
		public String addtime;
	}

	private static class Part {
		public String name, fileName;
		public byte[] data;
	}

	private static class Request {
		public Map<String, String> params = new HashMap<String, String>();
		public List<Part> files = new ArrayList<Part>();

		public String get(String key) {
			String value = params.get(key);
			return value == null ? "" : value.trim();
		}

		public long getLong(String key, long def) {
			try {
				return Long.parseLong(get(key));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public int getInt(String key, int def) {
			return (int) getLong(key, def);
		}

		public double getDouble(String key) {
			try {
				double value = Double.parseDouble(get(key));
				return Double.isNaN(value) || Double.isInfinite(value) ? 0 : value;
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	private static class Fail extends Exception {
		public Fail(String message) {
			super(message);
		}
	}

	private HttpServer m_http;
	private String m_base;
	private int m_nextId = 1;
	private int m_version = 1;
	private String m_versionUrl = "";

	private Map<Integer, User> m_users = new LinkedHashMap<Integer, User>();
	private Map<String, Integer> m_tokens = new HashMap<String, Integer>();
	private Map<Integer, Place> m_places = new LinkedHashMap<Integer, Place>();
	private Map<Integer, Route> m_routes = new LinkedHashMap<Integer, Route>();
	private Map<Integer, Checkin> m_checkins = new LinkedHashMap<Integer, Checkin>();
	private Map<Integer, Comment> m_comments = new LinkedHashMap<Integer, Comment>();
	private List<Mark> m_likes = new ArrayList<Mark>();
	private List<Mark> m_favs = new ArrayList<Mark>();
	private List<Message> m_messages = new ArrayList<Message>();
	private List<Act> m_acts = new ArrayList<Act>();
	private List<String> m_reports = new ArrayList<String>();
	private List<String> m_statuses = new ArrayList<String>();
	private Map<String, byte[]> m_photos = new HashMap<String, byte[]>();
	private Map<Integer, String> m_countyAliases = new HashMap<Integer, String>();
	private Map<Long, String[]> m_weiboUsers = new HashMap<Long, String[]>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080);
		port = start(port);
		System.out.println("StubServer on port " + port + ": api " + baseUrl() + "api/, pic " + baseUrl()
				+ "pic/, weibo " + baseUrl() + "weibo/2/, static map " + baseUrl() + "staticmap");
	}

	/** Starts the server once per class loader (0 = any free port) and returns the bound port. */
	public static synchronized int start(int port) throws IOException {
		if (m_instance == null) {
			System.setProperty("java.awt.headless", "true");
			StubServer server = new StubServer();
			server.m_http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.m_http.createContext("/", server);
			server.m_http.start();
			server.m_base = "http://127.0.0.1:" + server.m_http.getAddress().getPort() + "/";
			server.m_photos.put(DEFAULT_AVATAR, png(96, 96, new Color(0x66, 0x94, 0x54)));
			m_instance = server;
		}
		return m_instance.m_http.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT/ ; the four services live under api/, pic/, weibo/2/ and staticmap. */
	public static String baseUrl() {
		return m_instance.m_base;
	}

	/** Forgets all accounts, content, statuses and settings; ids keep counting up. */
	public static void reset() {
		synchronized (m_instance) {
			StubServer s = m_instance;
			s.m_users.clear();
			s.m_tokens.clear();
			s.m_places.clear();
			s.m_routes.clear();
			s.m_checkins.clear();
			s.m_comments.clear();
			s.m_likes.clear();
			s.m_favs.clear();
			s.m_messages.clear();
			s.m_acts.clear();
			s.m_reports.clear();
			s.m_statuses.clear();
			s.m_countyAliases.clear();
			s.m_weiboUsers.clear();
			s.m_version = 1;
			s.m_versionUrl = "";
		}
	}

	/** Registers an account for a Weibo uid, as a finished sign-up would; returns its uid. */
	public static int addUser(long weiboUid, String nickname) {
		synchronized (m_instance) {
			User user = m_instance.newUser(nickname, 1);
			user.weiboUid = weiboUid;
			return user.id;
		}
	}

	/** Blocks an account: lt_login answers status 900 and its token is refused. */
	public static void block(int uid) {
		synchronized (m_instance) {
			m_instance.m_users.get(uid).blocked = true;
		}
	}

	/** Adds a place of check-in type ctype (1..4) and category 1..18; returns its pid. */
	public static int addPlace(String name, double lat, double lng, int ctype, int category, int countyCode) {
		synchronized (m_instance) {
			return m_instance.newPlace(name, lat, lng, ctype, category, countyCode).id;
		}
	}

	/** Names a county code (the AMap ad code the app sends); check-ins and routes show the name. */
	public static void county(int code, String alias) {
		synchronized (m_instance) {
			m_instance.m_countyAliases.put(code, alias);
		}
	}

	/** The Weibo profile users/show.json gives for a uid; gender "m", "f" or "n". */
	public static void weiboUser(long uid, String name, String gender) {
		synchronized (m_instance) {
			m_instance.m_weiboUsers.put(uid, new String[] { name, gender });
		}
	}

	/** What lt_version.php answers; the default is the app's own versionCode 1. */
	public static void setVersion(int version, String url) {
		synchronized (m_instance) {
			m_instance.m_version = version;
			m_instance.m_versionUrl = url;
		}
	}

	/** Statuses posted to Weibo: by the app (statuses/update.json) and by check-ins shared with wb=1. */
	public static List<String> statuses() {
		synchronized (m_instance) {
			return new ArrayList<String>(m_instance.m_statuses);
		}
	}

	/** Reports sent through lt_report.php, as "cid uid text". */
	public static List<String> reports() {
		synchronized (m_instance) {
			return new ArrayList<String>(m_instance.m_reports);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			Request req = readRequest(exchange);
			synchronized (this) {
				if (path.startsWith("/api/")) {
					JSONObject out = new JSONObject();
					try {
						api(path.substring(5), req, out);
					} catch (Fail e) {
						out.put("error", e.getMessage());
					}
					reply(exchange, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
				} else if (path.matches("/pic/(thumbnail|middle|large)/[^/]+") && m_photos.containsKey(path.split("/")[3])) {
					String name = path.split("/")[3];
					reply(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", m_photos.get(name));
				} else if (path.startsWith("/weibo/")) {
					weibo(exchange, path.substring(7), req);
				} else if (path.equals("/staticmap")) {
					// Google's Static Maps API draws a map for the center, zoom and markers it is
					// given. This stub reads only size and scale. It answers a plain single-colour
					// PNG with a white oval in the middle. Each side is capped at 640 and scale is
					// held to 1 or 2, so size=800x300&scale=2 gives 640*2 by 300*2, that is 1280
					// by 600. A missing size gives 256 by 256, where Google requires size.
					String[] size = req.get("size").split("x");
					int scale = Math.max(1, Math.min(2, req.getInt("scale", 1)));
					int width = size.length == 2 ? Integer.parseInt(size[0]) : 256;
					int height = size.length == 2 ? Integer.parseInt(size[1]) : 256;
					reply(exchange, 200, "image/png", png(Math.min(width, 640) * scale, Math.min(height, 640) * scale,
							new Color(0xe5, 0xe3, 0xdf)));
				} else {
					reply(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void weibo(HttpExchange exchange, String path, Request req) throws IOException, JSONException {
		JSONObject out = new JSONObject();
		// Any uid above 0 gets a profile here, and no access_token is asked for, unlike Weibo's
		// users/show.json, which requires one. A uid with no profile set through weiboUser gets
		// the name 微博用户 followed by the uid, and gender "m". The answer holds only id, idstr, the
		// two names, gender and two avatar URLs, and both avatar URLs point back at this server
		// rather than at Weibo's image hosts.
		if (path.equals("2/users/show.json") && req.getLong("uid", 0) > 0) {
			long uid = req.getLong("uid", 0);
			String[] profile = m_weiboUsers.get(uid);
			String name = profile == null ? "微博用户" + uid : profile[0];
			String avatar = m_base + "weibo/avatar/" + uid + ".png";
			out.put("id", uid).put("idstr", String.valueOf(uid)).put("screen_name", name).put("name", name)
					.put("gender", profile == null ? "m" : profile[1]).put("profile_image_url", avatar)
					.put("avatar_large", avatar);
		} else if (path.equals("2/statuses/update.json") && req.get("status").length() > 0) {
			out.put("id", m_nextId++).put("text", req.get("status")).put("created_at", now());
			postStatus(req.get("status"));
		} else if (path.startsWith("avatar/")) {
			reply(exchange, 200, "image/png", png(180, 180, new Color(0xe0, 0x8a, 0x3c)));
			return;
		} else {
			out.put("error", "invalid request").put("error_code", 10008).put("request", "/" + path);
		}
		reply(exchange, out.has("error") ? 400 : 200, "application/json; charset=utf-8",
				out.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void api(String name, Request req, JSONObject out) throws Exception {
		if (name.equals("lt_version.php")) {
			out.put("version", m_version).put("url", m_versionUrl);
			return;
		}
		out.put("error", "");
		if (name.equals("lt_login.php")) {
			login(req, out);
			return;
		} else if (name.equals("lt_signup.php")) {
			signup(req, out);
			return;
		}
		Integer uid = m_tokens.get(req.get("utoken"));
		if (uid == null) {
			throw new Fail("登录已过期，请重新登录");
		}
		User me = m_users.get(uid);
		if (me.blocked) {
			throw new Fail(BLOCKED);
		}
		switch (name) {
		case "lt_query_my_profile.php": {
			out.put("user", userJson(me, true)).put("useracts", actsJson(me.id, 1));
			JSONObject social = new JSONObject();
			if (me.tqqOpenid != null) {
				social.put("tqq", new JSONObject().put("openid", me.tqqOpenid).put("access_token", me.tqqToken)
						.put("deadline", me.tqqDeadline).put("nick", me.tqqNick));
			}
			out.put("social", social);
			break;
		}
		case "lt_query_user_profile.php": {
			User user = user(req.getInt("uid", 0));
			out.put("user", userJson(user, false)).put("useracts", actsJson(user.id, 1));
			break;
		}
		case "lt_edit_profile.php": {
			String nickname = req.get("nickname");
			if (nickname.length() > 0 && !nickname.equals(me.nickname)) {
				checkNickname(nickname);
				me.nickname = nickname;
			}
			int gender = req.getInt("gender", 0);
			if (gender == 1 || gender == 2) {
				me.gender = gender;
			}
			if (req.params.containsKey("memo")) {
				me.memo = req.get("memo");
			}
			saveAvatar(me, req);
			out.put("user", userJson(me, true));
			break;
		}
		case "lt_query_my_act.php":
			out.put("useracts", actsJson(me.id, Math.max(1, req.getInt("p", 1))));
			break;
		case "lt_query_user_message.php": {
			JSONArray messages = new JSONArray();
			for (Message message : page(newest(m_messages, m -> m.toUid == me.id), req)) {
				User from = m_users.get(message.fromUid);
				messages.put(new JSONObject().put("umid", message.id).put("addtime", message.addtime)
						.put("uid", from.id).put("nickname", from.nickname).put("avatar", avatarUrl(from, "thumbnail"))
						.put("messagetype", message.type).put("re_content", message.reContent)
						.put("content_id", message.contentId).put("content", message.content)
						.put("source_id", message.sourceId).put("source_type", 1));
				message.read = true;
			}
			out.put("messages", messages);
			break;
		}
		case "lt_reconnect_weibo.php":
			if (req.getLong("weibo_uid", 0) != me.weiboUid) {
				throw new Fail("请使用注册时的微博帐号授权");
			}
			me.weiboToken = req.get("weibo_token");
			me.weiboDeadline = req.get("weibo_token_deadline");
			break;
		case "lt_connect_tqq.php":
		case "lt_reconnect_tqq.php":
			if (req.get("tqq_openid").length() == 0) {
				throw new Fail("腾讯微博授权失败");
			}
			if (name.equals("lt_reconnect_tqq.php") && me.tqqOpenid != null && !me.tqqOpenid.equals(req.get("tqq_openid"))) {
				throw new Fail("请使用已绑定的腾讯微博帐号授权");
			}
			me.tqqOpenid = req.get("tqq_openid");
			me.tqqToken = req.get("tqq_token");
			me.tqqDeadline = req.get("tqq_token_deadline");
			me.tqqNick = req.get("tqq_nickname");
			break;
		case "lt_disconnect_tqq.php":
			me.tqqOpenid = me.tqqToken = me.tqqDeadline = me.tqqNick = null;
			break;
		case "lt_query_latest_checkin.php":
			out.put("checkins", checkinsJson(filterCheckins(0, 0), req, me));
			break;
		case "lt_query_user_checkin.php":
			out.put("checkins", checkinsJson(filterCheckins(user(req.getInt("uid", me.id)).id, 0), req, me));
			break;
		case "lt_query_place_checkin.php":
			out.put("checkins", checkinsJson(filterCheckins(0, place(req.getInt("pid", 0)).id), req, me));
			break;
		case "lt_query_checkin_detail.php":
			out.put("checkin", checkinJson(checkin(req.getInt("cid", 0)), me));
			break;
		case "lt_add_checkin.php":
			addCheckin(me, req, out);
			break;
		case "lt_edit_checkin.php": {
			Checkin checkin = myCheckin(me, req);
			if (!req.get("action").equals("time")) {
				throw new Fail("不支持的操作");
			}
			checkin.ctime = checkTime(req.get("ctime"));
			out.put("checkin", checkinJson(checkin, me));
			if (m_routes.containsKey(checkin.rid)) {
				out.put("route", routeJson(m_routes.get(checkin.rid), me));
			}
			break;
		}
		case "lt_move_checkin.php": {
			Checkin checkin = myCheckin(me, req);
			int rid = req.getInt("rid", 0);
			if (rid != 0) {
				myRoute(me, rid);
			}
			int oldRid = checkin.rid;
			checkin.rid = rid;
			JSONArray routes = new JSONArray();
			for (int id : new int[] { oldRid, rid }) {
				if (m_routes.containsKey(id)) {
					routes.put(routeJson(m_routes.get(id), me));
				}
			}
			out.put("routes", routes).put("checkin", checkinJson(checkin, me));
			break;
		}
		case "lt_delete_checkin.php": {
			Checkin checkin = myCheckin(me, req);
			deleteCheckin(checkin);
			if (m_routes.containsKey(checkin.rid)) {
				out.put("route", routeJson(m_routes.get(checkin.rid), me));
			}
			break;
		}
		case "lt_query_checkin_like.php": {
			JSONArray checkins = new JSONArray();
			for (Mark like : page(newest(m_likes, l -> l.uid == me.id), req)) {
				checkins.put(checkinJson(m_checkins.get(like.target), me).put("clid", like.id).put("liketime", like.time));
			}
			out.put("checkins", checkins);
			break;
		}
		case "lt_add_checkin_like.php": {
			Checkin checkin = checkin(req.getInt("cid", 0));
			Mark like = mark(m_likes, me.id, checkin.id);
			if (like == null) {
				like = newMark(m_likes, me.id, checkin.id);
			}
			out.put("checkin", checkinJson(checkin, me).put("clid", like.id).put("liketime", like.time));
			break;
		}
		case "lt_delete_checkin_like.php":
			m_likes.remove(mark(m_likes, me.id, checkin(req.getInt("cid", 0)).id));
			break;
		case "lt_query_checkin_comment.php": {
			Checkin checkin = checkin(req.getInt("cid", 0));
			JSONArray array = new JSONArray();
			for (Comment comment : page(newest(m_comments.values(), c -> c.cid == checkin.id), req)) {
				array.put(commentJson(comment));
			}
			out.put("comments", array);
			break;
		}
		case "lt_add_checkin_comment.php":
			addComment(me, req, out);
			break;
		case "lt_report.php": {
			Checkin checkin = checkin(req.getInt("cid", 0));
			if (req.get("report").length() == 0) {
				throw new Fail("请填写举报理由");
			}
			m_reports.add(checkin.id + " " + me.id + " " + req.get("report"));
			break;
		}
		case "lt_query_user_visited_place.php": {
			User user = user(req.getInt("uid", me.id));
			Map<Integer, String> visits = new LinkedHashMap<Integer, String>();
			List<Checkin> checkins = filterCheckins(user.id, 0);
			for (Checkin checkin : checkins) {
				if (checkin.pid > 0 && !visits.containsKey(checkin.pid)) {
					visits.put(checkin.pid, checkin.addtime);
				}
			}
			JSONArray places = new JSONArray();
			for (Integer pid : page(new ArrayList<Integer>(visits.keySet()), req)) {
				Place place = m_places.get(pid);
				places.put(new JSONObject().put("pid", place.id).put("pname", place.name).put("lat", place.lat)
						.put("lng", place.lng).put("category", place.category).put("cntycode", place.county)
						.put("cntyalias", countyAlias(place.county)).put("visited", 1).put("visittime", visits.get(pid)));
			}
			out.put("places", places);
			break;
		}
		case "lt_query_place_nearby.php": {
			int ctype = req.getInt("ctype", 2);
			final double lat = req.getDouble("lat"), lng = req.getDouble("lng");
			me.county = req.getInt("countycode", me.county);
			List<Place> places = new ArrayList<Place>();
			for (Place place : m_places.values()) {
				if (place.ctype == ctype) {
					places.add(place);
				}
			}
			Collections.sort(places, (a, b) -> Double.compare(distance(a, lat, lng), distance(b, lat, lng)));
			JSONArray array = new JSONArray();
			for (Place place : page(places, req)) {
				array.put(new JSONObject().put("pid", place.id).put("pname", place.name).put("lat", place.lat)
						.put("lng", place.lng).put("category", place.category)
						.put("distance", (int) Math.round(distance(place, lat, lng)))
						.put("visited", visited(me.id, place.id) ? 1 : 0));
			}
			out.put("ctype", ctype).put("places", array);
			break;
		}
		case "lt_query_route_detail.php": {
			Route route = route(req.getInt("rid", 0));
			List<Checkin> checkins = filterCheckins(0, 0);
			JSONArray array = new JSONArray();
			for (Checkin checkin : checkins) {
				if (checkin.rid == route.id) {
					array.put(checkinJson(checkin, me));
				}
			}
			out.put("route", routeJson(route, me)).put("checkins", array);
			break;
		}
		case "lt_query_user_route.php": {
			User user = user(req.getInt("uid", me.id));
			JSONArray array = new JSONArray();
			for (Route route : page(newest(m_routes.values(), r -> r.uid == user.id), req)) {
				array.put(routeJson(route, me));
			}
			out.put("routes", array);
			break;
		}
		case "lt_query_route_fav.php": {
			JSONArray array = new JSONArray();
			for (Mark fav : page(newest(m_favs, f -> f.uid == me.id), req)) {
				array.put(routeJson(m_routes.get(fav.target), me).put("fid", fav.id).put("favtime", fav.time));
			}
			out.put("routes", array);
			break;
		}
		case "lt_add_route_fav.php": {
			Route route = route(req.getInt("rid", 0));
			Mark fav = mark(m_favs, me.id, route.id);
			if (fav == null) {
				fav = newMark(m_favs, me.id, route.id);
			}
			out.put("route", routeJson(route, me).put("fid", fav.id).put("favtime", fav.time));
			break;
		}
		case "lt_delete_route_fav.php": {
			Route route = route(req.getInt("rid", 0));
			m_favs.remove(mark(m_favs, me.id, route.id));
			out.put("rid", route.id);
			break;
		}
		case "lt_add_route.php": {
			Route route = new Route();
			route.id = m_nextId++;
			route.uid = me.id;
			route.title = checkTitle(req.get("title"));
			route.publish = now();
			m_routes.put(route.id, route);
			out.put("route", routeJson(route, me)).put("useract", actJson(newAct(me.id, 2, route.id)));
			break;
		}
		case "lt_edit_route.php": {
			Route route = myRoute(me, req.getInt("rid", 0));
			route.title = checkTitle(req.get("title"));
			out.put("route", routeJson(route, me));
			break;
		}
		case "lt_delete_route.php": {
			Route route = myRoute(me, req.getInt("rid", 0));
			m_routes.remove(route.id);
			for (Checkin checkin : m_checkins.values()) {
				if (checkin.rid == route.id) {
					checkin.rid = 0;
				}
			}
			removeMarks(m_favs, route.id);
			removeActs(2, route.id);
			break;
		}
		default:
			throw new Fail("未知的请求: " + name);
		}
	}

	private void login(Request req, JSONObject out) throws Exception {
		User user = null;
		if (req.get("mode").equals("1")) {
			user = userBy(0, req.get("email"));
			if (user == null || !user.password.equals(req.get("password"))) {
				throw new Fail("邮箱或密码错误");
			}
		} else {
			long weiboUid = req.getLong("weibo_uid", 0);
			if (weiboUid <= 0) {
				throw new Fail("微博授权失败");
			}
			user = userBy(weiboUid, null);
			if (user == null) {
				out.put("status", 100);
				return;
			}
			user.weiboToken = req.get("weibo_token");
			user.weiboDeadline = req.get("weibo_token_deadline");
		}
		if (user.blocked) {
			out.put("status", 900);
			return;
		}
		out.put("status", 200).put("uid", user.id).put("utoken", newToken(user));
	}

	private void signup(Request req, JSONObject out) throws Exception {
		String nickname = req.get("nickname");
		int gender = req.getInt("gender", 0);
		long weiboUid = req.getLong("weibo_uid", 0);
		boolean byEmail = req.get("mode").equals("1");
		if (byEmail && (!req.get("email").contains("@") || req.get("password").length() == 0)) {
			throw new Fail("请填写正确的邮箱和密码");
		} else if (byEmail && userBy(0, req.get("email")) != null) {
			throw new Fail("该邮箱已注册");
		} else if (!byEmail && weiboUid <= 0) {
			throw new Fail("微博授权失败");
		} else if (!byEmail && userBy(weiboUid, null) != null) {
			throw new Fail("该微博帐号已注册");
		} else if (gender != 1 && gender != 2) {
			throw new Fail("请选择性别");
		}
		checkNickname(nickname);
		User user = newUser(nickname, gender);
		if (byEmail) {
			user.email = req.get("email");
			user.password = req.get("password");
		} else {
			user.weiboUid = weiboUid;
			user.weiboToken = req.get("weibo_token");
			user.weiboDeadline = req.get("weibo_token_deadline");
		}
		saveAvatar(user, req);
		out.put("uid", user.id).put("utoken", newToken(user));
	}

	private void addCheckin(User me, Request req, JSONObject out) throws Exception {
		Checkin checkin = new Checkin();
		checkin.uid = me.id;
		checkin.ctype = req.getInt("ctype", 2);
		checkin.csubtype = req.getInt("csubtype", 0);
		checkin.ctext = req.get("ctext");
		checkin.lat = req.getDouble("lat");
		checkin.lng = req.getDouble("lng");
		checkin.ctime = req.get("ctime").length() == 0 ? now() : checkTime(req.get("ctime"));
		checkin.rid = req.getInt("rid", 0);
		if (checkin.rid != 0) {
			myRoute(me, checkin.rid);
		}
		int pid = req.getInt("pid", 0);
		if (pid > 0) {
			checkin.pid = place(pid).id;
		} else if (req.get("pname").length() > 0) {
			checkin.pid = newPlace(req.get("pname"), checkin.lat, checkin.lng, checkin.ctype, checkin.csubtype, me.county).id;
		}
		checkin.county = checkin.pid > 0 ? m_places.get(checkin.pid).county : me.county;
		if (checkin.ctext.length() == 0 && req.files.isEmpty()) {
			throw new Fail("请写点什么或者添加照片");
		}
		checkin.id = m_nextId++;
		for (Part part : req.files) {
			String name = "p" + m_nextId++ + (part.fileName.toLowerCase().endsWith(".png") ? ".png" : ".jpg");
			m_photos.put(name, part.data);
			checkin.photos.add(name);
		}
		checkin.addtime = now();
		m_checkins.put(checkin.id, checkin);
		out.put("checkin", checkinJson(checkin, me)).put("useract", actJson(newAct(me.id, 1, checkin.id)));
		if (checkin.rid != 0) {
			out.put("route", routeJson(m_routes.get(checkin.rid), me));
		}
		if (req.get("wb").equals("1") && me.weiboToken != null) {
			postStatus(checkin.ctext);
		}
	}

	private void addComment(User me, Request req, JSONObject out) throws Exception {
		Checkin checkin = checkin(req.getInt("cid", 0));
		Comment comment = new Comment();
		comment.content = req.get("comment");
		if (comment.content.length() == 0) {
			throw new Fail("评论内容不能为空");
		}
		Comment replied = null;
		if (req.getInt("re_ccid", 0) > 0) {
			replied = m_comments.get(req.getInt("re_ccid", 0));
			if (replied == null) {
				throw new Fail("回复的评论不存在");
			}
			comment.reUid = replied.uid;
		}
		comment.id = m_nextId++;
		comment.cid = checkin.id;
		comment.uid = me.id;
		comment.addtime = now();
		m_comments.put(comment.id, comment);
		if (replied != null && replied.uid != me.id) {
			newMessage(replied.uid, me.id, 2, comment, replied.content);
		}
		if (checkin.uid != me.id && (replied == null || replied.uid != checkin.uid)) {
			newMessage(checkin.uid, me.id, 1, comment, checkin.ctext);
		}
		out.put("comment", commentJson(comment)).put("commentcount", count(checkin.id));
	}

	private void deleteCheckin(Checkin checkin) {
		m_checkins.remove(checkin.id);
		removeMarks(m_likes, checkin.id);
		removeActs(1, checkin.id);
		for (Iterator<Comment> i = m_comments.values().iterator(); i.hasNext();) {
			if (i.next().cid == checkin.id) {
				i.remove();
			}
		}
		for (Iterator<Message> i = m_messages.iterator(); i.hasNext();) {
			if (i.next().sourceId == checkin.id) {
				i.remove();
			}
		}
	}

	// ---- state helpers

	private User newUser(String nickname, int gender) {
		User user = new User();
		user.id = m_nextId++;
		user.nickname = nickname;
		user.gender = gender;
		m_users.put(user.id, user);
		return user;
	}

	private String newToken(User user) {
		String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + user.id;
		m_tokens.put(token, user.id);
		return token;
	}

	private Place newPlace(String name, double lat, double lng, int ctype, int category, int county) {
		Place place = new Place();
		place.id = m_nextId++;
		place.name = name;
		place.lat = lat;
		place.lng = lng;
		place.ctype = ctype;
		place.category = category;
		place.county = county;
		m_places.put(place.id, place);
		return place;
	}

	private Mark newMark(List<Mark> marks, int uid, int target) {
		Mark mark = new Mark();
		mark.id = m_nextId++;
		mark.uid = uid;
		mark.target = target;
		mark.time = now();
		marks.add(mark);
		return mark;
	}

	private Act newAct(int uid, int type, int target) {
		Act act = new Act();
		act.id = m_nextId++;
		act.uid = uid;
		act.type = type;
		act.target = target;
		act.addtime = now();
		m_acts.add(act);
		return act;
	}

	private void newMessage(int toUid, int fromUid, int type, Comment comment, String reContent) {
		Message message = new Message();
		message.id = m_nextId++;
		message.toUid = toUid;
		message.fromUid = fromUid;
		message.type = type;
		message.sourceId = comment.cid;
		message.contentId = comment.id;
		message.content = comment.content;
		message.reContent = reContent;
		message.addtime = comment.addtime;
		m_messages.add(message);
	}

	private void postStatus(String status) {
		m_statuses.add(status);
		System.out.println("[weibo status] " + status);
	}

	private void saveAvatar(User user, Request req) {
		for (Part part : req.files) {
			if (part.name.equals("file")) {
				user.avatar = "a" + m_nextId++ + (part.fileName.toLowerCase().endsWith(".jpg") ? ".jpg" : ".png");
				m_photos.put(user.avatar, part.data);
			}
		}
	}

	private void checkNickname(String nickname) throws Fail {
		if (nickname.length() < 2 || nickname.length() > 20) {
			throw new Fail("昵称长度应为2到20个字");
		}
		for (User user : m_users.values()) {
			if (nickname.equals(user.nickname)) {
				throw new Fail("该昵称已被使用");
			}
		}
	}

	private static String checkTitle(String title) throws Fail {
		if (title.length() == 0) {
			throw new Fail("路线名称不能为空");
		}
		return title;
	}

	private static String checkTime(String time) throws Fail {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setLenient(false);
		try {
			return format.format(format.parse(time));
		} catch (ParseException e) {
			throw new Fail("时间格式错误");
		}
	}

	private User userBy(long weiboUid, String email) {
		for (User user : m_users.values()) {
			if (weiboUid > 0 ? user.weiboUid == weiboUid : email.equals(user.email)) {
				return user;
			}
		}
		return null;
	}

	private User user(int uid) throws Fail {
		if (!m_users.containsKey(uid)) {
			throw new Fail("用户不存在");
		}
		return m_users.get(uid);
	}

	private Place place(int pid) throws Fail {
		if (!m_places.containsKey(pid)) {
			throw new Fail("地点不存在");
		}
		return m_places.get(pid);
	}

	private Checkin checkin(int cid) throws Fail {
		if (!m_checkins.containsKey(cid)) {
			throw new Fail("游记不存在或已被删除");
		}
		return m_checkins.get(cid);
	}

	private Checkin myCheckin(User me, Request req) throws Fail {
		Checkin checkin = checkin(req.getInt("cid", 0));
		if (checkin.uid != me.id) {
			throw new Fail("只能修改自己的游记");
		}
		return checkin;
	}

	private Route route(int rid) throws Fail {
		if (!m_routes.containsKey(rid)) {
			throw new Fail("路线不存在或已被删除");
		}
		return m_routes.get(rid);
	}

	private Route myRoute(User me, int rid) throws Fail {
		Route route = route(rid);
		if (route.uid != me.id) {
			throw new Fail("只能修改自己的路线");
		}
		return route;
	}

	private static Mark mark(List<Mark> marks, int uid, int target) {
		for (Mark mark : marks) {
			if (mark.uid == uid && mark.target == target) {
				return mark;
			}
		}
		return null;
	}

	private static void removeMarks(List<Mark> marks, int target) {
		for (Iterator<Mark> i = marks.iterator(); i.hasNext();) {
			if (i.next().target == target) {
				i.remove();
			}
		}
	}

	private void removeActs(int type, int target) {
		for (Iterator<Act> i = m_acts.iterator(); i.hasNext();) {
			Act act = i.next();
			if (act.type == type && act.target == target) {
				i.remove();
			}
		}
	}

	private int count(int cid) {
		int count = 0;
		for (Comment comment : m_comments.values()) {
			count += comment.cid == cid ? 1 : 0;
		}
		return count;
	}

	private int likeCount(List<Mark> marks, int target) {
		int count = 0;
		for (Mark mark : marks) {
			count += mark.target == target ? 1 : 0;
		}
		return count;
	}

	private boolean visited(int uid, int pid) {
		for (Checkin checkin : m_checkins.values()) {
			if (checkin.uid == uid && checkin.pid == pid) {
				return true;
			}
		}
		return false;
	}

	/** Check-ins newest first, of one user and/or at one place when those are not 0. */
	private List<Checkin> filterCheckins(int uid, int pid) {
		return newest(m_checkins.values(), c -> (uid == 0 || c.uid == uid) && (pid == 0 || c.pid == pid));
	}

	/** The items kept, last added first. */
	private static <T> List<T> newest(Iterable<T> all, Predicate<T> keep) {
		List<T> list = new ArrayList<T>();
		for (T item : all) {
			if (keep.test(item)) {
				list.add(0, item);
			}
		}
		return list;
	}

	private static <T> List<T> page(List<T> all, Request req) {
		int from = (Math.max(1, req.getInt("p", 1)) - 1) * PAGE_SIZE;
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	private static double distance(Place place, double lat, double lng) {
		double dLat = Math.toRadians(place.lat - lat), dLng = Math.toRadians(place.lng - lng);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(place.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private String countyAlias(int code) {
		String alias = m_countyAliases.get(code);
		return alias == null ? "" : alias;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ---- JSON shapes read by the app's services

	private String avatarUrl(User user, String size) {
		return m_base + "pic/" + size + "/" + user.avatar;
	}

	private JSONObject userJson(User user, boolean mine) throws JSONException {
		int checkins = filterCheckins(user.id, 0).size(), routes = 0, unread = 0;
		Set<Integer> places = new LinkedHashSet<Integer>();
		for (Checkin checkin : filterCheckins(user.id, 0)) {
			if (checkin.pid > 0) {
				places.add(checkin.pid);
			}
		}
		for (Route route : m_routes.values()) {
			routes += route.uid == user.id ? 1 : 0;
		}
		for (Message message : m_messages) {
			unread += message.toUid == user.id && !message.read ? 1 : 0;
		}
		JSONObject json = new JSONObject().put("uid", user.id).put("nickname", user.nickname).put("gender", user.gender)
				.put("level", Math.min(70, checkins)).put("avatar", avatarUrl(user, "thumbnail"))
				.put("profileavatar", avatarUrl(user, "large")).put("memo", user.memo).put("checkincount", checkins)
				.put("routecount", routes).put("placevisitedcount", places.size());
		if (mine) {
			json.put("messagecount", unread).put("placewishedcount", 0);
		}
		return json;
	}

	private JSONObject checkinJson(Checkin checkin, User me) throws JSONException {
		User user = m_users.get(checkin.uid);
		Route route = m_routes.get(checkin.rid);
		Place place = m_places.get(checkin.pid);
		return new JSONObject().put("cid", checkin.id).put("rid", route == null ? 0 : route.id)
				.put("title", route == null ? "" : route.title).put("uid", user.id).put("nickname", user.nickname)
				.put("avatar", avatarUrl(user, "thumbnail")).put("ctype", checkin.ctype).put("csubtype", checkin.csubtype)
				.put("ctext", checkin.ctext).put("cphoto", new JSONArray(checkin.photos).toString())
				.put("addtime", checkin.addtime).put("ctime", checkin.ctime).put("commentcount", count(checkin.id))
				.put("likecount", likeCount(m_likes, checkin.id)).put("pid", checkin.pid)
				.put("pname", place == null ? "" : place.name).put("cntycode", checkin.county)
				.put("cntyalias", countyAlias(checkin.county)).put("lng", checkin.lng).put("lat", checkin.lat)
				.put("islike", mark(m_likes, me.id, checkin.id) == null ? 0 : 1);
	}

	private JSONArray checkinsJson(List<Checkin> checkins, Request req, User me) throws JSONException {
		JSONArray array = new JSONArray();
		for (Checkin checkin : page(checkins, req)) {
			array.put(checkinJson(checkin, me));
		}
		return array;
	}

	private JSONObject routeJson(Route route, User me) throws JSONException {
		User user = m_users.get(route.uid);
		String start = "", last = "";
		int checkins = 0;
		Set<String> counties = new LinkedHashSet<String>();
		for (Checkin checkin : m_checkins.values()) {
			if (checkin.rid == route.id) {
				String date = checkin.ctime.substring(0, 10);
				start = checkins == 0 || date.compareTo(start) < 0 ? date : start;
				last = checkins == 0 || date.compareTo(last) > 0 ? date : last;
				checkins++;
				if (countyAlias(checkin.county).length() > 0) {
					counties.add(countyAlias(checkin.county));
				}
			}
		}
		int days = checkins == 0 ? 0 : (int) ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(last)) + 1;
		return new JSONObject().put("rid", route.id).put("uid", user.id).put("nickname", user.nickname)
				.put("avatar", avatarUrl(user, "thumbnail")).put("title", route.title).put("startdate", start)
				.put("lastdate", last).put("publish", route.publish).put("daycount", days).put("checkincount", checkins)
				.put("favcount", likeCount(m_favs, route.id)).put("counties", String.join(" ", counties))
				.put("isfav", mark(m_favs, me.id, route.id) == null ? 0 : 1);
	}

	private JSONObject commentJson(Comment comment) throws JSONException {
		User user = m_users.get(comment.uid);
		User reUser = m_users.get(comment.reUid);
		return new JSONObject().put("ccid", comment.id).put("cid", comment.cid).put("uid", user.id)
				.put("nickname", user.nickname).put("avatar", avatarUrl(user, "thumbnail")).put("addtime", comment.addtime)
				.put("re_uid", comment.reUid).put("re_nickname", reUser == null ? "" : reUser.nickname)
				.put("content", comment.content);
	}

	private JSONObject actJson(Act act) throws JSONException {
		Checkin checkin = m_checkins.get(act.target);
		boolean isCheckin = act.type == 1;
		return new JSONObject().put("uaid", act.id).put("uid", act.uid).put("acttype", act.type)
				.put("addtime", act.addtime).put("content_id", act.target)
				.put("text", isCheckin ? checkin.ctext : m_routes.get(act.target).title)
				.put("image", isCheckin ? new JSONArray(checkin.photos).toString() : "");
	}

	private JSONArray actsJson(int uid, int p) throws JSONException {
		List<Act> acts = newest(m_acts, a -> a.uid == uid);
		JSONArray array = new JSONArray();
		for (int i = (p - 1) * PAGE_SIZE; i < acts.size() && i < p * PAGE_SIZE; i++) {
			array.put(actJson(acts.get(i)));
		}
		return array;
	}

	// ---- HTTP plumbing

	private static Request readRequest(HttpExchange exchange) throws IOException {
		Request req = new Request();
		parseForm(exchange.getRequestURI().getRawQuery(), req);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (type != null && type.toLowerCase().startsWith("multipart/") && boundary.find()) {
			parseMultipart(body.toByteArray(), boundary.group(1), req);
		} else if (body.size() > 0) {
			parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), req);
		}
		return req;
	}

	private static void parseForm(String form, Request req) throws IOException {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				req.params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request req) {
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		for (int pos = indexOf(data, delimiter, 0); pos >= 0;) {
			int start = pos + delimiter.length;
			int bodyStart = indexOf(data, headerEnd, start);
			int next = bodyStart < 0 ? -1 : indexOf(data, delimiter, bodyStart + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(data, start, bodyStart - start, StandardCharsets.UTF_8);
			String name = headerValue(headers, "name"), fileName = headerValue(headers, "filename");
			byte[] content = Arrays.copyOfRange(data, bodyStart + 4, next);
			if (fileName == null && name != null) {
				req.params.put(name, new String(content, StandardCharsets.UTF_8));
			} else if (name != null) {
				Part part = new Part();
				part.name = name;
				part.fileName = fileName;
				part.data = content;
				req.files.add(part);
			}
			pos = next;
		}
	}

	private static String headerValue(String headers, String key) {
		Matcher matcher = Pattern.compile("(?<![A-Za-z])" + key + "=\"([^\"]*)\"").matcher(headers);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillOval(width / 2 - width / 8, height / 2 - height / 8, width / 4, height / 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
