// Stand-in for the app's data server, not the real service: answers the requests in shared/api.md from
// stubs/server/data.json, with times relative to the server's start. Run: stubserver.StubServer [port] [encKey]
package stubserver;

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.time.temporal.ChronoUnit.*;

public class StubServer {
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final List<String> NOT_LIVE = Arrays.asList("Fix", "FT", "PPND", "INT", "CANC", "ABAND"), GOALS = Arrays.asList("goal", "pen", "og");
	private final String apiKey, encKey;
	private final Instant now = Instant.now().truncatedTo(MINUTES), updated;
	private final Map<Integer, JSONObject> countries = new LinkedHashMap<>(), leagues = new HashMap<>(), teams = new HashMap<>(), news = new TreeMap<>();
	private final List<JSONObject> matches = new ArrayList<>();
	private volatile String saved = "{\"groups\":[]}";
	private HttpServer server;

	/** An answer other than 200, with its body. */
	private static class Status extends RuntimeException {
		final int code;
		Status(int code, String body) { super(body); this.code = code; }
	}

	private interface LeagueAnswer { Object of(JSONObject league, List<JSONObject> matches) throws Exception; }

	public StubServer(String apiKey, String encKey) {
		this.apiKey = apiKey;
		this.encKey = encKey;
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json"))), UTF_8));
			LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
			updated = Instant.from(UTC.parse(data.getString("updated")));
			for (JSONObject c : list(data, "countries")) {
				countries.put(c.getInt("id"), c);
				for (JSONObject l : list(c, "leagues"))
					leagues.put(l.getInt("id"), l);
			}
			for (JSONObject t : list(data, "teams"))
				teams.put(t.getInt("id"), t);
			for (JSONObject n : list(data, "news"))
				news.put(n.getInt("id"), n.put("date", UTC.format(now.minus(n.getInt("hours"), HOURS))));
			for (JSONObject m : list(data, "matches")) {
				Instant start = m.has("min") ? now.minus(m.getInt("min") + (m.getString("st").equals("H1") ? 0 : 15), MINUTES)
						: m.has("rel") ? now.plus(m.getInt("rel"), MINUTES)
						: today.plusDays(m.getInt("day")).atTime(LocalTime.parse(m.getString("at"))).toInstant(ZoneOffset.UTC);
				m.put("start", start).put("date", UTC.format(start)).put("st", m.optString("st", start.isAfter(now) ? "Fix" : "FT"))
						.put("home", teams.get(m.getInt("h")).getString("name")).put("away", teams.get(m.getInt("a")).getString("name"));
				int[] g = new int[4]; // home and away goals in 90 minutes, then in all
				for (JSONArray e : events(m))
					if (GOALS.contains(e.getString(2))) {
						int side = e.getString(0).equals("h") ? 0 : 1;
						g[side] += e.getInt(1) <= 90 ? 1 : 0;
						g[side + 2]++;
					}
				matches.add(m.put("hg", g[2]).put("ag", g[3]).put("ft", m.getString("st").matches("Fix|PPND") ? "-" : g[0] + "-" + g[1])
						.put("et", m.optBoolean("aet") ? g[2] + "-" + g[3] : null));
			}
			matches.sort(Comparator.comparing(m -> m.optString("date")));
		} catch (Exception e) {
			throw new IllegalStateException("cannot load the stub data", e);
		}
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/v1/"; }

