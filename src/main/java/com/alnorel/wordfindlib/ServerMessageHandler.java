/*
 * Turns JSON server responses into typed values and hands each result to a GameClient.GameListener
 * callback, except language lists, which go to a LanguageCallback passed in per call. Most
 * handlers read fields with org.json getters, so a missing required key throws JSONException out
 * of the method before the listener is called; optional keys are checked with has() and given
 * defaults. Results and stat details are parsed entry by entry, and entries missing inner fields
 * are dropped. The dictionary handler writes under the session's dictionaryLock and decrypts with
 * the round key of the session's current GameState.
 */
package com.alnorel.wordfindlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessageHandler {

	GameClient.GameListener listener;
	private GameApplication	application;
	
	public ServerMessageHandler(GameApplication application, GameClient.GameListener listener) {
		this.listener = listener;
		this.application = application;
	}
	
	/**
	 * Builds a GameState from the "game" object plus top-level timing and account fields, then
	 * reports it through onGameJoined; the sixth GameState argument here is timeLeft.
	 */
	public void handleGameStart(JSONObject response) throws JSONException {
		int timeLeft = response.getInt("timeLeft");
		int gameLength = response.getInt("gameLength");
		JSONObject game = response.getJSONObject("game");
		final int secretGame = game.getInt("secretGame");
		String userId = response.getString("userId");
    	int totalPoint = game.getInt("totalPoint");
    	// Fixed at 18 slots: a shorter server array leaves trailing zeros, and more than 18
    	// entries throws ArrayIndexOutOfBoundsException.
    	int[] wordCount = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    	JSONArray wordCountJSON = game.getJSONArray("wordCount");
    	for (int i=0; i<wordCountJSON.length(); i++)
    		wordCount[i] = wordCountJSON.getInt(i);

    	JSONArray letterArrayJSON = game.getJSONArray("lA"); 
    	// Sixteen slots: missing entries stay null, and more than 16 entries throw
    	// ArrayIndexOutOfBoundsException.
    	String[] letterArray = new String[16];
    	for (int i=0; i<letterArrayJSON.length(); i++)
    		letterArray[i] = letterArrayJSON.getString(i);

    	String multiple = game.getString("multiplePoints");

    	String wordEncodedString = game.getString("wE");
    	String roundKey = game.getString("p");
    	// If decryption throws, the stack trace is printed and the received text is split
    	// unchanged.
    	try {
    		wordEncodedString = AppUtils.decrypt(roundKey, wordEncodedString);
    	} catch (Exception e) {
				e.printStackTrace();
			}

    	// Splits on '|': "ab|c|" yields "ab", "c" and a final empty string, because the text after
    	// the last bar is always added; input with no bar yields one word.
    	List<String> wordList = new ArrayList<String>();
    	int index = 0, index2 = 0;
    	while ((index2 = wordEncodedString.indexOf('|', index)) >= 0) 
    	{
    		wordList.add(wordEncodedString.substring(index, index2));
    		index = index2+1;
    	}

    	wordList.add(wordEncodedString.substring(index, wordEncodedString.length()));
   	
    	// Twenty slots filled from "pointPerWord"; slots the array doesn't reach stay zero.
    	int[] points = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    	// Sixteen fixed letter points that are not read from the response; handleGameSync uses the
    	// same values.
    	int[] letterPoints = {1,2,3,4,1,2,3,4,1,2,3,4,5,1,2,3};
    	
    	JSONArray pointPerWordsJSON = response.getJSONArray("pointPerWord");
    	for (int i=0; i<pointPerWordsJSON.length(); i++)
    		points[i] = pointPerWordsJSON.getInt(i);
    	
    	String roundId = game.getString("roundId");
    	int actionToDo = response.getInt("actionToDo");

    	
    	String[] words = wordList.toArray(new String[0]);
    	boolean isProActive = response.getBoolean("isProActive");
    	int proLength = response.getInt("proLength");
    	boolean isUserPro = response.getBoolean("isUserPro");
    	
    	GameState gs = new GameState(wordCount, words, letterArray, totalPoint, timeLeft, roundId, points, letterPoints, multiple, secretGame, roundKey);
    	
    	// "sVA" is optional and defaults to false.
    	boolean showVideoAds = false;
    	if(response.has("sVA"))
    		showVideoAds = response.getBoolean("sVA");
    	
    	listener.onGameJoined(gs, actionToDo, userId, gameLength, isProActive, proLength, isUserPro, showVideoAds);
	}


	/**
	 * Parses the same way as handleGameStart, but the GameState gets gameLength where
	 * handleGameStart passes timeLeft, and the remaining seconds come from "serverTime" and go to
	 * onRoundStarted.
	 */
	public void handleGameSync(JSONObject response)
			throws JSONException {
		// GAME ROOM INFORMATION
    	JSONObject game = response.getJSONObject("game");
    	final int secretGame = game.getInt("secretGame");
    	int totalPoint = game.getInt("totalPoint");
    	int[] wordCount = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    	int remainingSecond = response.getInt("serverTime");
    	JSONArray wordCountJSON = game.getJSONArray("wordCount");
    	for (int i=0; i<wordCountJSON.length(); i++)
    		wordCount[i] = wordCountJSON.getInt(i);

    	JSONArray letterArrayJSON = game.getJSONArray("lA"); 
    	String[] letterArray = new String[16];
    	for (int i=0; i<letterArrayJSON.length(); i++)
    		letterArray[i] = letterArrayJSON.getString(i);

    	String multiple = game.getString("multiplePoints");

    	String wordEncodedString = game.getString("wE");
    	String roundKey = game.getString("p");
    	try {
			wordEncodedString = AppUtils.decrypt(roundKey, wordEncodedString);
    	} catch (Exception e) {
			e.printStackTrace();
		}

    	List<String> wordList = new ArrayList<String>();
    	int index = 0, index2 = 0;
    	// The same '|' split as in handleGameStart; the last segment is always kept, even when
    	// empty.
    	while ((index2 = wordEncodedString.indexOf('|', index)) >= 0) 
    	{
    		wordList.add(wordEncodedString.substring(index, index2));
    		index = index2+1;
    	}

    	wordList.add(wordEncodedString.substring(index, wordEncodedString.length()));
    	
    	String roundId = game.getString("roundId");

    	int gameLength = response.getInt("gameLength");

    	int[] points = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    	JSONArray pointPerWordsJSON = response.getJSONArray("pointPerWord");
    	for (int i=0; i<pointPerWordsJSON.length(); i++)
    		points[i] = pointPerWordsJSON.getInt(i);
    	
    	int[] letterPoints = {1,2,3,4,1,2,3,4,1,2,3,4,5,1,2,3};
    	
    	String[] words = wordList.toArray(new String[0]);
    	
    	GameState gs = new GameState(wordCount, words, letterArray, totalPoint, gameLength, roundId, points, letterPoints, multiple, secretGame, roundKey);
    	
    	boolean showVideoAds = false;
    	if(response.has("sVA"))
    		showVideoAds = response.getBoolean("sVA");
    	
    	listener.onRoundStarted(gs, remainingSecond, showVideoAds);
	}


	/**
	 * Both times subtract serverTimeDiff: a timeLeft of 30 with a difference of 2 gives 28.
	 */
	public void handleRoundEnd(JSONObject response, PlayerProfile session, int serverTimeDiff) throws JSONException {
		int remainingSecond = response.getInt("timeLeft") - serverTimeDiff;
		// -1 is used when "sL" is absent; a present value is shifted the same way, so "sL" 1 with
		// a difference of 2 also yields -1.
		int showPopupLeft = -1;
		if(response.has("sL"))
			showPopupLeft = response.getInt("sL") - serverTimeDiff;
		JSONArray roundResultsJSON = response.getJSONArray("roundResults");
		int myScore = response.getInt("s");
		int myPlace = response.getInt("p");
		int myWords = response.getInt("t");
		int myLevel = response.getInt("l");
		
		ArrayList<WordDetail> roundResults = new ArrayList<WordDetail>();
		int rankColor = 0;
		
		// Each entry is parsed inside its own try, so an entry with a missing field is dropped and
		// the rest are still reported.
		for(int i = 0; i < roundResultsJSON.length(); i++) {
			JSONObject roundResultJSON = roundResultsJSON.getJSONObject(i);
			try {
				String userName = roundResultJSON.getString("userName").toUpperCase(Locale.ENGLISH);
				int position = roundResultJSON.getInt("pos");
				int totalPoints = roundResultJSON.getInt("totalPoint");
				int level = roundResultJSON.getInt("l");
				int gameType = roundResultJSON.getInt("gt");
				int maxPoints = roundResultJSON.getInt("mP");
		    	int totalWords = roundResultJSON.getInt("tw");
		    	String maxPointWord = roundResultJSON.getString("mPw");
		    	String country = roundResultJSON.getString("ctr");
				// The medal follows the array index, not "pos": the first three entries get gold,
				// silver and bronze, and later ones get 0. A dropped entry still uses up its
				// index, so if entry 0 is malformed, the first reported row gets silver.
				if(i == 0)
					rankColor = R.drawable.gold;
				else if(i == 1)
					rankColor = R.drawable.silver;
				else if(i == 2)
					rankColor = R.drawable.bronze;
				else
					rankColor = 0;
				WordDetail roundResult = new WordDetail(position, userName, rankColor, totalPoints, level, gameType, maxPoints, maxPointWord, totalWords, country);
				roundResults.add(roundResult);
			} catch(JSONException e) {
				continue;
			}
		}
		listener.onRoundResultReceived(roundResults, remainingSecond, myScore, myPlace, myLevel, myWords, showPopupLeft);
	}
	
	/**
	 * Parses the same per-player fields as handleRoundEnd, with the same medal-by-index rule and
	 * per-entry dropping, and reports only the list.
	 */
	public void handleFinalResults(JSONObject response, PlayerProfile session, int serverTimeDiff) throws JSONException {
		JSONArray roundResultsJSON = response.getJSONArray("roundResults");
		ArrayList<WordDetail> roundResults = new ArrayList<WordDetail>();
		int rankColor = 0;
		
		for(int i = 0; i < roundResultsJSON.length(); i++) {
			JSONObject roundResultJSON = roundResultsJSON.getJSONObject(i);
			try {
				String userName = roundResultJSON.getString("userName").toUpperCase(Locale.ENGLISH);
				int position = roundResultJSON.getInt("pos");
				int totalPoints = roundResultJSON.getInt("totalPoint");
				int level = roundResultJSON.getInt("l");
				int gameType = roundResultJSON.getInt("gt");
				int maxPoints = roundResultJSON.getInt("mP");
		    	int totalWords = roundResultJSON.getInt("tw");
		    	String maxPointWord = roundResultJSON.getString("mPw");
		    	String country = roundResultJSON.getString("ctr");
				if(i == 0)
					rankColor = R.drawable.gold;
				else if(i == 1)
					rankColor = R.drawable.silver;
				else if(i == 2)
					rankColor = R.drawable.bronze;
				else
					rankColor = 0;
				WordDetail roundResult = new WordDetail(position, userName, rankColor, totalPoints, level, gameType, maxPoints, maxPointWord, totalWords, country);
				roundResults.add(roundResult);
			} catch(JSONException e) {
				continue;
			}
		}
		listener.onAllRoundResultsReceived(roundResults);
	}
	
	/**
	 * Reads the required settings, applies defaults for the optional keys "sV", "vST", "nSV", "aP"
	 * and "pVA", collects the "lp" prizes, and passes everything to onConfigReceived in a single
	 * call.
	 */
	public void handleConfig(JSONObject response) throws JSONException {
		int totalPlayerCount = response.getInt("totalPlayerCount");
		int statsCalculateLength = response.getInt("statsCalculateLength");
		boolean showAds = response.getBoolean("showAds");
		boolean isProActive = response.getBoolean("isProActive");
		int statsShowLength = response.getInt("statsShowLength");
		
		boolean isUpdateNeeded = response.getBoolean("isUpdateNeeded");
		int latestVersion = response.getInt("latestVersion");
		String packageName = response.getString("eq");
		String dialogTitle = response.getString("uP");
    	String dialogMessage = response.getString("uM");
    	boolean showVersion = false;
    	if(response.has("sV"))
    		showVersion = response.getBoolean("sV");
    	
    	// Each optional value keeps its default unless its key is present.
    	int inGameTime = 5;
    	if(response.has("vST"))
    		inGameTime = response.getInt("vST");
    	
    	int nextTime = 1;
    	if(response.has("nSV"))
    		nextTime = response.getInt("nSV");
    	
    	String androidPlacement = "YOUR_PLACEMENT_ID";
    	if(response.has("aP"))
    		androidPlacement = response.getString("aP");
    	
    	int proVideoAdCount = 3;
    	if(response.has("pVA"))
    		proVideoAdCount = response.getInt("pVA");
		
		// Prize
		JSONObject prizesJSON = response.getJSONObject("lp");

		// Every key of "lp" becomes a prize entry with its integer value; a value that getInt
		// can't convert throws JSONException, and then no config is reported.
		Iterator<String> iter = prizesJSON.keys();
		HashMap<String, Integer> prizes = new HashMap<String, Integer>();
    	while (iter.hasNext()) {
    		String s = iter.next().toString();
    		prizes.put(s, prizesJSON.getInt(s));
    	}
    	
    	
    	listener.onConfigReceived(totalPlayerCount, statsCalculateLength, showAds, isProActive, statsShowLength,
    		isUpdateNeeded, latestVersion, prizes, packageName, dialogTitle, dialogMessage, showVersion, inGameTime, nextTime, androidPlacement, proVideoAdCount);
	}

	/**
	 * On success, the id, nick and pro flag come from "user"; on failure only "message" is read,
	 * and it is passed in both the message and user-id positions, along with an empty nick and
	 * false.
	 */
	public void handleLoginResult(JSONObject response) throws JSONException {
		boolean result = response.getBoolean("result");
		if(result) {
			JSONObject user = response.getJSONObject("user");
			String message = response.getString("message");
			String userId = user.getString("_id");
			String nick = user.getString("nick");
			boolean isPro = user.getBoolean("isPro");
			
			listener.onSignInResult(result, message, userId, nick, isPro);
		} else {
			String message = response.getString("message");
			
			listener.onSignInResult(result, message, message, "", false);
		}
	}

	/**
	 * Both lists are built the same way from "n" and "v", with 0 and an empty string as the other
	 * ProfileEntry arguments; a missing key in any entry aborts the method.
	 */
	public void handleUserInfo(JSONObject response) throws JSONException {
		JSONArray infoList = response.getJSONArray("info");
		response.getInt("nickChangePoint");
		boolean changeNickAllowed = response.getBoolean("changeNickAllowed");
		
		JSONObject userLevelJSON = response.getJSONObject("userLevel");
		int levelNo = userLevelJSON.getInt("no");
		int levelPercent = userLevelJSON.getInt("percent");
		
    	ArrayList<ProfileEntry> info = new ArrayList<ProfileEntry>();
		for(int i = 0; i < infoList.length(); i++) {
			JSONObject infoObject = infoList.getJSONObject(i);
    		String name = infoObject.getString("n");
    		String value = infoObject.getString("v");
			ProfileEntry pe = new ProfileEntry(name, 0, value, "");
			info.add(pe);
		}
		
    	JSONArray infoStatsList = response.getJSONArray("infoStats");
    	ArrayList<ProfileEntry> infoStats = new ArrayList<ProfileEntry>();
		for(int i = 0; i < infoStatsList.length(); i++) {
			JSONObject infoObject = infoStatsList.getJSONObject(i);
    		String name = infoObject.getString("n");
    		String value = infoObject.getString("v");
			ProfileEntry pe = new ProfileEntry(name, 0, value, "");
			infoStats.add(pe);
		}

    	listener.onProfileInfoReceived(info, infoStats, levelNo, levelPercent, changeNickAllowed);
	}
	
	/**
	 * "newNick" is read only on success, so a failed change reports an empty nick; "message" is
	 * required either way.
	 */
	public void handleNickChange(JSONObject response) throws JSONException {
		boolean result = response.getBoolean("result");
		String newNick = "";
		if(result)
			newNick = response.getString("newNick");
		String message = response.getString("message");
		
		listener.onNickChangeResult(result, message, newNick);
	}
	
	/**
	 * Each stat needs "name", "id" and "nt"; "d" is optional and defaults to empty. A missing
	 * required key aborts the whole list.
	 */
	public void handleStats(JSONObject response) throws JSONException {
		JSONArray statsList = response.getJSONArray("statsList");
		ArrayList<ProfileEntry> statEntries = new ArrayList<ProfileEntry>();
		for(int i = 0; i < statsList.length(); i++) {
			JSONObject statJSON = statsList.getJSONObject(i);
			String name = statJSON.getString("name");
			String id = statJSON.getString("id");
			String description = "";
			if(statJSON.has("d"))
				description = statJSON.getString("d");
			int type = statJSON.getInt("nt");

			ProfileEntry stat = new ProfileEntry(name, type, id, description);
			statEntries.add(stat);
		}
		listener.onScoreboardReceived(statEntries);
	}

	/**
	 * Detail entry i is paired with rank and total i from "statsMine", so "statsMine" must have at
	 * least as many entries, or ranks.get(i) throws IndexOutOfBoundsException.
	 */
	public void handleMineStats(JSONObject response) throws JSONException {
		JSONArray statsMine = response.getJSONArray("statsMine");
		List<Integer> ranks = new ArrayList<Integer>();
		List<Integer> totals = new ArrayList<Integer>();
		for(int i = 0; i < statsMine.length(); i++) {
			ranks.add(statsMine.getJSONObject(i).getInt("r"));
			totals.add(statsMine.getJSONObject(i).getInt("s"));
		}
		JSONArray statDetailList = response.getJSONArray("statsDetailList");
		ArrayList<StatsDetail> entries = new ArrayList<StatsDetail>();

		for(int i = 0; i < statDetailList.length(); i++) {
			JSONObject statDetail = statDetailList.getJSONObject(i);
			String name = statDetail.getString("n");
			int offsetType = statDetail.getInt("oT");
			JSONArray details = statDetail.getJSONArray("value");
			ArrayList<RankedEntry> detailEntries = new ArrayList<RankedEntry>();

			for(int j = 0; j < details.length(); j++) {
				JSONObject detail = details.getJSONObject(j);
				// "userName" is read outside the try, so an entry without it aborts the whole
				// method, while a missing "value", "level" or "pos" drops only that entry.
				String userName = detail.getString("userName");
				try {
					int value = detail.getInt("value");
					int level = detail.getInt("level");
					int pos = detail.getInt("pos");
					// optString yields an empty string when "ctr" or "dt" is absent.
					String country = detail.optString("ctr");
					String date = detail.optString("dt");
					// Value and level are passed as decimal strings; for example, 120 becomes
					// "120".
					RankedEntry detailEntry = new RankedEntry(userName, value+"", level+"", pos, date, country);
					detailEntries.add(detailEntry);
				} catch(JSONException e) {
					continue;
				}
			}
			StatsDetail statEntry = new StatsDetail(detailEntries, name, ranks.get(i), totals.get(i), offsetType);
			entries.add(statEntry);
		}

		listener.onStatDetailListReceived(entries);
		
	}

	/**
	 * Does nothing unless the session already holds a dictionary object. Otherwise it parses under
	 * dictionaryLock, so that the parse, the listener call and notifyAll form one step for any
	 * thread locking the same object.
	 */
	public void handleDictionary(JSONObject response, PlayerProfile session, int serverTimeDiff) throws JSONException {
		synchronized (application.getSession().dictionaryLock) {
			if(application.getSession().dictionary != null) {
				GameState gs = application.getSession().getGameState();
				
				String stringDictionary = response.getString("dict");
				// The round key decrypts it. If decryption throws, the text is parsed as it is.
				String roundKey = gs.getRoundKey();
		    	try {
		    		stringDictionary = AppUtils.decrypt(roundKey, stringDictionary);
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
				HashMap<String, String> dictionary = new HashMap<String, String>();
				// If the text is not a JSON array, JSONException leaves the method before
				// notifyAll, so this call wakes no waiter on dictionaryLock.
				JSONArray array = new JSONArray(stringDictionary);
				for(int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					String word = object.getString("n");
		    		String description = "";
		    		// When "a" is present, the description is its text, a newline, then the "v"
		    		// text; a repeated "n" keeps only its last description.
		    		if(object.has("a"))
		    			description = object.getString("a") + "\n";
		    		description += object.getString("v");
					dictionary.put(word, description);
				}

				listener.onDictionaryReceived(dictionary);

				// notifyAll must run while holding dictionaryLock, which the synchronized block
				// ensures; otherwise it would throw IllegalMonitorStateException.
				application.getSession().dictionaryLock.notifyAll();
			}
		}
	}

	/**
	 * All five keys are required for each language; one missing key aborts the method and the
	 * callback is not invoked.
	 */
	public void handleLanguages(JSONObject response, LanguageCallback languageCallback, int serverTimeDiff) throws JSONException {
		JSONArray languagesJSON = response.getJSONArray("langs");
		ArrayList<Language> languages = new ArrayList<Language>();
		for(int i = 0; i < languagesJSON.length(); i++) {
			JSONObject langJSON = languagesJSON.getJSONObject(i);
			String name = langJSON.getString("n");
			String shortName = langJSON.getString("v");
			String script = langJSON.getString("sc");
			String country = langJSON.getString("c");
			String extraLetters = langJSON.getString("e");
		   	Language lang = new Language(shortName, name, script, country, extraLetters);
			languages.add(lang);
		}
		
		languageCallback.onLanguagesLoaded(languages);
	}

	/**
	 * Unlike the other handlers, this one catches JSON errors: if "result" is true but "message"
	 * is missing, both are reset, so the listener gets false and an empty message.
	 */
	public void handleResult(JSONObject response, int serverTimeDiff) {
		boolean result = false;
		String message = "";
	try {
		result = response.getBoolean("result");
		message = response.getString("message");
	
	} catch (JSONException e) {
		e.printStackTrace();
		result = false;
		message = "";
	}
		
		listener.onEmailApprovalResult(result, message);
	}

}
