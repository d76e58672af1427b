// Stand-in for the game's server: it answers the paths GameClient calls
// from what it keeps in memory (users, each language's rounds with the list words found on them,
// round results, and from them rankings, scoreboards and profiles). Tests start it in-process.
package gameserver;

import com.alnorel.wordfindlib.AppUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {

	static final String PACKAGE = "com.alnorel.wordfind";
	static final String CRC_SALT = "CRC_SALT_PLACEHOLDER";
	// Points a word earns for its length (index = length), sent as pointPerWord.
	static final int[] POINT_PER_WORD = {0, 0, 0, 2, 3, 5, 7, 10, 13, 16, 20, 24, 28, 33, 38, 44, 50};
	// Prize points by place, sent as lp.
	static final int[] PRIZES = {100, 50, 25};
	static final int LEVEL_POINTS = 500;
	static final int TOP = 10;
	static final int BOARD_ROWS = 20;
	static final int PLACED_WORDS = 6;
	static final int MIN_WORDS = 5;
	static final int CALC_SECONDS = 2;
	// Paths that need the userId of a known user.
	static final List<String> USER_PATHS = Arrays.asList("send_my_results", "get_round_result",
			"get_round_result_all", "get_dictionary", "get_profile_info", "change_nick", "aE");

	// name, code, country, derived language
	static final String[][] LANGS = {{"English", "en", "us", "en"}, {"Türkçe", "tr", "tr", "tr"}};

	static final String[][] WORDS_EN = {
			{"CAT", "a small furry pet"}, {"DOG", "a pet that barks"}, {"RAT", "a rodent with a long tail"},
			{"SUN", "the star that lights the day"}, {"SEA", "a large body of salt water"},
			{"TEA", "a hot drink made from leaves"}, {"EAT", "to take in food"}, {"ONE", "the number 1"},
			{"TEN", "the number 10"}, {"NET", "a mesh for catching things"}, {"RED", "the colour of blood"},
			{"EAR", "the organ of hearing"}, {"ARM", "the limb from shoulder to hand"},
			{"PEN", "a tool for writing in ink"}, {"STAR", "a bright point in the night sky"},
			{"RAIN", "water falling from clouds"}, {"SNOW", "frozen flakes falling from clouds"},
			{"TREE", "a tall plant with a trunk"}, {"LAKE", "water surrounded by land"},
			{"ROAD", "a way for cars"}, {"DOOR", "a way into a room"}, {"NOSE", "the organ of smell"},
			{"SALT", "a white seasoning"}, {"TIME", "what a clock measures"}, {"NEST", "a bird's home"},
			{"RATE", "speed or price"}, {"TONE", "the quality of a sound"}, {"STONE", "a piece of rock"},
			{"HEART", "the organ that pumps blood"}, {"HORSE", "an animal people ride"},
			{"HOUSE", "a building to live in"}, {"TABLE", "furniture with a flat top"},
			{"RIVER", "water flowing to the sea"}, {"BREAD", "food baked from flour"},
			{"HONEY", "sweet food made by bees"}, {"NIGHT", "the dark part of the day"},
			{"WATER", "the liquid of rain and rivers"}, {"GARDEN", "ground where plants are grown"},
			{"ORANGE", "a round citrus fruit"}, {"SISTER", "a girl with the same parents"},
			{"WINTER", "the coldest season"}, {"PLANET", "a world that circles a star"}
	};

	static final String[][] WORDS_TR = {
			{"KUŞ", "kanatlı, tüylü hayvan"}, {"GÖZ", "görme organı"}, {"KOL", "omuzdan ele uzanan uzuv"},
			{"YOL", "gidip gelinen yer"}, {"DAĞ", "çevresinden çok yüksek yer"}, {"GÖL", "kara içindeki durgun su"},
			{"TAŞ", "sert mineral parçası"}, {"KUM", "ufak taş taneleri"}, {"KAR", "donmuş yağış"},
			{"ÇAY", "sıcak bir içecek"}, {"SÜT", "memelilerin beyaz besini"}, {"BAL", "arıların yaptığı tatlı"},
			{"TUZ", "yemeğe tat veren mineral"}, {"ATEŞ", "yanan şeyin ısısı ve alevi"},
			{"MASA", "üstünde iş yapılan mobilya"}, {"KAPI", "giriş çıkış yeri"}, {"ELMA", "bir meyve"},
			{"OKUL", "eğitim yapılan yer"}, {"KEDİ", "evcil bir hayvan"}, {"ANNE", "kadın ebeveyn"},
			{"BABA", "erkek ebeveyn"}, {"GECE", "günün karanlık bölümü"}, {"SARI", "limon rengi"},
			{"MAVİ", "gök rengi"}, {"SAAT", "zamanı gösteren araç"}, {"HAVA", "soluduğumuz gaz"},
			{"KALP", "kanı pompalayan organ"}, {"KALEM", "yazı yazmaya yarayan araç"},
			{"KİTAP", "ciltli basılı eser"}, {"ARMUT", "bir meyve"}, {"DENİZ", "geniş tuzlu su"},
			{"GÜNEŞ", "ısı ve ışık veren yıldız"}, {"AĞAÇ", "gövdeli, uzun bitki"},
			{"ÇİÇEK", "bitkinin renkli bölümü"}, {"KÖPEK", "havlayan evcil hayvan"},
			{"BALIK", "suda yaşayan hayvan"}, {"ARABA", "tekerlekli taşıt"}, {"NEHİR", "büyük akarsu"},
			{"BULUT", "gökteki su buharı"}, {"SABAH", "günün ilk saatleri"}, {"AKŞAM", "gün batımı vakti"},
			{"EKMEK", "undan pişirilen yiyecek"}, {"KULAK", "işitme organı"}, {"ORMAN", "ağaçlarla kaplı yer"},
			{"YILDIZ", "gökte parlayan cisim"}, {"YAĞMUR", "buluttan düşen su"}, {"PEYNİR", "sütten yapılan yiyecek"},
			{"TOPRAK", "yerin üst katmanı"}, {"KARDEŞ", "aynı ebeveynlerin çocuğu"}
	};

	static class User {
		String id, email, nick;
		String country = LANGS[0][2];
		boolean approved;
		Round lastRound;
	}

	static class Round {
		String id, lang, key;
		long start;
		String[] letters = new String[16];
		int[] levels = new int[16];
		List<String> words = new ArrayList<String>();
		Map<String, Result> results = new LinkedHashMap<String, Result>();
	}

	static class Result {
		User user;
		int score, bestPoints, gameType;
		String bestWord;
		List<String> words = new ArrayList<String>();
	}

	static class Totals {
		int rounds, score, best, words, bestPoints;
		String bestWord = "";
	}

	private final int port;
	private final int roundSeconds;
	private final int resultsSeconds;
	private HttpServer http;
	private long startTime;
	private int minVersion = 1;
	private int nextUserId = 1;
	private final Random random = new Random();
	private final Map<String, User> usersByEmail = new HashMap<String, User>();
	private final Map<String, User> usersById = new HashMap<String, User>();
	private final Map<String, Round> rounds = new HashMap<String, Round>();
	// user id -> when a request of that user came last
	private final Map<String, Long> seen = new HashMap<String, Long>();
	// path -> the last request sent to it
	private final Map<String, JSONObject> lastRequests = new HashMap<String, JSONObject>();
	// the paths of the POST requests, in order
	private final List<String> requests = new ArrayList<String>();

	/**
	 * port 0 takes any free port. Each round runs roundSeconds, then its results phase
	 * resultsSeconds, then the next round starts.
	 */
	public GameServer(int port, int roundSeconds, int resultsSeconds) {
		this.port = port;
		this.roundSeconds = roundSeconds;
		this.resultsSeconds = resultsSeconds;
	}

	public synchronized void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
		startTime = System.currentTimeMillis();
		http.start();
	}

	// Not synchronized: stopping waits for a request being answered, which needs the lock.
	public void stop() {
		if (http != null)
			http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getUrl() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + getPort();
	}

	/** get_stats answers isUpdateNeeded for a request whose version is below this. */
	public synchronized void setMinVersion(int version) {
		minVersion = version;
	}

	/** The last request sent to a path (e.g. "send_my_results"), or null. */
	public synchronized JSONObject getLastRequest(String path) {
		return lastRequests.get(path);
	}

	/** The paths of the POST requests received so far, in order. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		int status = 200;
		String type = "application/json; charset=utf-8";
		String body;
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				type = "text/html; charset=utf-8";
				body = page(path);
			} else {
				String text = read(exchange.getRequestBody());
				JSONObject answer = answer(path, new JSONObject(text.isEmpty() ? "{}" : text));
				body = answer == null ? null : answer.toString();
			}
			if (body == null) {
				status = 404;
				body = "not found: /" + path;
			}
		} catch (Exception e) {
			status = 500;
			body = "" + e;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0)
			buffer.write(chunk, 0, n);
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	private synchronized JSONObject answer(String path, JSONObject req) throws Exception {
		long now = System.currentTimeMillis();
		lastRequests.put(path, req);
		requests.add(path);
		User user = usersById.get(req.optString("userId"));
		if (user != null)
			seen.put(user.id, now);
		switch (path) {
			case "getLanguages":
				return languages();
			case "get_stats":
				return stats(req, user, now);
			case "sign_up":
				return signUp(req.optString("email"), req.optString("crc"), now);
			case "google_login":
				return signUp(req.optString("googleEmail"), req.optString("crc"), now);
			case "join_game":
				return joinGame(req, now);
			// The scoreboards are open to guests too, who rank nowhere.
			case "get_stats_list":
				return statsList();
			case "get_stat_detail_list":
				return statDetail(user, req.optInt("statId"));
		}
		if (!USER_PATHS.contains(path))
			return null;
		if (user == null)
			return result(false, "Unknown user");
		switch (path) {
			case "send_my_results":
				return sendMyResults(req, user, now);
			case "get_round_result":
				return roundResult(rounds.get(req.optString("rId")), user, now);
			case "get_round_result_all":
				return roundResultAll(user);
			case "get_dictionary":
				return dictionary(user);
			case "get_profile_info":
				return profile(user);
			case "change_nick":
				return changeNick(user, req.optString("newNick"));
			case "aE":
				user.approved = true;
				return result(true, "Your e-mail is approved");
		}
		return null;
	}

	private JSONObject languages() throws JSONException {
		JSONArray langs = new JSONArray();
		for (String[] lang : LANGS) {
			langs.put(new JSONObject().put("n", lang[0]).put("v", lang[1]).put("sc", getUrl())
					.put("c", lang[2]).put("e", lang[3]));
		}
		return new JSONObject().put("langs", langs);
	}

	private JSONObject stats(JSONObject req, User user, long now) throws JSONException {
		if (user == null)
			user = usersByEmail.get(req.optString("email"));
		if (user != null)
			seen.put(user.id, now);
		int recent = 0;
		long recentMs = Math.max(60000L, 2 * cycleMs());
		for (long time : seen.values())
			if (now - time <= recentMs)
				recent++;
		JSONObject prizes = new JSONObject();
		for (int i = 0; i < PRIZES.length; i++)
			prizes.put("" + (i + 1), PRIZES[i]);
		return new JSONObject().put("totalPlayerCount", recent)
				.put("statsCalculateLength", CALC_SECONDS)
				.put("showAds", false)
				.put("isProActive", false)
				.put("statsShowLength", resultsSeconds)
				.put("isUpdateNeeded", req.optInt("version") < minVersion)
				.put("latestVersion", minVersion)
				.put("eq", PACKAGE)
				.put("uP", "New version")
				.put("uM", "Version " + minVersion + " is out. Please update the game.")
				.put("lp", prizes);
	}

	private JSONObject signUp(String email, String crc, long now) throws Exception {
		if (email.isEmpty() || !crc.equals(AppUtils.encrypt(email + CRC_SALT, email)))
			return result(false, "Sign in failed");
		User user = userByEmail(email);
		seen.put(user.id, now);
		JSONObject json = new JSONObject().put("_id", user.id).put("nick", user.nick).put("isPro", false);
		return result(true, "Welcome " + user.nick).put("user", json);
	}

	private JSONObject joinGame(JSONObject req, long now) throws Exception {
		String email = req.optString("email");
		if (email.isEmpty())
			return result(false, "Unknown user");
		User user = userByEmail(email);
		seen.put(user.id, now);
		String lang = lang(req.optString("lang"));
		user.country = country(lang);
		int index = index(now);
		long end = start(index) + roundSeconds * 1000L;
		Round round;
		int action, timeLeft;
		if (now < end) {
			round = round(lang, index);
			action = 0;
			timeLeft = seconds(end - now);
		} else {
			round = round(lang, index + 1);
			action = 1;
			timeLeft = seconds(round.start - now);
		}
		return new JSONObject().put("timeLeft", timeLeft)
				.put("gameLength", roundSeconds)
				.put("userId", user.id)
				.put("actionToDo", action)
				.put("isProActive", false)
				.put("proLength", 0)
				.put("isUserPro", false)
				.put("pointPerWord", pointPerWord())
				.put("game", game(round, user));
	}

	private JSONObject sendMyResults(JSONObject req, User user, long now) throws Exception {
		Round played = rounds.get(req.optString("roundId"));
		String lang = lang(req.optString("lang"));
		if (played != null) {
			Result result = new Result();
			result.user = user;
			result.score = req.optInt("totalPoint");
			result.bestPoints = req.optInt("mP");
			result.bestWord = req.optString("mPw");
			result.gameType = req.optInt("gameType");
			JSONArray words = req.optJSONArray("words");
			for (int i = 0; words != null && i < words.length(); i++) {
				String word = words.optString(i);
				if (played.words.contains(word) && !result.words.contains(word))
					result.words.add(word);
			}
			played.results.put(user.id, result);
			user.lastRound = played;
			lang = played.lang;
		}
		Round next = round(lang, index(now) + 1);
		return new JSONObject().put("game", game(next, user))
				.put("pointPerWord", pointPerWord())
				.put("serverTime", seconds(next.start - now))
				.put("gameLength", roundSeconds);
	}

	private JSONObject roundResult(Round round, User user, long now) throws JSONException {
		if (round == null)
			round = user.lastRound;
		List<Result> ranking = ranking(round);
		JSONArray top = new JSONArray();
		int score = 0, place = 0, words = 0;
		for (int i = 0; i < ranking.size(); i++) {
			Result result = ranking.get(i);
			if (i < TOP)
				top.put(resultJson(result, i + 1));
			if (result.user == user) {
				score = result.score;
				place = i + 1;
				words = result.words.size();
			}
		}
		int timeLeft = seconds(start(index(now) + 1) - now);
		return new JSONObject().put("timeLeft", timeLeft)
				.put("sL", timeLeft / 2)
				.put("s", score)
				.put("p", place)
				.put("t", words)
				.put("l", level(totals(user).score))
				.put("roundResults", top);
	}

	private JSONObject roundResultAll(User user) throws JSONException {
		List<Result> ranking = ranking(user.lastRound);
		JSONArray rest = new JSONArray();
		for (int i = TOP; i < ranking.size(); i++)
			rest.put(resultJson(ranking.get(i), i + 1));
		return new JSONObject().put("roundResults", rest);
	}

	private JSONObject dictionary(User user) throws Exception {
		Round round = user.lastRound;
		if (round == null)
			return result(false, "No round played");
		JSONArray dict = new JSONArray();
		for (String word : round.words)
			dict.put(new JSONObject().put("n", word).put("v", meaning(round.lang, word)));
		return new JSONObject().put("dict", AppUtils.encrypt(round.key, dict.toString()));
	}

	private JSONObject profile(User user) throws JSONException {
		Totals totals = totals(user);
		JSONArray info = new JSONArray()
				.put(row("Nick", user.nick))
				.put(row("E-mail", user.email))
				.put(row("E-mail approved", user.approved ? "Yes" : "No"))
				.put(row("Rounds played", "" + totals.rounds))
				.put(row("Level", "" + level(totals.score)));
		JSONArray infoStats = new JSONArray()
				.put(row("Total score", "" + totals.score))
				.put(row("Best round score", "" + totals.best))
				.put(row("Total words", "" + totals.words))
				.put(row("Best word", totals.bestWord))
				.put(row("Average score", "" + (totals.rounds == 0 ? 0 : totals.score / totals.rounds)));
		JSONObject level = new JSONObject().put("no", level(totals.score))
				.put("percent", totals.score % LEVEL_POINTS * 100 / LEVEL_POINTS);
		return new JSONObject().put("info", info)
				.put("infoStats", infoStats)
				.put("nickChangePoint", 0)
				.put("changeNickAllowed", user.approved)
				.put("userLevel", level);
	}

	private JSONObject changeNick(User user, String nick) throws JSONException {
		if (nickTaken(nick, user))
			return result(false, "The nick " + nick + " is taken");
		user.nick = nick;
		return result(true, "Your nick is changed").put("newNick", nick);
	}

	private JSONObject statsList() throws JSONException {
		JSONArray list = new JSONArray()
				.put(new JSONObject().put("name", "Best round score").put("id", "1")
						.put("d", "The highest score in one round").put("nt", 1))
				.put(new JSONObject().put("name", "Total words").put("id", "2")
						.put("d", "Words found in all rounds").put("nt", 2));
		return new JSONObject().put("statsList", list);
	}

	/**
	 * Two tabs, today's rounds and all rounds. Stat 1 ranks the best round score (with the best
	 * word of that round), stat 2 the words found.
	 */
	private JSONObject statDetail(User user, int statId) throws JSONException {
		JSONArray mine = new JSONArray();
		JSONArray details = new JSONArray();
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		String[] tabs = {"Today", "All time"};
		long[] since = {today.getTimeInMillis(), 0};
		for (int tab = 0; statId >= 1 && statId <= 2 && tab < tabs.length; tab++) {
			final Map<User, Integer> values = new LinkedHashMap<User, Integer>();
			Map<User, String> bestWords = new HashMap<User, String>();
			for (Round round : rounds.values()) {
				if (round.start < since[tab])
					continue;
				for (Result result : round.results.values()) {
					Integer value = values.get(result.user);
					if (statId == 1 && (value == null || result.score > value)) {
						values.put(result.user, result.score);
						bestWords.put(result.user, result.bestWord);
					} else if (statId == 2) {
						values.put(result.user, (value == null ? 0 : value) + result.words.size());
					}
				}
			}
			List<User> ranked = new ArrayList<User>(values.keySet());
			Collections.sort(ranked, new Comparator<User>() {
				@Override
				public int compare(User a, User b) {
					return values.get(b) - values.get(a);
				}
			});
			JSONArray rows = new JSONArray();
			for (int i = 0; i < ranked.size() && i < BOARD_ROWS; i++) {
				User player = ranked.get(i);
				rows.put(new JSONObject().put("userName", player.nick)
						.put("value", values.get(player))
						.put("level", level(totals(player).score))
						.put("pos", i + 1)
						.put("ctr", player.country)
						.put("dt", statId == 1 ? bestWords.get(player) : ""));
			}
			int rank = ranked.indexOf(user) + 1;
			mine.put(new JSONObject().put("r", rank).put("s", rank == 0 ? 0 : values.get(user)));
			details.put(new JSONObject().put("n", tabs[tab]).put("oT", statId).put("value", rows));
		}
		return new JSONObject().put("statsMine", mine).put("statsDetailList", details);
	}

	private synchronized String page(String path) {
		if (path.equals("help")) {
			return "<html><body><h2>How to play</h2><p>Swipe over neighbouring letters, in any of the eight"
					+ " directions and each letter once, to make words. A word scores its letters' points, times"
					+ " the highest multiplier on its path, plus a bonus for its length. Each round lasts "
					+ roundSeconds + " seconds; the ranking is shown for " + resultsSeconds
					+ " seconds before the next round starts.</p></body></html>";
		}
		if (path.equals("news")) {
			int played = 0;
			for (Round round : rounds.values())
				if (!round.results.isEmpty())
					played++;
			return "<html><body><h2>News</h2><p>Players signed in: " + usersByEmail.size()
					+ "<br>Rounds played: " + played + "</p></body></html>";
		}
		return null;
	}

	private User userByEmail(String email) {
		User user = usersByEmail.get(email);
		if (user == null) {
			user = new User();
			user.id = "u" + nextUserId++;
			user.email = email;
			String nick = email.split("@")[0].toLowerCase().replaceAll("[^a-z0-9_-]", "");
			if (nick.length() > 15)
				nick = nick.substring(0, 15);
			if (nick.length() < 3 || nickTaken(nick, user))
				nick = (nick.length() < 3 ? "player" : nick) + user.id.substring(1);
			user.nick = nick;
			usersByEmail.put(email, user);
			usersById.put(user.id, user);
		}
		return user;
	}

	private boolean nickTaken(String nick, User user) {
		for (User other : usersById.values())
			if (other != user && other.nick.equalsIgnoreCase(nick))
				return true;
		return false;
	}

	private long cycleMs() {
		return (roundSeconds + resultsSeconds) * 1000L;
	}

	private int index(long time) {
		return (int) ((time - startTime) / cycleMs());
	}

	private long start(int index) {
		return startTime + index * cycleMs();
	}

	private static int seconds(long ms) {
		return (int) Math.max(0, (ms + 999) / 1000);
	}

	private static String lang(String lang) {
		for (String[] known : LANGS)
			if (known[1].equals(lang))
				return lang;
		return LANGS[0][1];
	}

	private static String country(String lang) {
		for (String[] known : LANGS)
			if (known[1].equals(lang))
				return known[2];
		return LANGS[0][2];
	}

	private static String[][] words(String lang) {
		return lang.equals("tr") ? WORDS_TR : WORDS_EN;
	}

	private static String meaning(String lang, String word) {
		for (String[] entry : words(lang))
			if (entry[0].equals(word))
				return entry[1];
		return "";
	}

	private static int level(int totalScore) {
		return 1 + totalScore / LEVEL_POINTS;
	}

	private Totals totals(User user) {
		Totals totals = new Totals();
		for (Round round : rounds.values()) {
			Result result = round.results.get(user.id);
			if (result == null)
				continue;
			totals.rounds++;
			totals.score += result.score;
			totals.best = Math.max(totals.best, result.score);
			totals.words += result.words.size();
			if (result.bestWord != null && !result.bestWord.isEmpty() && result.bestPoints >= totals.bestPoints) {
				totals.bestPoints = result.bestPoints;
				totals.bestWord = result.bestWord;
			}
		}
		return totals;
	}

	private List<Result> ranking(Round round) {
		List<Result> ranking = new ArrayList<Result>();
		if (round != null)
			ranking.addAll(round.results.values());
		Collections.sort(ranking, new Comparator<Result>() {
			@Override
			public int compare(Result a, Result b) {
				return b.score - a.score;
			}
		});
		return ranking;
	}

	private JSONObject resultJson(Result result, int pos) throws JSONException {
		return new JSONObject().put("userName", result.user.nick)
				.put("pos", pos)
				.put("totalPoint", result.score)
				.put("l", level(totals(result.user).score))
				.put("gt", result.gameType)
				.put("mP", result.bestPoints)
				.put("tw", result.words.size())
				.put("mPw", result.bestWord)
				.put("ctr", result.user.country);
	}

	private static JSONObject result(boolean ok, String message) throws JSONException {
		return new JSONObject().put("result", ok).put("message", message);
	}

	private static JSONObject row(String name, String value) throws JSONException {
		return new JSONObject().put("n", name).put("v", value);
	}

	private static JSONArray pointPerWord() {
		JSONArray points = new JSONArray();
		for (int point : POINT_PER_WORD)
			points.put(point);
		return points;
	}

	private JSONObject game(Round round, User user) throws Exception {
		JSONArray counts = new JSONArray();
		int[] byLength = new int[18];
		for (String word : round.words)
			byLength[word.length()]++;
		for (int count : byLength)
			counts.put(count);
		JSONArray letters = new JSONArray();
		StringBuilder levels = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			letters.put(round.letters[i]);
			levels.append(i == 0 ? "" : ",").append(round.levels[i]);
		}
		Result mine = round.results.get(user.id);
		StringBuilder words = new StringBuilder();
		for (String word : round.words)
			words.append(words.length() == 0 ? "" : "|").append(word);
		return new JSONObject().put("secretGame", 0)
				.put("totalPoint", mine == null ? 0 : mine.score)
				.put("wordCount", counts)
				.put("lA", letters)
				.put("multiplePoints", levels.toString())
				.put("wE", AppUtils.encrypt(round.key, words.toString()))
				.put("p", round.key)
				.put("roundId", round.id);
	}

	/**
	 * The round of that language and index, made on first use: some list words placed along random
	 * paths, the other cells filled with letters of the list, then every list word on the board
	 * found. One cell gets multiplier 3 and two cells 2.
	 */
	private Round round(String lang, int index) {
		String id = lang + index;
		Round round = rounds.get(id);
		if (round != null)
			return round;
		round = new Round();
		round.id = id;
		round.lang = lang;
		round.start = start(index);
		round.key = Long.toHexString(random.nextLong());
		String[][] list = words(lang);
		while (round.words.size() < MIN_WORDS) {
			round.words.clear();
			round.letters = new String[16];
			for (int placed = 0, tries = 0; placed < PLACED_WORDS && tries < 100; tries++) {
				String word = list[random.nextInt(list.length)][0];
				int[] path = findPath(round.letters, word, true);
				if (path == null)
					continue;
				for (int i = 0; i < path.length; i++)
					round.letters[path[i]] = word.substring(i, i + 1);
				placed++;
			}
			for (int i = 0; i < 16; i++) {
				if (round.letters[i] == null) {
					String word = list[random.nextInt(list.length)][0];
					int at = random.nextInt(word.length());
					round.letters[i] = word.substring(at, at + 1);
				}
			}
			for (String[] entry : list)
				if (findPath(round.letters, entry[0], false) != null)
					round.words.add(entry[0]);
		}
		List<Integer> cells = cells(true);
		for (int i = 0; i < 16; i++)
			round.levels[cells.get(i)] = i == 0 ? 3 : i < 3 ? 2 : 1;
		rounds.put(id, round);
		return round;
	}

	/**
	 * Cells over eight-way neighbours, each once, spelling word. With place, empty cells fit any
	 * letter and cells and neighbours are tried in random order.
	 */
	private int[] findPath(String[] board, String word, boolean place) {
		int[] path = new int[word.length()];
		for (int cell : cells(place))
			if (extend(board, word, path, 0, cell, place))
				return path;
		return null;
	}

	private boolean extend(String[] board, String word, int[] path, int depth, int cell, boolean place) {
		String letter = word.substring(depth, depth + 1);
		if (!letter.equals(board[cell]) && !(place && board[cell] == null))
			return false;
		for (int i = 0; i < depth; i++)
			if (path[i] == cell)
				return false;
		path[depth] = cell;
		if (depth == word.length() - 1)
			return true;
		for (int next : cells(place)) {
			if (next != cell && Math.abs(next / 4 - cell / 4) <= 1 && Math.abs(next % 4 - cell % 4) <= 1
					&& extend(board, word, path, depth + 1, next, place))
				return true;
		}
		return false;
	}

	private List<Integer> cells(boolean shuffled) {
		List<Integer> cells = new ArrayList<Integer>();
		for (int i = 0; i < 16; i++)
			cells.add(i);
		if (shuffled)
			Collections.shuffle(cells, random);
		return cells;
	}
}