	public void stop() { server.stop(0); }

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer("eumc-public-key", args.length > 1 ? args[1] : null);
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stub data server at " + s.baseUrl() + (s.encKey == null ? "" : " (encrypted bodies)"));
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8", path = ex.getRequestURI().getPath(), host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		byte[] body;
		try {
			Map<String, String> q = new HashMap<>();
			for (String kv : ex.getRequestURI().getRawQuery() == null ? new String[0] : ex.getRequestURI().getRawQuery().split("&"))
				q.put(URLDecoder.decode(kv.replaceAll("=.*", ""), UTF_8), URLDecoder.decode(kv.replaceAll("^[^=]*=?", ""), UTF_8));
			Matcher m;
			Object out = null;
			if ((m = re("/img/(league|news)/(\\d{1,9})\\.png", path)) != null && (m.group(1).equals("news") ? news : leagues).containsKey(Integer.parseInt(m.group(2)))) {
				BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
				int[] pixels = new int[64 * 64];
				Arrays.fill(pixels, Color.HSBtoRGB(Integer.parseInt(m.group(2)) * 0.37f + m.group(1).length() * 0.1f, 0.6f, 0.85f));
				image.setRGB(0, 0, 64, 64, pixels, 0, 64);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				type = "image/png";
				body = png.toByteArray();
			} else if ((m = re("/news/(\\d{1,9})\\.html", path)) != null && news.containsKey(Integer.parseInt(m.group(1)))) {
				JSONObject n = news.get(Integer.parseInt(m.group(1)));
				type = "text/html; charset=utf-8";
				body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + n.getString("title") + "</title></head><body><h1>" + n.getString("title")
						+ "</h1><p><small>" + n.getString("date") + " UTC</small></p>" + n.getString("summary") + "</body></html>").getBytes(UTF_8);
			} else {
				if (!path.startsWith("/api/v1/"))
					throw error(404, "unknown path");
				if (!apiKey.equals(q.get("api_key")))
					throw error(401, "missing or wrong api_key");
				String p = path.substring(8);
				if (p.equals("country"))
					out = countries(ex.getRequestHeaders().getFirst("If-Modified-Since"), host);
				else if (p.equals("country/live"))
					out = obj("live_countries", perLeague("live_leagues", (l, ms) -> ms.stream().anyMatch(StubServer::live) ? obj("league_id", l.getInt("id")) : null));
				else if (p.equals("country/today_games"))
					out = todayGames();
				else if ((m = re("country/(\\d{1,9})/team", p)) != null)
					out = countryTeams(Integer.parseInt(m.group(1)));
				else if (p.equals("league/info"))
					out = leagueInfo(q.get("league_id"), host);
				else if ((m = re("match/(\\d{4}-\\d\\d-\\d\\d)", p)) != null)
					out = matchesOn(m.group(1), ex.getRequestHeaders().getFirst("Time-Zone"));
				else if ((m = re("match/(\\d{1,9})", p)) != null)
					out = match(Integer.parseInt(m.group(1)));
				else if (p.equals("notifications"))
					out = notifications(ex);
				if (out == null)
					throw error(404, "unknown path");
				String text = out.toString();
				if (encKey != null && (p.equals("league/info") || re("match/\\d{4}-\\d\\d-\\d\\d", p) != null)) { // the bodies the app decrypts
					Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey.getBytes(UTF_8), "AES"));
					text = Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)));
					type = "text/plain; charset=utf-8";
				}
				body = text.getBytes(UTF_8);
			}
		} catch (Exception e) {
			Status s = e instanceof Status ? (Status) e : error(500, String.valueOf(e));
			code = s.code;
			body = s.getMessage().getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, code == 304 ? -1 : body.length);
		if (code != 304)
			ex.getResponseBody().write(body);
		ex.close();
	}

	private JSONObject countries(String since, String host) throws Exception {
		try {
			if (since != null && !updated.isAfter(ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()))
				throw new Status(304, "");
		} catch (DateTimeException ignored) {
			// an unreadable date asks for the whole list
		}
		return obj("countries", perLeague("leagues", (l, ms) -> obj("id", l.getInt("id"), "name", l.getString("name"),
				"badge_url", l.optBoolean("badge", true) ? host + "img/league/" + l.getInt("id") + ".png" : "empty")));
	}

	/** Kick-offs of today anywhere (the UTC day widened by 14 hours each side); the app keeps those of its own day. */
	private JSONObject todayGames() throws Exception {
		Instant from = LocalDate.ofInstant(now, ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().minus(14, HOURS);
		return obj("countries", perLeague("leagues", (l, ms) -> {
			JSONArray dates = new JSONArray();
			for (JSONObject m : ms)
				if (!m.getString("st").equals("PPND") && within(m, from, from.plus(52, HOURS)))
					dates.put(m.get("date"));
			return dates.length() == 0 ? null : obj("league_id", l.getInt("id"), "fixture_dates", dates);
		}));
	}

	/** The teams that play in the country's leagues, by name. */
	private JSONObject countryTeams(int countryId) throws Exception {
		if (!countries.containsKey(countryId))
			throw error(404, "unknown country");
		TreeMap<String, Integer> byName = new TreeMap<>();
		for (JSONObject l : list(countries.get(countryId), "leagues"))
			for (JSONObject m : leagueMatches(l.getInt("id"))) {
				byName.put(m.getString("home"), m.getInt("h"));
				byName.put(m.getString("away"), m.getInt("a"));
			}
		JSONArray out = new JSONArray();
		for (Map.Entry<String, Integer> t : byName.entrySet())
			out.put(obj("id", t.getValue(), "name", t.getKey()));
		return obj("teams", out);
	}

	/** Results (newest first), fixtures, table(s) from the finished results, top scorers and news. */
	private JSONObject leagueInfo(String leagueId, String host) throws Exception {
		JSONObject league = leagueId != null && leagueId.matches("\\d{1,9}") ? leagues.get(Integer.parseInt(leagueId)) : null;
		if (league == null)
			throw error(404, "unknown league");
		List<JSONObject> ms = leagueMatches(league.getInt("id"));
		List<Object> results = new ArrayList<>();
		JSONArray fixtures = new JSONArray(), table = new JSONArray(), top = new JSONArray(), items = new JSONArray();
		Map<String, Integer> scorers = new TreeMap<>();
		Set<Integer> ids = new LinkedHashSet<>();
		for (JSONObject m : ms) {
			ids.addAll(Arrays.asList(m.getInt("h"), m.getInt("a")));
			if (m.getString("st").equals("Fix"))
				fixtures.put(obj("id", m.get("id"), "start_time", m.get("date"), "home_team", m.get("home"), "away_team", m.get("away")));
			else
				results.add(0, obj("match_id", "" + m.getInt("id"), "status", status(m), "date", cdata(m.get("date")), "home_team", cdata(m.get("home")),
						"away_team", cdata(m.get("away")), "ft_score", cdata(m.get("ft")), "et_score", cdata(m.opt("et")), "pen_score", cdata(m.opt("pens"))));
			for (JSONArray e : events(m))
				if (e.getString(2).matches("goal|pen"))
					scorers.merge(player(m, e.getString(0), e.getInt(3)) + "\t" + m.getString(e.getString(0).equals("h") ? "home" : "away"), 1, Integer::sum);
		}
		List<Map.Entry<String, Integer>> best = new ArrayList<>(scorers.entrySet());
		best.sort(Comparator.comparing(s -> -s.getValue()));
		for (Map.Entry<String, Integer> s : best.subList(0, Math.min(10, best.size())))
			top.put(obj("cdata", s.getKey().split("\t")[0], "team_id", s.getKey().split("\t")[1], "goals", s.getValue()));
		for (int i = 0; league.has("groups") && i < league.getJSONArray("groups").length(); i++) {
			JSONObject g = league.getJSONArray("groups").getJSONObject(i);
			List<Integer> group = new ArrayList<>();
			for (int j = 0; j < g.getJSONArray("teams").length(); j++)
				group.add(g.getJSONArray("teams").getInt(j));
			table.put(obj("name", g.get("name"), "team", table(ms, group)));
		}
		for (JSONObject n : news.values())
			if (n.getInt("l") == league.getInt("id"))
				items.put(obj("article_id", n.get("id"), "article_url", host + "news/" + n.get("id") + ".html", "publish_date", n.get("date"),
						"thumbnail", host + "img/news/" + n.get("id") + ".png", "title", n.get("title"), "summary", n.get("summary")));
		return obj("results", new JSONArray(results), "fixtures", fixtures, "top_scorers", top, "news", items,
				league.has("groups") ? "group_league_table" : "league_table", league.has("groups") || league.optBoolean("cup") ? table : table(ms, ids));
	}

	/** Rows of the given teams from their finished matches among themselves, best first. */
	private JSONArray table(List<JSONObject> ms, Collection<Integer> ids) throws Exception {
		Map<Integer, int[]> rows = new HashMap<>(); // played, wins, draws, losses, for, against, points
		for (int id : ids)
			rows.put(id, new int[7]);
		for (JSONObject m : ms)
			for (int s = 0; s < 2 && m.getString("st").equals("FT") && ids.contains(m.getInt("h")) && ids.contains(m.getInt("a")); s++) {
				int[] r = rows.get(m.getInt(s == 0 ? "h" : "a"));
				int f = m.getInt(s == 0 ? "hg" : "ag"), a = m.getInt(s == 0 ? "ag" : "hg"), i = f > a ? 1 : f == a ? 2 : 3;
				r[0]++;
				r[i]++;
				r[4] += f;
				r[5] += a;
				r[6] += i == 1 ? 3 : i == 2 ? 1 : 0;
			}
		List<Integer> order = new ArrayList<>(ids);
		order.sort(Comparator.comparing(t -> -(rows.get(t)[6] * 10000 + (rows.get(t)[4] - rows.get(t)[5]) * 100 + rows.get(t)[4]))); // points, goal difference, goals
		JSONArray out = new JSONArray();
		for (int t : order) {
			int[] r = rows.get(t);
			out.put(obj("name", teams.get(t).get("name"), "played", r[0], "wins", r[1], "draws", r[2], "losses", r[3], "goals_for", r[4], "goals_against", r[5], "pts", r[6]));
		}
		return out;
	}

	/** The matches that start on the local day in the zone, keyed by country and league id. */
	private JSONObject matchesOn(String day, String zoneId) throws Exception {
		ZonedDateTime from;
		try {
			from = LocalDate.parse(day).atStartOfDay(ZoneId.of(zoneId == null ? "UTC" : zoneId));
		} catch (DateTimeException e) {
			throw error(400, "bad date or Time-Zone");
		}
		JSONObject out = new JSONObject();
		for (JSONObject c : list(perLeague("league", (l, ms) -> {
			JSONArray rows = new JSONArray();
			for (JSONObject m : ms)
				if (within(m, from.toInstant(), from.plusDays(1).toInstant()))
					rows.put(obj("id", m.get("id"), "status", m.get("st"), "start_time", m.get("date"), "home_team", m.get("home"), "away_team", m.get("away"),
							"score", m.get("ft"), "time", live(m) ? "" + m.getInt("min") : null, "et_score", m.opt("et"), "pen_score", m.opt("pens")));
			return rows.length() == 0 ? null : obj("id", l.get("id"), "name", l.get("name"), "matches", rows);
		}))) {
			JSONObject ls = new JSONObject();
			for (JSONObject l : list(c, "league"))
				ls.put("" + l.remove("id"), l);
			out.put("" + c.remove("id"), c.put("league", ls));
		}
		return obj("country", out);
	}

	/** "match" for a started, finished or postponed match, "prediction" for an upcoming one. */
	private JSONObject match(int id) throws Exception {
		for (JSONObject m : matches)
			if (m.getInt("id") == id)
				return m.getString("st").equals("Fix") ? obj("prediction", prediction(m))
						: obj("match", obj("status", status(m), "date", cdata(m.get("date")), "score", cdata(m.get("ft")), "et_score", cdata(m.opt("et")),
								"pen_score", cdata(m.opt("pens")), "home_team", side(m, "h"), "away_team", side(m, "a")));
		throw error(404, "unknown match");
	}

	private JSONObject side(JSONObject m, String s) throws Exception {
		JSONObject team = teams.get(m.getInt(s));
		if (m.getString("st").equals("PPND"))
			return obj("name", cdata(team.get("name")));
		List<Object> goals = new ArrayList<>(), assists = new ArrayList<>(), misses = new ArrayList<>(), cards = new ArrayList<>(), subs = new ArrayList<>();
		for (JSONArray e : events(m)) {
			if (!e.getString(0).equals(s))
				continue;
			String type = e.getString(2), name = player(m, type.equals("og") == s.equals("h") ? "a" : "h", e.getInt(3)); // an own goal's player is of the other side
			int minute = e.getInt(1);
			if (GOALS.contains(type))
				goals.add(obj("type", type.equals("pen") ? "penalty" : type.equals("og") ? "owngoal" : "other", "time", minute, "player_name", name));
			if (type.equals("goal") && e.length() > 4)
				assists.add(obj("time", minute, "player_name", player(m, s, e.getInt(4))));
			if (type.equals("miss"))
				misses.add(obj("time", minute, "player_name", name));
			if (type.matches("yc|rc"))
				cards.add(obj("type", type.equals("yc") ? "yellow" : "red", "time", minute, "player_name", name));
			if (type.equals("sub"))
				subs.add(cdata(name + " for " + player(m, s, e.getInt(4)) + " (" + minute + ")"));
		}
		JSONArray players = team.getJSONArray("players"), lineup = new JSONArray(), bench = new JSONArray();
		for (int i = 0; i < players.length(); i++)
			(i < 11 ? lineup : bench).put(cdata(players.get(i)));
		String[] manager = team.getString("manager").split(" ", 2);
		return obj("name", cdata(team.get("name")), "goals", oneOrMany("goal", goals), "assists", oneOrMany("assist", assists), "cards", oneOrMany("card", cards),
				"missed_penalties", misses.isEmpty() ? null : obj("missed_penalties", new JSONArray(misses)),
				"lineup", obj("player", lineup, "substitution", subs.isEmpty() ? null : subs.size() == 1 ? subs.get(0) : new JSONArray(subs)),
				"substitutes", obj("player", bench),
				"manager", obj("name", manager.length == 1 ? obj("display", manager[0]) : obj("first", manager[0], "last", manager[1])));
	}

	/** Forms from the teams' last five home (away) results, their meetings, and goals expected from the forms. */
	private JSONObject prediction(JSONObject m) throws Exception {
		int home = m.getInt("h"), away = m.getInt("a"), homeGoals = 0, awayGoals = 0;
		JSONArray homeMatches = new JSONArray(), awayMatches = new JSONArray(), previous = new JSONArray();
		for (int i = matches.size() - 1; i >= 0; i--) {
			JSONObject x = matches.get(i);
			if (!x.getString("st").equals("FT"))
				continue;
			if (x.getInt("h") == home && homeMatches.length() < 5) {
				homeMatches.put(result(x).put("away_team", x.get("away")));
				homeGoals += x.getInt("hg");
			}
			if (x.getInt("a") == away && awayMatches.length() < 5) {
				awayMatches.put(result(x).put("home_team", x.get("home")));
				awayGoals += x.getInt("ag");
			}
			if (Set.of(x.getInt("h"), x.getInt("a")).equals(Set.of(home, away)))
				previous.put(obj("start_time", x.get("date"), "score", x.get("hg") + "-" + x.get("ag")));
		}
		return obj("home_team", obj("goals", Math.round(homeGoals / Math.max(1.0, homeMatches.length())), "home_matches", homeMatches),
				"away_team", obj("goals", Math.round(awayGoals / Math.max(1.0, awayMatches.length())), "away_matches", awayMatches), "previous_matches", previous);
	}

	private static JSONObject result(JSONObject m) throws Exception {
		return obj("home_goals", m.get("hg"), "away_goals", m.get("ag"), "start_time", m.get("date"), "score", m.get("hg") + "-" + m.get("ag"));
	}

	/** GET: the subscriptions last saved; POST: saves them, warning of ids this server does not know. */
	private JSONObject notifications(HttpExchange ex) throws Exception {
		if (ex.getRequestMethod().equals("GET"))
			return new JSONObject(saved);
		JSONObject body;
		List<String> unknown = new ArrayList<>();
		try {
			body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
			for (JSONObject g : list(body, "groups")) {
				Map<Integer, JSONObject> known = Map.of("country", countries, "league", leagues, "team", teams).get(g.getString("type"));
				if (known == null)
					throw new JSONException("unknown type " + g.getString("type"));
				for (JSONObject n : list(g, "notifications")) {
					n.getString("name");
					if (!known.containsKey(n.getInt("id")))
						unknown.add(g.getString("type") + " " + n.getInt("id"));
				}
			}
		} catch (JSONException e) {
			throw new Status(400, obj("status", "rejected", "message", "" + e.getMessage()).toString());
		}
		saved = body.toString();
		return unknown.isEmpty() ? obj("status", "ok") : obj("status", "warning", "message", "Saved; unknown here: " + unknown);
	}

	/** The countries with the non-null answers of their leagues; countries with none are left out. */
	private JSONArray perLeague(String key, LeagueAnswer answer) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : countries.values()) {
			JSONArray ls = new JSONArray();
			for (JSONObject l : list(c, "leagues")) {
				Object a = answer.of(l, leagueMatches(l.getInt("id")));
				if (a != null)
					ls.put(a);
			}
			if (ls.length() > 0)
				out.put(obj("id", c.get("id"), "name", c.get("name"), key, ls));
		}
		return out;
	}

	private List<JSONObject> leagueMatches(int leagueId) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject m : matches)
			if (m.optInt("l") == leagueId)
				out.add(m);
		return out;
	}

	private String player(JSONObject m, String side, int index) throws Exception {
		return teams.get(m.getInt(side)).getJSONArray("players").getString(index);
	}

	private static JSONObject status(JSONObject m) throws Exception {
		return obj("cdata", m.get("st"), "time", live(m) ? m.get("min") : null);
	}

	private static boolean live(JSONObject m) {
		return !NOT_LIVE.contains(m.optString("st"));
	}

	private static boolean within(JSONObject m, Instant from, Instant to) {
		Instant start = (Instant) m.opt("start");
		return !start.isBefore(from) && start.isBefore(to);
	}

	/** A JSONObject of key, value pairs; null values are left out. */
	private static JSONObject obj(Object... pairs) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
			o.put((String) pairs[i], pairs[i + 1]);
		return o;
	}

	private static JSONObject cdata(Object text) throws Exception {
		return text == null ? null : obj("cdata", text);
	}

	/** {key: item} for one item, {key: [items]} for several, null for none, as the app reads them. */
	private static JSONObject oneOrMany(String key, List<Object> items) throws Exception {
		return items.isEmpty() ? null : obj(key, items.size() == 1 ? items.get(0) : new JSONArray(items));
	}

	private static List<JSONObject> list(JSONObject o, String key) throws Exception {
		return list(o.getJSONArray(key));
	}

	private static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			out.add(a.getJSONObject(i));
		return out;
	}

	private static List<JSONArray> events(JSONObject m) throws Exception {
		List<JSONArray> out = new ArrayList<>();
		for (int i = 0; m.has("ev") && i < m.getJSONArray("ev").length(); i++)
			out.add(m.getJSONArray("ev").getJSONArray(i));
		return out;
	}

	private static Matcher re(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.matches() ? m : null;
	}

	private static Status error(int code, String message) {
		return new Status(code, "{\"error\":" + JSONObject.quote(message) + "}");
	}
}
