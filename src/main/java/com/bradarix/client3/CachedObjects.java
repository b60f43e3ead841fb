/*
 * Keeps one app-wide store of device settings, counters, audit event queues and a story cache,
 * backed by a single SharedPreferences file and one shared Editor that every method writes
 * through. getIntf builds the instance lazily from GlobalApplication.mContext, so it must not run
 * before that context is set. Audit events collect in in-memory queues, one per AuditTypes value;
 * loadAllEventsToQueue pulls stored events in, and saveAllEventsFromQueue writes them back.
 * Stories sit in a map capped at 100 entries and are saved as strings that carry their id between
 * start and stop tokens. When CompatibilityUtil.isHoneycomb() is false, string sets are flattened
 * into one delimited string.
 */
package com.bradarix.client3;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.bradarix.client3.util.AuditTypes;
import com.bradarix.client3.util.CompatibilityUtil;
import com.bradarix.client3.util.LimitedQueue;
import com.bradarix.client3.util.LimitedQueuedMap;
import com.bradarix.client3.util.RestTemplateUtil;
import com.bradarix.client3.util.TimedRestTemplate;
import com.bradarix.client3.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CachedObjects {
	final private static String m_event = "m_event_";
	final private static String m_sharing_count = "m_sharing_count";
	final private static String m_rating_count = "m_rating_count";
	final private static String m_device_id = "m_device_id";
	final private static String m_lastAuditSendDate = "m_lastAuditSendDate";
	final private static String m_last_send_count = "m_last_send_count";
	final private static String m_last_share_count = "m_last_share_count";
	final private static String m_server_name = "m_server_name";
	final private static String m_share_message = "m_share_message";
	final private static String m_last_search_text = "m_last_search_text";
	final private static String m_rating_message = "m_rating_message";
	final private static String m_storedStory = "m_storedStory";
	final private static String m_chinese_type = "m_chinese_type";
	final private static String m_first_used_date = "m_first_used_date";
	final private static String m_show_rating_message = "m_show_rating_message";
	final private static String m_show_my_ad = "m_show_my_ad";
	final private static String m_show_my_ad_new = "m_show_my_ad_new";
	final private static String m_show_my_ad_address = "m_show_my_ad_address";
	final private static String m_show_my_ad_text = "m_show_my_ad_text";
	final private static String m_show_my_ad_week_days = "m_show_my_ad_week_days";
	final private static String m_show_my_ad_app_name = "m_show_my_ad_app_name";
	final private static String m_show_my_ad_priv_app_names = "m_show_my_ad_priv_app_names";
	final private static String m_show_my_ad_app_created = "m_show_my_ad_app_created";
	final private static String m_show_banner_in_china = "m_show_banner_in_china";
	final private static String m_access_count = "m_access_count";

	/**
	 * Stamps are precise only to the hour, so two moments in the same clock hour format to the
	 * same string.
	 */
	final private static String formatStr = "yyyy-M-dd-HH";
	final private static SimpleDateFormat sdf = new SimpleDateFormat(formatStr);

	/**
	 * On the first call this creates the instance, the private "lookupwordPreferences" file, its
	 * one Editor and two separate rest templates. Later calls return the same object. The lazy
	 * setup reads GlobalApplication.mContext, which must already be set.
	 */
	public static CachedObjects getIntf() {
		if (instance == null) {
			Context mContext = GlobalApplication.mContext;
			instance = new CachedObjects();
			devicePrefs = mContext.getSharedPreferences(
					"lookupwordPreferences", Context.MODE_PRIVATE);
			// Every put and commit in this class goes through this one Editor, so a commit also
			// saves any puts still pending from other methods.
			mEditor = devicePrefs.edit();

			// Search and audit each get their own template instance.
			restTemplateSearch = RestTemplateUtil.getRestTemplate();
			restTemplateAudit = RestTemplateUtil.getRestTemplate();
		}
		return instance;
	}

	private static CachedObjects instance = null;
	private static SharedPreferences devicePrefs = null;
	private static Editor mEditor = null;

	private String deviceID;
	/**
	 * The whole string separates the values on the pre-Honeycomb path, and empty pieces vanish.
	 * For example, {"a","b"} is stored as "a,;.;b" and read back as {"a","b"}.
	 */
	private final String delimitedChar = ",;.;";
	/**
	 * The constructor fills this map with one queue of capacity 30 for each AuditTypes value, so
	 * getQueue returns null for any other event type.
	 */
	private Map<Integer, LimitedQueue<String>> eventsList 
		= new HashMap<Integer, LimitedQueue<String>>();
	/**
	 * Keys are numeric story ids, and the capacity 100 is passed to LimitedQueuedMap.
	 */
	private LimitedQueuedMap<Integer, String> cachedStoryList =
			new LimitedQueuedMap<Integer, String>(100);
	/**
	 * This is held in memory only; nothing in this class saves it.
	 */
	private Object[] storyList = null;
	/**
	 * These tokens wrap the story id in saved strings: id 42 with value "text" is saved as
	 * "<<<<<42>>>>>text".
	 */
	final String startToken = "<<<<<";
	final String stopToken = ">>>>>";
	
	private static TimedRestTemplate restTemplateSearch;
	private static TimedRestTemplate restTemplateAudit;

	/**
	 * Only getIntf calls this private constructor.
	 */
	private CachedObjects() {
		for (AuditTypes auditType : AuditTypes.values()) {
			eventsList.put(auditType.getValue(), 
					new LimitedQueue<String>(30));		
		}
	}

	public Editor getEditor() {
		return mEditor;
	}

	public LimitedQueue<String> getQueue(int eventType) {
		return eventsList.get(eventType);
	}
	
	public Object[] getStoryList() {
		return storyList;
	}
	
	public void setStoryList(Object[] results) {
		this.storyList = results;
	}

	public SharedPreferences getDevicePrefs() {
		return devicePrefs;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	
	/**
	 * Writes only the preference; the in-memory deviceID field used by getDeviceID is left
	 * unchanged.
	 */
	public void setDeviceIDToPref(String deviceId) {
        CachedObjects.getIntf().getEditor().putString(m_device_id, deviceId);
        CachedObjects.getIntf().getEditor().commit();		
	}
	
	/**
	 * Returns null when no id has been stored.
	 */
	public String getDeviceIDFromPref() {
		return CachedObjects.getIntf().getDevicePrefs()
				.getString(m_device_id, null);
	}

	/**
	 * Stored events are appended after whatever the queue already holds, because the queue is not
	 * cleared first, and the queue's capacity of 30 still applies.
	 */
	private void loadEventToQueue(int eventType) {
		Set<String> stored = getStoredEvent(eventType);
		if (stored != null) {
			Iterator<String> itr = stored.iterator();
			LimitedQueue<String> cached = getIntf().getQueue(eventType);
			while (itr.hasNext()) {
				cached.add(itr.next());
			}
		}
	}
	
	public void loadAllEventsToQueue() {
		for (AuditTypes auditType : AuditTypes.values()) {
			loadEventToQueue(auditType.getValue());
		}		
	}

	public void saveAllEventsFromQueue() {
		for (AuditTypes auditType : AuditTypes.values()) {
			saveEventFromQueue(auditType.getValue());
		}		
	}
	
	/**
	 * The whole queue replaces the stored value for this type, so stored events that were never
	 * loaded into the queue are overwritten.
	 */
	@TargetApi(11)
	private void saveEventFromQueue(int eventType) {
		LimitedQueue<String> cached = getIntf().getQueue(eventType);
		if (CompatibilityUtil.isHoneycomb()) {
			getIntf().getEditor().putStringSet(
					m_event + String.valueOf(eventType), cached);
		} else {
			String data = convertSetToString(cached);
			getIntf().getEditor().putString(
					m_event + String.valueOf(eventType), data);							
		}						
		getIntf().getEditor().commit();				
	}
	
	
	/**
	 * Writes straight to preferences without touching the in-memory queue, so a later
	 * saveEventFromQueue for the same type replaces this write unless the events were loaded
	 * first.
	 */
	@TargetApi(11)
	public void setSingleEvent(int eventType, String value) {
		Set<String> values = getStoredEvent(eventType);

		if (values == null) {
			values = new HashSet<String>();
			values.add(value);
		} else {
			// Android does not allow changes to a set returned by getStringSet, so the set is
			// copied before the value is added. Adding a value that is already there changes
			// nothing.
			values = new HashSet<String>(values);
			values.add(value);
		}
		if (CompatibilityUtil.isHoneycomb()) {
			getIntf().getEditor().putStringSet(
					m_event + String.valueOf(eventType), values);
		} else {
			String data = convertSetToString(values);
			getIntf().getEditor().putString(
					m_event + String.valueOf(eventType), data);				
		}
		getIntf().getEditor().commit();		
	}
	
	/**
	 * Only the in-memory queue changes; the event is stored when saveAllEventsFromQueue runs.
	 */
	public void setMultipleEvent(int eventType, String value) {
		LimitedQueue<String> cached = getIntf().getQueue(eventType);
		cached.add(value);
	}
	
	/**
	 * Returns null when nothing is stored for this type, or when convertStringToSet returns null
	 * for the stored string.
	 */
	@TargetApi(11)
	public Set<String> getStoredEvent(int eventType) {
		Set<String> ret;
		
		if (CompatibilityUtil.isHoneycomb()) {		
			ret = getIntf().getDevicePrefs()
					.getStringSet(m_event + String.valueOf(eventType), null);
		} else {
			String data = getIntf().getDevicePrefs()
					.getString(m_event + String.valueOf(eventType), null);
			ret = convertStringToSet(data);
		}
		return ret;
	}
	
	/**
	 * Returns null when Utils.isStringEmpty reports the data empty. Otherwise the result is a new
	 * modifiable set.
	 */
	private Set<String> convertStringToSet(String data) {
		if (Utils.isStringEmpty(data)) {
			return null;
		}
		
		Set<String> results = new HashSet<String>();
		// Pattern.quote makes split treat the delimiter as literal text; unquoted, the "." would
		// match any character.
		for (String single : data.split(Pattern.quote(delimitedChar))) {
			if (single.length() > 0) {
				results.add(single);
			}
		}
		return results;		
	}
	
	/**
	 * The delimiter goes only between items and never first, and the order follows the set's
	 * iteration order. A null set gives null.
	 */
	private String convertSetToString(Set<String> data) {
		if (data == null) {
			return null;
		}

		String result = "";
		String delimited = "";
		Iterator<String> iterator = data.iterator();
		while (iterator.hasNext()) {
			String single = iterator.next();
			result += delimited + single;
			delimited = delimitedChar;
		}
		return result;				
	}	

	/**
	 * Android treats a null value in putStringSet or putString as removal of the key. The
	 * in-memory queue is also cleared, so both copies end up empty.
	 */
	@TargetApi(11)
	public void removeStoredEvent(int eventType) {
		if (CompatibilityUtil.isHoneycomb()) {		
			getIntf().getEditor()
					.putStringSet(m_event + String.valueOf(eventType), null);
		} else {
			getIntf().getEditor()
				.putString(m_event + String.valueOf(eventType), null);			
		}
		getIntf().getEditor().commit();
		
		LimitedQueue<String> cached = getIntf().getQueue(eventType);
		cached.clear();
	}
	
	public String getLastAuditSendDate() {
		return getIntf().getDevicePrefs()
				.getString(m_lastAuditSendDate, null);
	}
	
	/**
	 * Returns true, and stores the current stamp, when no stamp is stored or the stored one
	 * differs. If the stored stamp ends in hour 09 and the clock now gives hour 10, the call
	 * returns true; a second call during hour 10 returns false.
	 */
	public boolean setLastAuditSendDate() {
		boolean result = false;
		String storedLastDate = getLastAuditSendDate();
		Date now = new Date();
		String lastDate = sdf.format(now);
		if (storedLastDate == null) {
			result = true;
			saveLastAuditSendDate(lastDate);
		} else if (!storedLastDate.equals(lastDate)) {
			result = true;
			saveLastAuditSendDate(lastDate);			
		}
		return result;
	}

	private void saveLastAuditSendDate(String lastDate) {
		getIntf().getEditor().putString(m_lastAuditSendDate, lastDate);
		getIntf().getEditor().commit();		
	}
	
	public String getLastSearchText() {
		return getIntf().getDevicePrefs()
				.getString(m_last_search_text, null);		
	}
	
	public void setLastSearchText(String lastSearchText) {
		getIntf().getEditor().putString(m_last_search_text, lastSearchText);
		getIntf().getEditor().commit();
	}
	
	public TimedRestTemplate getRestTemplateSearch() {
		return restTemplateSearch;
	}

	public TimedRestTemplate getRestTemplateAudit() {
		return restTemplateAudit;
	}	

	public LimitedQueuedMap<Integer, String> getCachedStoryList() {
		return cachedStoryList;
	}

	public void setCachedStoryList(LimitedQueuedMap<Integer, String> storedStoryList) {
		this.cachedStoryList = storedStoryList;
	}
	
	/**
	 * This reads the story key the same way getStoredEvent reads an event key, returning null when
	 * nothing is stored.
	 */
	@TargetApi(11)
	private Set<String> getStoredStory() {
		Set<String> ret;
		
		if (CompatibilityUtil.isHoneycomb()) {		
			ret = getIntf().getDevicePrefs()
					.getStringSet(m_storedStory, null);
		} else {
			String data = getIntf().getDevicePrefs()
					.getString(m_storedStory, null);
			ret = convertStringToSet(data);
		}
		return ret;
	}
	
	/**
	 * Empty ids are ignored, and a non-numeric id throws NumberFormatException from parseInt.
	 */
	public void keepStoryInQueue(String storyId, String value) {
		if (!Utils.isStringEmpty(storyId)) {
			Integer storyIdInt = Integer.parseInt(storyId);
			getIntf().getCachedStoryList().put(storyIdInt, value);			
		}
	}
	
	/**
	 * There is no empty check here, so the id must parse as an int.
	 */
	public void removeStoryFromQueue(String storyId) {
		Integer storyIdInt = Integer.parseInt(storyId);
		getIntf().getCachedStoryList().remove(storyIdInt);		
	}

	/**
	 * Each entry is encoded as startToken + id + stopToken + value. The resulting set replaces the
	 * whole stored story value.
	 */
	@TargetApi(11)
	public void saveStoryFromQueue() {
		LimitedQueuedMap<Integer, String> cachedStory = getIntf().getCachedStoryList();
		Set<String> valueSet = new HashSet<String>();
		Iterator<Entry<Integer, String>> itr = cachedStory.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<Integer, String> entry = itr.next();
			valueSet.add(startToken + String.valueOf(entry.getKey()) 
				+ stopToken + entry.getValue());
		}
		
		if (CompatibilityUtil.isHoneycomb()) {
			getIntf().getEditor().putStringSet(
					m_storedStory, valueSet);
		} else {
			String data = convertSetToString(valueSet);
			getIntf().getEditor().putString(
					m_storedStory, data);
		}
		getIntf().getEditor().commit();			
	}
	
	/**
	 * The map is cleared before loading, so it ends up empty when nothing is stored.
	 */
	public void loadStoryToQueue() {
		LimitedQueuedMap<Integer, String> cachedStory = getIntf().getCachedStoryList();
		cachedStory.clear();
		Set<String> valueSet = getStoredStory();
		setMapVal(valueSet, cachedStory);
	}
	
	private void setMapVal(Set<String> values,
			LimitedQueuedMap<Integer, String> cachedStory) {
		if (values != null) {
			cachedStory.clear();
			Iterator<String> itrValue = values.iterator();
			while (itrValue.hasNext()) {
				getKeyPair(itrValue.next(), cachedStory);
			}
		}
	}	
	
	/**
	 * The pattern anchors at the start of the line and needs the start token, one or more
	 * characters other than '}', then the stop token. For "<<<<<42>>>>>hello", group 1 is
	 * "<<<<<42>>>>>", and removing five characters from each end leaves "42". A line with no match
	 * is ignored; a key that fails to parse is logged and skipped.
	 */
	public void getKeyPair(String line, LimitedQueuedMap<Integer, String> cachedStory) {
		String rx = "(^" + startToken + "[^}]+" + stopToken + ")";
		Pattern p = Pattern.compile(rx);
		Matcher m = p.matcher(line);
		if (m.find()) {
			StringBuffer sb = new StringBuffer();
			String value = m.group(1);
			String s = value.substring(startToken.length(), value.length() - stopToken.length());
			Integer keyInt;		
			try {
				keyInt = Integer.parseInt(s);	
			} catch (Exception e) {
				Log.e("save", "error when get stored story", e);
				return;
			}
			// Replacing the match with nothing and then appending the tail leaves only the text
			// after the stop token, here "hello", as the value.
			m.appendReplacement(sb, "");
			m.appendTail(sb);
			cachedStory.put(keyInt, sb.toString());
		}	
	}
	
	/**
	 * Defaults to 0 when nothing is stored.
	 */
	public int getLastSendCount() {
		return getIntf().getDevicePrefs().getInt(m_last_send_count, 0);
	}
	
	public void saveLastSendCount(int lastSendCount) {
		getIntf().getEditor().putInt(m_last_send_count, lastSendCount);
		getIntf().getEditor().commit();
	}
	
	public int getLastShareCount() {
		return getIntf().getDevicePrefs().getInt(m_last_share_count, 0);
	}
	
	/**
	 * Reads the stored count and writes it back plus one, so it counts from 0 on first use.
	 */
	public void saveLastShareCount() {
		int lastShareCount = getLastShareCount();
		getIntf().getEditor().putInt(m_last_share_count, lastShareCount + 1);
		getIntf().getEditor().commit();
	}	

	public String getServerName() {
		return getIntf().getDevicePrefs().getString(m_server_name, null);
	}
	
	public void saveServerName(String serverName) {
		getIntf().getEditor().putString(m_server_name, serverName);
		getIntf().getEditor().commit();
	}
	
	public String getShareMessage() {
		return getIntf().getDevicePrefs().getString(m_share_message, null);
	}
	
	public void saveShareMessage(String shareMessage) {
		getIntf().getEditor().putString(m_share_message, shareMessage);
		getIntf().getEditor().commit();
	}	
	
	public String getRatingMessage() {
		return getIntf().getDevicePrefs().getString(m_rating_message, null);
	}
	
	public void saveRatingMessage(String ratingMessage) {
		getIntf().getEditor().putString(m_rating_message, ratingMessage);
		getIntf().getEditor().commit();
	}
	
	public int getChineseType() {
		return getIntf().getDevicePrefs().getInt(m_chinese_type, 0);
	}
	
	public void setChineseType(int type) {
		try {
			getIntf().getEditor().putInt(m_chinese_type, type);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}

	public long getFirstUsedDate() {
		return getIntf().getDevicePrefs().getLong(m_first_used_date, 0);
	}
	
	public void setFirstUsedDate(long date) {
		try {
			getIntf().getEditor().putLong(m_first_used_date, date);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}
	
	public int getShowRatingMessage() {
		return getIntf().getDevicePrefs().getInt(m_show_rating_message, 0);
	}
	
	public void setShowRatingMessage(int flag) {
		try {
			getIntf().getEditor().putInt(m_show_rating_message, flag);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}
	
	public int getShowMyAd() {
		return getIntf().getDevicePrefs().getInt(m_show_my_ad, 0);
	}
	
	public void setShowMyAd(int flag) {
		try {
			getIntf().getEditor().putInt(m_show_my_ad, flag);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}	
	
	public int getShowMyAdNew() {
		return getIntf().getDevicePrefs().getInt(m_show_my_ad_new, 0);
	}
	
	public void setShowMyAdNew(int flag) {
		try {
			getIntf().getEditor().putInt(m_show_my_ad_new, flag);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}	
	
	public int getMyAdAppCreated() {
		return getIntf().getDevicePrefs().getInt(m_show_my_ad_app_created, 0);
	}
	
	public void setMyAdAppCreated(int flag) {
		try {
			getIntf().getEditor().putInt(m_show_my_ad_app_created, flag);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}	
	
	/**
	 * Defaults to 1, while the other int flags here default to 0.
	 */
	public int getShowBannerInChina() {
		return getIntf().getDevicePrefs().getInt(m_show_banner_in_china, 1);
	}
	
	public void setShowBannerInChina(int flag) {
		try {
			getIntf().getEditor().putInt(m_show_banner_in_china, flag);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}	
	
	/**
	 * The string settings from here on default to "" rather than null.
	 */
	public String getShowMyAdAddress() {
		return getIntf().getDevicePrefs().getString(m_show_my_ad_address, "");
	}
	
	public void setShowMyAdAddress(String address) {
		try {
			getIntf().getEditor().putString(m_show_my_ad_address, address);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}
	
	public String getShowMyAdText() {
		return getIntf().getDevicePrefs().getString(m_show_my_ad_text, "");
	}
	
	public void setShowMyAdText(String text) {
		try {
			getIntf().getEditor().putString(m_show_my_ad_text, text);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}	
	
	public String getShowMyAdWeekDays() {
		return getIntf().getDevicePrefs().getString(m_show_my_ad_week_days, "");
	}
	
	public void setShowMyAdWeekDays(String weekDays) {
		try {
			getIntf().getEditor().putString(m_show_my_ad_week_days, weekDays);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}

	/**
	 * The stored value is a comma-separated list of integers. With "1,3,5", day 3 gives true and
	 * day 4 gives false. An entry that fails to parse, such as " 3" with a space, throws; the loop
	 * stops, and the method returns false even if a later entry would match.
	 */
	public boolean withinShowMyAdWeekDays(int curWeekDay) {
		String showMyAdWeekDays = getShowMyAdWeekDays();
		if (Utils.isStringEmpty(showMyAdWeekDays)) {
			return false;
		}
				
		String[] weekDays = showMyAdWeekDays.split(",");
		// split drops trailing empty strings, so a stored value of only commas, such as ",",
		// yields an empty array.
		if (weekDays.length == 0) {
			return false; 
		}
		
		try {
			for (String weekDayStr : weekDays) {
				int weekDay = Integer.parseInt(weekDayStr);
				if (curWeekDay == weekDay) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.w("audit", e.getMessage());
		}
		
		return false; 
	}	
	
	public String getShowMyAdAppName() {
		return getIntf().getDevicePrefs().getString(m_show_my_ad_app_name, "");
	}
	
	public void setShowMyAdAppName(String appName) {
		try {
			getIntf().getEditor().putString(m_show_my_ad_app_name, appName);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}	
	
	private String getShowMyAdPrivAppNames() {
		return getIntf().getDevicePrefs().getString(m_show_my_ad_priv_app_names, "");
	}

	/**
	 * "a,b" gives [a, b]. The list from Arrays.asList is fixed-size, so callers cannot add or
	 * remove; only the empty fallback is a growable ArrayList.
	 */
	public List<String> getShowMyAdPrivAppNameList() {
		List<String> list = new ArrayList<String>();
		String myAdPrivAppNames = getShowMyAdPrivAppNames();
		if (!Utils.isStringEmpty(myAdPrivAppNames)) {
			String[] listArray = myAdPrivAppNames.split(",");
			if (listArray.length != 0) {
				list = Arrays.asList(listArray); 
			}
		}
		
		return list;
	}
	
	public void setShowMyAdPrivAppNames(String appNames) {
		try {
			getIntf().getEditor().putString(m_show_my_ad_priv_app_names, appNames);
			getIntf().getEditor().commit();
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}	
	
	public int getAccessCount() {
		return getIntf().getDevicePrefs().getInt(m_access_count, 0);
	}
	
	/**
	 * The count arrives as text. A value that is not a number is logged and nothing is stored. The
	 * sharing count resets to 0 when the stored count is a multiple of 5: "10" and "0" reset it,
	 * "7" does not.
	 */
	public void saveAccessCount(String count) {
		try {
			int countInt = Integer.parseInt(count);
			getIntf().getEditor().putInt(m_access_count, countInt);
			getIntf().getEditor().commit();
			
			if (countInt % 5 == 0) {
				resetSharingCount();
			}
		} catch (Exception e) {
			Log.e("audit", e.getMessage());
		}
	}
	
	public int getSharingCount() {
		return getIntf().getDevicePrefs().getInt(m_sharing_count, 0);
	}
	
	/**
	 * Read-modify-write: the stored value plus one, starting from 0.
	 */
	public void increaseSharingCount() {
		int shareCount = getSharingCount();
		getIntf().getEditor().putInt(m_sharing_count, shareCount + 1);
		getIntf().getEditor().commit();
	}
	
	public void resetSharingCount() {
		getIntf().getEditor().putInt(m_sharing_count, 0);
		getIntf().getEditor().commit();
	}	
	
	public int getRatingCount() {
		return getIntf().getDevicePrefs().getInt(m_rating_count, 0);
	}
	
	/**
	 * Counts up the same way as increaseSharingCount, from a default of 0.
	 */
	public void increaseRatingCount() {
		int ratingCount = getRatingCount();
		getIntf().getEditor().putInt(m_rating_count, ratingCount + 1);
		getIntf().getEditor().commit();
	}
	
	public void resetRatingCount() {
		getIntf().getEditor().putInt(m_rating_count, 0);
		getIntf().getEditor().commit();
	}	
}
