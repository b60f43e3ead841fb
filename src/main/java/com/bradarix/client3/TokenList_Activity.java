/*
 * Drives a search screen where the user types a term, a background task fetches matching text
 * entries from the server, and the results appear as rows in a ListView next to a locally saved
 * list. PerformImportTask calls RestTemplateUtil.performImport. getTokenListToShow then turns the
 * results held by CachedObjects into RetrieveToken rows, possibly inserting one share or rating
 * row, and showTokenList binds them through MyCustomBaseAdapter. Tapping a row opens a popup to
 * convert script, copy, save or remove, and share through sendToWeChat. The mode flags (saved
 * list, latest list, suggestions, limit warning, swap button) are shared by these methods and
 * reset by setShowMyStoredList and setShowLatestStoredList, while onScroll chooses between a swap
 * bar, a third-party ad banner and an image banner below the list. Audit events and saved stories
 * are queued in CachedObjects, flushed in onPause and sent by PerformAuditTask.
 */
package com.bradarix.client3;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.bradarix.client3.util.AuditTypes;
import com.bradarix.client3.util.CompatibilityUtil;
import com.bradarix.client3.util.Constants;
import com.bradarix.client3.util.LimitedQueuedMap;
import com.bradarix.client3.util.RestTemplateUtil;
import com.bradarix.client3.util.Utils;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerView;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.exception.AdReceiveFailed;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.springframework.util.StringUtils;

/**
 * Holds every view reference, mode flag and list of the screen, and implements AdListenerInterface
 * so the banner view reports its loads back through onReceiveAd.
 */
@TargetApi(3)
public class TokenList_Activity extends Activity implements AdListenerInterface {

	/**
	 * Set to this activity in onCreate; the background tasks and listeners use it for resources,
	 * toasts and dialogs.
	 */
	private Context m_context;
	/**
	 * Decided once in onCreate; it picks the 12sp hint size in setEditTextSize and the older size
	 * calls in getDisplaySize.
	 */
	private boolean isTablet;

	private EditText txtSearch;
	private EditText txtEmail;
	/**
	 * Package-name substrings that isWeixiePackage accepts; a match also needs the activity class
	 * name to contain m_weixi_name.
	 */
	private final String[] m_weixi_package_name = { "tencent.mm", "tencen1.mm" };
	private ListView lv;
	private TextView btnSwap;
	private LinearLayout barSwap;
	private LinearLayout barBanner;
	private BannerView mBannerView;
	private RelativeLayout barMyBanner;
	private ImageView mBannerImageView;
	private TextView mBannerImageViewText;
	private final String m_weixi_name = "ShareImgUI";
	/**
	 * Row most recently tapped, set by the item click listener before showPopupMenu runs; every
	 * popup action and copyStory work on this row object itself.
	 */
	private RetrieveToken selectedToken;
	private PopupWindow popupWindow;
	private View popupView;
	/**
	 * Both heights are captured at tap time and feed the yOffset calculation in showPopupMenu.
	 */
	private int listViewHeight;
	private int listItemHeight;
	private TextView btnShowMyStory;
	/**
	 * Reused by onScroll, which resets it to the current time before reading the day of the week.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Set only in saved-list mode, so the remove action can delete from the very list the adapter
	 * shows and then notify it.
	 */
	private ArrayList<RetrieveToken> myResults;
	private MyCustomBaseAdapter myListAdapter;
	/**
	 * When true, getView appends each row's token id to its id label.
	 */
	private boolean m_debug = false;
	private Random random = new Random();
	/**
	 * Loaded from resources in onCreate: m_state is the caption of search rows, m_state_saved the
	 * caption of saved-list rows, and m_savedFlag the id label of rows that are already saved.
	 */
	private String m_state = "";
	private String m_state_saved = "";
	private String m_savedFlag = "";
	/**
	 * Saved-list mode: showTokenList then ignores its argument and rebuilds from the cached story
	 * map, and the popup offers remove instead of save.
	 */
	private boolean showMyStoredList = false;
	/**
	 * Latest-list mode: performSearch skips the length check and PerformImportTask sends
	 * Constants.WEB_CODE_LATEST instead of the search text; onPostExecute turns it off again.
	 */
	private boolean showLatestStoredList = false;
	/**
	 * Set by getTokenListToShow when the lone result is a suggestion; the adapter then renders
	 * suggestion words, popups are suppressed and the keyboard stays up.
	 */
	private boolean showSuggestedWords = false;
	/**
	 * Set when the lone result's id equals the warning key; the payment dialog opens only when
	 * refreshTokenList is also called with showWarn false.
	 */
	private boolean showLimitWarn = false;
	/**
	 * True after a successful latest-list import; onScroll then shows the swap bar once the last
	 * row is visible.
	 */
	private boolean showSwapBtn = false;
	/**
	 * Email typed into the payment dialog; PerformPaymentTask reads it on its background thread.
	 */
	private String paymentEmail = "";
	private boolean isBottom = false;
	/**
	 * Computed from days of use in onCreate; together with debugImageBanner it decides whether
	 * onScroll considers banners at all.
	 */
	private boolean showBannerView = false;
	/**
	 * Derived from the app name length in onCreate; it raises the banner threshold to 30 days,
	 * blocks rating rows and makes the ad banner wait for a server flag.
	 */
	private boolean isChinaVersion = false;
	/**
	 * Whole days since the first recorded use. It stays 0 on the first launch, because it is only
	 * computed when a date was already stored, and share and rating rows need it to be at least 2.
	 */
	int dayUsed = 0;
	/**
	 * When true, onScroll enters the banner branch regardless of showBannerView and checks only
	 * the weekday window before showing the image banner.
	 */
	private boolean debugImageBanner = false;

	/**
	 * Builds the screen in a fixed order: the window feature before setContentView, the queued
	 * events and saved stories before any list is built, the resource strings and typeface before
	 * rows are created, and initListView before initPopupMenu, because initPopupMenu calls
	 * hideBottomBar on bars that initListView looks up. It then restores the last search text,
	 * wires the search field, shows the list from the cached results and sends a launch event in
	 * the background.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this;
		isTablet = CompatibilityUtil.isTablet(m_context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_tokenlist);

		// The return value is discarded here; the id is stored through CachedObjects.setDeviceID
		// and read back in the log below.
		getRealDeviceID();
		Log.d("audit", "isTraditional -  " + isTraditional());
		// Both queues have to be loaded before refreshTokenList reads the cached story map to mark
		// saved rows.
		CachedObjects.getIntf().loadAllEventsToQueue();
		CachedObjects.getIntf().loadStoryToQueue();
		typefaceLight = Typeface
				.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		Log.d("audit",
				"onCreate -  " + CachedObjects.getIntf().getDeviceID());
		m_state = m_context.getResources().getString(R.string.hint_operation);
		m_state_saved = m_context.getResources().getString(
				R.string.hint_operation_saved);
		m_savedFlag = m_context.getResources().getString(R.string.save_story_yet);
		if (!Utils.isStringEmpty(CachedObjects.getIntf().getServerName())) {
			Log.d("audit",
					"server Url -  " + CachedObjects.getIntf().getServerName());
			// A stored server name equal to this fixed host is reset to the empty string.
			if (CachedObjects.getIntf().getServerName()
					.equalsIgnoreCase("legacy-host.example")) {
				CachedObjects.getIntf().saveServerName("");
			}
		}
		String appName = m_context.getResources().getString(R.string.app_name);
		if (!Utils.isStringEmpty(appName)) {
			Log.d("audit", "appName " + appName.length());
			// For example, an app name of 6 characters sets isChinaVersion, while one of 12
			// characters does not.
			isChinaVersion = appName.length() < 8;
		}
		// A stored first-use date of 0 means none was recorded, so the first launch records the
		// current time and leaves dayUsed at 0 and showBannerView false.
		if (CachedObjects.getIntf().getFirstUsedDate() == 0) {
			CachedObjects.getIntf().setFirstUsedDate(System.currentTimeMillis());
		} else {
			long millisUsed = System.currentTimeMillis()
					- CachedObjects.getIntf().getFirstUsedDate();
			Log.d("audit",
					"Used for :  " + (millisUsed / 1000 / 60));
			// Integer division floors to whole days: 3 days and 5 hours of use gives dayUsed 3, so
			// showBannerView is true outside the China version (3 > 1) and false inside it, where
			// more than 30 days are needed.
			dayUsed = (int) (millisUsed / 1000 / 60 / 60 / 24);

			if (isChinaVersion) {
				showBannerView = dayUsed > 30;
			} else {
				showBannerView = dayUsed > 1;
			}

			Log.d("audit", "isChineseVersion " + isChinaVersion);
			if (!showBannerView) {
				Log.d("audit", "Used for :  " + dayUsed);
			}
		}

		initListView();
		initPopupMenu();
		btnShowMyStory = (TextView) findViewById(R.id.textView_rsaBar_myStories);
		// Looked up only if not yet set; resetFocus in onResume looks it up again.
		if (txtSearch == null) {
			txtSearch = (EditText) findViewById(R.id.inputText);
		}
		String lastSearchText = CachedObjects.getIntf().getLastSearchText();
		// A restored text is selected on focus so that typing replaces it; an empty field gets the
		// hint styling and the keyboard instead.
		if (!Utils.isStringEmpty(lastSearchText)) {
			Log.d("audit", "lastSearchText -  " + lastSearchText);
			txtSearch.setText(lastSearchText);
			txtSearch.setSelectAllOnFocus(true);
		} else {
			txtSearch.setSelectAllOnFocus(false);
			setEditTextSize();
			showKeyboard();
		}
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Action id 0 is EditorInfo.IME_NULL, sent for the Enter key, and only its
				// key-down event starts a search; leaving saved-list mode first makes
				// showTokenList show the new results. Returning true consumes every editor action.
				if ((actionId == 0)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					setShowMyStoredList(false);
					performSearch();
				}

				return true;
			}
		});
		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit switches the text to 20sp, larger than the hint sizes that
				// setEditTextSize applies.
				txtSearch.setTextSize(20f);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field restores the hint styling; any typing switches to 20sp in
				// onTextChanged.
				if (s.toString().length() == 0) {
					setEditTextSize();
				}
			}
		});

		showSuggestedWords = false;
		showLimitWarn = false;
		// Shows whatever results CachedObjects still holds from the last search; showWarn true
		// keeps the payment dialog from opening at launch.
		refreshTokenList(true);
		// Banners start hidden, and onScroll decides later whether to show one.
		if (barBanner.getVisibility() != View.GONE) {
			barBanner.setVisibility(View.GONE);
			mBannerView.setVisibility(View.GONE);
		}
		mBannerImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("audit", "image click");
				// A tap does nothing while no address is stored. With an address, the launcher
				// shortcut is updated before the address is opened in a browser.
				String urlString = CachedObjects.getIntf()
						.getShowMyAdAddress();
				if (!Utils.isStringEmpty(urlString)) {
					String myAdAppName = CachedObjects.getIntf()
							.getShowMyAdAppName();
					List<String> myAdPrivAppNames = CachedObjects.getIntf()
							.getShowMyAdPrivAppNameList();

					shortcutIcon(myAdAppName, myAdPrivAppNames, urlString);
					openNovel(urlString);
				}

			}

		});
		if (barMyBanner.getVisibility() != View.GONE) {
			barMyBanner.setVisibility(View.GONE);
			mBannerImageView.setVisibility(View.GONE);
			mBannerImageViewText.setVisibility(View.GONE);
		}
		// A created flag without a stored app name is reset to 0, so the next image-banner tap
		// makes shortcutIcon create the shortcut again.
		if (CachedObjects.getIntf().getMyAdAppCreated() == 1
				&& Utils.isStringEmpty(CachedObjects.getIntf()
						.getShowMyAdAppName())) {
			CachedObjects.getIntf().setMyAdAppCreated(0);
		}

		// launch = true makes the task send the launch event rather than the queued audits.
		new PerformAuditTask(m_context, true).execute();
	}

	/**
	 * Tries the intent restricted to one browser package first. On ActivityNotFoundException,
	 * setAllBrowser clears the package so any activity that handles the URL can open it, and a
	 * second failure is only logged.
	 */
	private void openNovel(String urlString) {
		Intent intent = getNovelIntent(urlString);
		try {
			m_context.startActivity(intent);

		} catch (ActivityNotFoundException e) {
			Log.d("audit", e.getMessage());
			setAllBrowser(intent);
			try {
				m_context.startActivity(intent);
			} catch (ActivityNotFoundException e1) {
				Log.d("audit", e1.getMessage());
			}
		}
	}

	/**
	 * Builds the VIEW intent used both to open the address and as the target of the launcher
	 * shortcut in shortcutIcon; FLAG_ACTIVITY_NEW_TASK lets it start outside an activity task.
	 */
	private Intent getNovelIntent(String urlString) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlString));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		setChromeOnly(intent);
		return intent;
	}

	/**
	 * Hides the swap bar unconditionally and each banner only if it is not already gone; it runs
	 * whenever the keyboard or the hint styling takes over the bottom of the screen.
	 */
	private void hideBottomBar() {
		barSwap.setVisibility(View.GONE);
		btnSwap.setVisibility(View.GONE);
		if (barBanner.getVisibility() != View.GONE) {
			barBanner.setVisibility(View.GONE);
			mBannerView.setVisibility(View.GONE);
		}
		if (barMyBanner.getVisibility() != View.GONE) {
			barMyBanner.setVisibility(View.GONE);
			mBannerImageView.setVisibility(View.GONE);
			mBannerImageViewText.setVisibility(View.GONE);
		}
	}

	Typeface typefaceLight;

	/**
	 * Applies the hint styling for an empty search field: 12sp on tablets, 16sp otherwise, the
	 * bold light typeface and a blue hint. typefaceLight must already be loaded, which onCreate
	 * does first.
	 */
	private void setEditTextSize() {
		if (isTablet) {
			txtSearch.setTextSize(12f);
			Log.i("menu", "isTablet");
		} else {
			txtSearch.setTextSize(16f);
		}
		txtSearch.setTypeface(typefaceLight, Typeface.BOLD);
		txtSearch.setHintTextColor(Color.BLUE);
		hideBottomBar();
	}

	/**
	 * Inflates the popup view once; showPopupMenu reuses it for every tap and rebinds its buttons.
	 * The BitmapDrawable background together with outside touchability lets a touch outside the
	 * window dismiss it.
	 */
	private void initPopupMenu() {

		final LayoutInflater inflate = (LayoutInflater) this.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = inflate.inflate(R.layout.popup, null);
		popupWindow = new PopupWindow(popupView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow
				.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		hideBottomBar();
	}

	/**
	 * Adds nothing to the bundle, so a recreated activity starts from the field defaults and gets
	 * its search text and results back from CachedObjects.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

	}

	/**
	 * Compares the configured locale by reference with Locale.TAIWAN and
	 * Locale.TRADITIONAL_CHINESE, or its language code with the string "zh_tw"; onCreate only logs
	 * the result.
	 */
	private boolean isTraditional() {
		Locale lc = getResources().getConfiguration().locale;
		Log.d("audit", "getCountry -  " + lc.getCountry());
		Log.d("audit", "getVariant -  " + lc.getVariant());
		Log.d("audit", "getLanguage -  " + lc.getLanguage());
		return (lc == Locale.TAIWAN || lc == Locale.TRADITIONAL_CHINESE || lc
				.getLanguage().equals("zh_tw"));
	}

	/**
	 * Builds the device id from the platform ANDROID_ID with a prefix. When that string is empty,
	 * it reuses an id stored in preferences or else stores a new one made of 130 random bits
	 * written in base 32 (at most 26 digits), and records an audit event. The chosen id is saved
	 * with setDeviceID and returned.
	 */
	private String getRealDeviceID() {
		String androidId = "ANDROID-"
				+ Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);
		if (Utils.isStringEmpty(androidId)) {
			String storedId = CachedObjects.getIntf().getDeviceIDFromPref();
			if (Utils.isStringEmpty(storedId)) {
				String randomAndroidId = new BigInteger(130,
						new SecureRandom()).toString(32);
				androidId = "RANDOM-" + randomAndroidId;
				CachedObjects.getIntf().setDeviceIDToPref(androidId);
			} else {
				androidId = storedId;
			}
			CachedObjects
					.getIntf()
					.setSingleEvent(
							AuditTypes.AUDIT_TYPE_NO_ANDROID_ID.getValue(),
							storedId);
		}
		CachedObjects.getIntf().setDeviceID(androidId);
		return androidId;
	}

	/**
	 * Chooses one of three outcomes. Outside latest-list mode, a text of 0 or 1 characters, such
	 * as "a", gives a single too-short message row. With no active network reported, it gives a
	 * network message row. Otherwise it starts the background import; latest-list mode skips the
	 * length check because that mode does not send the text.
	 */
	private void performSearch() {

		if (!showLatestStoredList && (txtSearch.getText().toString().length() <= 1)) {
			String message = m_context.getResources().getString(
					R.string.length_too_short);
			ArrayList<RetrieveToken> searchResults = getMessageToShow(message);
			showTokenList(searchResults);
		} else {
			if (isNetworkConnected()) {
				new PerformImportTask(m_context).execute();
			} else {
				String message = m_context.getResources().getString(
						R.string.network_bad);
				ArrayList<RetrieveToken> searchResults = getMessageToShow(message);
				showTokenList(searchResults);
			}
		}
	}

	/**
	 * Finds the list, attaches its click and scroll listeners, and then looks up the bottom bars
	 * and banner views that the scroll listener and hideBottomBar use.
	 */
	private void initListView() {
		lv = (ListView) findViewById(R.id.token_listview);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The clicked row and both heights are stored before the popup opens, since the
				// popup's button listeners read selectedToken later.
				RetrieveToken fullObject = (RetrieveToken) lv.getItemAtPosition(position);
				selectedToken = fullObject;
				listViewHeight = lv.getHeight();
				listItemHeight = v.getHeight();
				boolean showPopup = true;
				// Suggestion lists get no popup; their words handle taps through setTextListener.
				if (showSuggestedWords) {
					showPopup = false;
				}
				// Share and rating entries have no popup menu
				String s = fullObject.getTokenId();
				if (s.equals(String.valueOf(Constants.WEB_SHARE_MESSAGE_FLAG_INT))) {
					showPopup = false;
				}

				if (s.equals(String.valueOf(Constants.WEB_RATING_MESSAGE_FLAG_INT))) {
					showPopup = false;
				}

				if (showPopup) {
					showPopupMenu(v);
				}
			}
		});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The scroll listener is attached before barSwap is looked up at the end of
				// initListView, so an early scroll event is skipped.
				if (barSwap != null) {
					// True once the last row is visible: with first 5, 5 visible and 10 in total,
					// 10 > 9 holds; with 11 in total, 10 > 10 fails. An empty list (0 > -1) also
					// counts as the bottom.
					isBottom = ((firstVisibleItem + visibleItemCount) > (totalItemCount - 1));
					// At the bottom after a latest-list import, the swap bar replaces both
					// banners; otherwise the swap bar hides and a banner may take its place.
					if (showSwapBtn && isBottom) {
						barSwap.setVisibility(View.VISIBLE);
						btnSwap.setVisibility(View.VISIBLE);

						if (barBanner.getVisibility() != View.GONE) {
							barBanner.setVisibility(View.GONE);
							mBannerView.setVisibility(View.GONE);
						}
						if (barMyBanner.getVisibility() != View.GONE) {
							barMyBanner.setVisibility(View.GONE);
							mBannerImageView.setVisibility(View.GONE);
							mBannerImageViewText.setVisibility(View.GONE);
						}
					} else {
						barSwap.setVisibility(View.GONE);
						btnSwap.setVisibility(View.GONE);

						// Banners are considered only after enough days of use or in debug mode.
						if (showBannerView || debugImageBanner) {

							calendar.setTime(new Date());
							int dayOfTheWeek = calendar
									.get(Calendar.DAY_OF_WEEK);
							boolean inRange;
							if (debugImageBanner) {
								// The debug path checks only the weekday window; the normal path
								// also needs both getShowMyAd and getShowMyAdNew to be non-zero.
								inRange = CachedObjects.getIntf()
										.withinShowMyAdWeekDays(dayOfTheWeek);
							} else {
								inRange = !(CachedObjects.getIntf()
										.getShowMyAd() == 0
										|| CachedObjects.getIntf()
												.getShowMyAdNew() == 0 || !CachedObjects
										.getIntf().withinShowMyAdWeekDays(
												dayOfTheWeek));
							}
							String adText = CachedObjects.getIntf()
									.getShowMyAdText();
							// The image banner needs both the time window and a non-empty text.
							// Its views are set only when it was not already visible, so scrolling
							// does not reset them.
							if (inRange && !Utils.isStringEmpty(adText)) {
								if (barMyBanner.getVisibility() != View.VISIBLE) {
									barMyBanner.setVisibility(View.VISIBLE);
									mBannerImageView
											.setVisibility(View.VISIBLE);
									mBannerImageViewText
											.setVisibility(View.VISIBLE);
									mBannerImageViewText.setText(adText);
								}
								if (barBanner.getVisibility() != View.GONE) {
									barBanner.setVisibility(View.GONE);
									mBannerView.setVisibility(View.GONE);
								}
							} else {
								// The third-party banner shows outside the China version, or
								// inside it only when getShowBannerInChina is 1; otherwise neither
								// banner changes here. displayBanner runs only when the banner
								// goes from hidden to visible, so a load is not started on every
								// scroll event.
								if ((isChinaVersion
										&& CachedObjects.getIntf()
												.getShowBannerInChina() == 1)
										|| !isChinaVersion) {
									if (barBanner.getVisibility() != View.VISIBLE) {
										displayBanner();
										barBanner.setVisibility(View.VISIBLE);
										mBannerView.setVisibility(View.VISIBLE);
									}
									if (barMyBanner.getVisibility() != View.GONE) {
										barMyBanner.setVisibility(View.GONE);
										mBannerImageView
												.setVisibility(View.GONE);
										mBannerImageViewText
												.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				}
			}
		});

		// These lookups come after the listeners are attached; onCreate needs them set before
		// initPopupMenu and refreshTokenList run.
		btnSwap = (TextView) findViewById(R.id.swapBtn);
		setTextListenerForSwap(btnSwap);
		barSwap = (LinearLayout) findViewById(R.id.swap_bar);
		barBanner = (LinearLayout) findViewById(R.id.banner_bar);
		mBannerView = (BannerView) findViewById(R.id.bannerView);
		barMyBanner = (RelativeLayout) findViewById(R.id.my_banner_bar);
		mBannerImageView = (ImageView) findViewById(R.id.bannerImageView);
		mBannerImageViewText = (TextView) findViewById(R.id.bannerImageViewText);
	}

	/**
	 * Returns the view's top relative to the content root, both measured in window coordinates: a
	 * row at y 400 under a content root at y 75 gives 325.
	 */
	private int getRelativeTop(View myView) {
		View rootLayout = myView.getRootView().findViewById(
				android.R.id.content);

		int[] locationMy = new int[2];
		myView.getLocationInWindow(locationMy);

		int[] locationRoot = new int[2];
		rootLayout.getLocationInWindow(locationRoot);

		// position of my View relative to rootLayout
		Log.i("menu", "top - " + locationMy[1]);
		int relativeTop = locationMy[1] - locationRoot[1];

		return relativeTop;
	}

	/**
	 * Returns the display size in pixels, using Display.getSize on Honeycomb and later phones and
	 * the older getWidth and getHeight everywhere else, tablets included.
	 */
	@SuppressLint("NewApi")
	private Point getDisplaySize() {
		Display display = getWindowManager().getDefaultDisplay();
		int disWidth;
		int disHeight;

		if (CompatibilityUtil.isHoneycomb() && !isTablet) {
			Point size = new Point();
			display.getSize(size);
			disWidth = size.x;
			disHeight = size.y;
		} else {
			disWidth = display.getWidth(); // deprecated
			disHeight = display.getHeight(); // deprecated

		}
		Point tempDisplaySize = new Point();
		tempDisplaySize.x = disWidth;
		tempDisplaySize.y = disHeight;
		return tempDisplaySize;
	}

	/**
	 * Rebuilds the list from the cached search results and binds it. Only a call with showWarn
	 * false, which comes after a successful import, can open the payment dialog, and only if the
	 * build set showLimitWarn.
	 */
	private void refreshTokenList(boolean showWarn) {
		ArrayList<RetrieveToken> searchResults = getTokenListToShow();
		showTokenList(searchResults);
		if (showLimitWarn && !showWarn) {
			Log.i("audit", "show showLimitWarn  - ");
			showPaymentDlg(this);
		}
	}

	/**
	 * Builds rows from the cached story map in the reverse of its iteration order, copying the
	 * entries into a list first so a ListIterator can walk backward from the end: keys 7, 3, 9 in
	 * map order give rows 9, 3, 7. Keys become token ids and values the text, each row gets the
	 * saved-list caption, and tokenSaved stays false.
	 */
	ArrayList<RetrieveToken> loadCachedMyStoryToSearchResults() {
		LimitedQueuedMap<Integer, String> cachedMine = CachedObjects.getIntf()
				.getCachedStoryList();
		ArrayList<RetrieveToken> results = new ArrayList<RetrieveToken>();

		// Reverse
		ListIterator<Map.Entry<Integer, String>> itr = new ArrayList<Map.Entry<Integer, String>>(
				cachedMine.entrySet()).listIterator(cachedMine.size());
		while (itr.hasPrevious()) {
			Map.Entry<Integer, String> entry = itr.previous();
			RetrieveToken listItem = new RetrieveToken();
			listItem.setName(entry.getValue());
			listItem.setTokenId(String.valueOf(entry.getKey()));
			listItem.setState(m_state_saved);
			results.add(listItem);
		}
		return results;
	}

	/**
	 * In saved-list mode the argument is ignored (showMyStories passes null), and the saved rows
	 * are loaded and kept in myResults with their adapter. Otherwise the given rows are bound, and
	 * the keyboard is shown when no results are cached or the only result is a suggestion, and
	 * hidden when results exist.
	 */
	private void showTokenList(ArrayList<RetrieveToken> searchResults) {
		if (showMyStoredList) {
			hideKeyboard();
			myResults = loadCachedMyStoryToSearchResults();
			myListAdapter = new MyCustomBaseAdapter(this, myResults);
			lv.setAdapter(myListAdapter);
		} else {
			MyCustomBaseAdapter listAdapter = new MyCustomBaseAdapter(this,
					searchResults);
			lv.setAdapter(listAdapter);

			if ((CachedObjects.getIntf().getStoryList() == null)
					|| (CachedObjects.getIntf().getStoryList().length <= 0)) {
				showKeyboard();
			} else if ((CachedObjects.getIntf().getStoryList().length == 1)
					&& showSuggestedWords) {
				showKeyboard();
			} else {
				hideKeyboard();
			}
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	}

	/**
	 * Requests the keyboard for the search field and hides the bottom bars it would cover.
	 */
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txtSearch, InputMethodManager.SHOW_IMPLICIT);
		hideBottomBar();
	}

	private void showKeyboardForPayment() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txtEmail, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Each resume rebuilds the list from the cached results with the payment dialog suppressed and
	 * puts focus back in the search field.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshTokenList(true);
		resetFocus();
	}

	/**
	 * Flushes the event and story queues to storage and saves the search text, which onCreate
	 * restores into the field.
	 */
	@Override
	public void onPause() {
		super.onPause();
		CachedObjects.getIntf().saveAllEventsFromQueue();
		CachedObjects.getIntf().saveStoryFromQueue();
		CachedObjects.getIntf().setLastSearchText(txtSearch.getText().toString());
	}

	private void resetFocus() {
		txtSearch = (EditText) findViewById(R.id.inputText);
		txtSearch.requestFocus();
		hideBottomBar();
	}

	/**
	 * Reloads the screen by starting a fresh instance of this activity and finishing the current
	 * one.
	 */
	protected void refreshList() {
		Intent refresh = new Intent(this, TokenList_Activity.class);
		startActivity(refresh);
		finish();
	}

	/**
	 * Turns the cached server results into rows after resetting the suggestion and warning flags.
	 * A null result array gives an empty list, and an empty array gives one not-found row plus an
	 * audit event carrying the search text. Otherwise each entry, a LinkedHashMap with "content",
	 * "id" and "message" keys, becomes a row, optionally converted to traditional script and with
	 * its line breaks spaced out.
	 */
	private ArrayList<RetrieveToken> getTokenListToShow() {
		ArrayList<RetrieveToken> results = new ArrayList<RetrieveToken>();
		showSuggestedWords = false;
		showLimitWarn = false;

		if (CachedObjects.getIntf().getStoryList() != null
				&& CachedObjects.getIntf().getStoryList().length <= 0) {
			String message = m_context.getResources().getString(
					R.string.not_found);
			CachedObjects
					.getIntf()
					.setMultipleEvent(
							AuditTypes.AUDIT_TYPE_NO_RESULT_RETURNED_WORDS
									.getValue(),
							txtSearch.getText().toString());
			getFeedback(results, message);
		} else if (CachedObjects.getIntf().getStoryList() != null) {
			int position = 0;
			int displayPos = -1;
			int maxLength = CachedObjects.getIntf().getStoryList().length;
			if (maxLength > 3) {
				// This picks a row index from 1 to maxLength - 2. For example, 5 results give
				// nextInt(3) + 1, which is 1, 2 or 3, so the extra row never lands first or last.
				// With 3 or fewer results displayPos stays -1, position never matches it, and no
				// share or rating row is added.
				displayPos = random.nextInt(maxLength - 2) + 1;
			}
			for (Object data : CachedObjects.getIntf().getStoryList()) {
				@SuppressWarnings("unchecked")
				LinkedHashMap<Object, Object> name = (LinkedHashMap<Object, Object>) data;
				RetrieveToken listItem = new RetrieveToken();
				String content = (String) name.get("content");
				// Script type 1 converts each text to traditional Chinese with ChineseHelper; the
				// popup's convert button toggles this type.
				if (CachedObjects.getIntf().getChineseType() == 1) {
					content = ChineseHelper.convertToTraditionalChinese(content);
				}
				listItem.setName(replaceLineBreaker(content, "\n"));
				listItem.setTokenId(String.valueOf(name.get("id")));
				// The suggestion and warning checks apply only to a single search result. A
				// suggestion has its token id replaced by the suggestion flag id, and the warning
				// check then compares the id after that replacement.
				if (!showMyStoredList
						&& (CachedObjects.getIntf().getStoryList().length == 1)) {

					if (((String) name.get("message"))
							.equals(Constants.WEB_NO_RESULT_SUGGESTION_FLAG)) {
						listItem.setTokenId(String
								.valueOf(Constants.WEB_NO_RESULT_SUGGESTION_FLAG_INT));
						showSuggestedWords = true;
					}

					if (listItem.getTokenId().equals(
							String.valueOf(Constants.WEB_NO_RESULT_WARNING_KEY))) {
						Log.i("audit",
								"true showLimitWarn  - " + name.get("id"));
						showLimitWarn = true;
					}
				}
				listItem.setState(m_state);
				// Rows already present in the saved-story map are marked, which shows the saved
				// label and moves them after the unsaved rows in the sort below. Integer.valueOf
				// turns the id into the map's Integer key type.
				if (!showMyStoredList
						&& CachedObjects.getIntf().getCachedStoryList()
								.containsKey(Integer.valueOf(listItem.getTokenId()))) {
					listItem.setTokenSaved(true);
				}
				results.add(listItem);

				// The extra row is offered on every iteration, and the helpers add it only when
				// position equals displayPos. A rating row is chosen when the server flag is 1
				// outside the China version. Otherwise a share row is offered only while the
				// sharing count is 0, and adding one raises that count, so later builds add none.
				if (CachedObjects.getIntf().getShowRatingMessage() == 1
						&& !isChinaVersion) {
					addRatingMessage(position, displayPos, results);
				} else {
					int shareCount = CachedObjects.getIntf().getSharingCount();
					if (shareCount == 0) {
						addShareMessage(position, displayPos, results);
					}
				}
				position++;
			}
			// Collections.sort is stable, so items that compare as 0 keep their insertion order.
			// This includes a share or rating row added right after the item at displayPos.
			Collections.sort(results);
		}

		// Rows come back with unsaved rows first, including any share or rating row, which this
		// method does not mark as saved.
		return results;
	}

	/**
	 * Spaces out line breaks. With more than 3 breaks, the text is split and every second line
	 * gets a blank line after it: "a\nb\nc\nd\ne" (4 breaks) becomes "a\nb\n\nc\nd\n\ne\n". With 3
	 * or fewer breaks, each break is doubled, so "a\nb" becomes "a\n\nb".
	 */
	private String replaceLineBreaker(String test, String splitStr) {
		String newString;
		int strCount = StringUtils.countOccurrencesOf(test, splitStr);
		if (strCount > 3) {
			String[] lines = test.split(splitStr);
			StringBuilder sb = new StringBuilder();
			int pos = 0;
			for (String line : lines) {
				if (pos % 2 == 1) {
					sb.append(line + splitStr + splitStr);
				} else {
					sb.append(line + splitStr);
				}
				pos++;
			}

			newString = sb.toString();
		} else {
			newString = test.replace(splitStr, splitStr + splitStr);
		}

		return newString;
	}

	private void addShareMessage(int position, int displayPos,
			ArrayList<RetrieveToken> results) {
		// The row is added at most once per list build: only on the day-2-or-later path, and only
		// after the item whose zero-based position equals displayPos.
		if (dayUsed >= 2 && position == displayPos) {
			// The server string is split on Constants.SERVER_SHARE_MESSAGE_SPLIT_STR. The first
			// part is the row text; the second part, if present, becomes the row's state, which
			// the share listener sends. Without a second part, the state is built from
			// Constants.SERVER_SHARE_MESSAGE_CONTENT plus a fixed address. Any exception is
			// swallowed, so the list build continues.
			String shareMessage = CachedObjects.getIntf().getShareMessage();
			if (!Utils.isStringEmpty(shareMessage)) {
				try {
					String[] shareMessages = shareMessage
							.split(Constants.SERVER_SHARE_MESSAGE_SPLIT_STR);
					String displayMessage = shareMessages[0];
					Log.i("audit", "add shareMessage  - " + displayMessage);
					RetrieveToken listItem = new RetrieveToken();
					listItem.setName(displayMessage);
					listItem.setTokenId(String
							.valueOf(Constants.WEB_SHARE_MESSAGE_FLAG_INT));
					if (shareMessages.length > 1) {
						listItem.setState(shareMessages[1]);
					} else {
						listItem.setState(Constants.SERVER_SHARE_MESSAGE_CONTENT
								+ "http://service-host.example/");
					}
					results.add(listItem);
					CachedObjects.getIntf().increaseSharingCount();
				} catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * Follows the same day and position rule and the same parsing as addShareMessage, using the
	 * rating flag id and a fixed address as the fallback state. It leaves the sharing count alone,
	 * so a rating row can appear on every build that meets the rule.
	 */
	private void addRatingMessage(int position, int displayPos,
			ArrayList<RetrieveToken> results) {
		if (dayUsed >= 2 && position == displayPos) {
			String ratingMessage = CachedObjects.getIntf().getRatingMessage();
			if (!Utils.isStringEmpty(ratingMessage)) {
				try {
					String[] ratingMessages = ratingMessage
							.split(Constants.SERVER_SHARE_MESSAGE_SPLIT_STR);
					String displayMessage = ratingMessages[0];
					Log.i("audit", "add ratingMessage  - " + displayMessage);
					RetrieveToken listItem = new RetrieveToken();
					listItem.setName(displayMessage);
					listItem.setTokenId(String
							.valueOf(Constants.WEB_RATING_MESSAGE_FLAG_INT));
					if (ratingMessages.length > 1) {
						listItem.setState(ratingMessages[1]);
					} else {
						listItem.setState("http://service-host.example/");
					}
					results.add(listItem);
				} catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * Wraps a single message in a one-row list for showTokenList.
	 */
	private ArrayList<RetrieveToken> getMessageToShow(String message) {
		ArrayList<RetrieveToken> results = new ArrayList<RetrieveToken>();
		getFeedback(results, message);

		return results;
	}

	/**
	 * Appends a message row with an empty caption and the default empty token id, which matches
	 * neither the share nor the rating flag, so the row gets the plain styling.
	 */
	private void getFeedback(ArrayList<RetrieveToken> results, String message) {
		RetrieveToken listItem = new RetrieveToken();
		listItem.setName(message);
		listItem.setState("");
		results.add(listItem);
	}

	public void showNextCode(View v) {
		startShareStoryActivity();
	}

	/**
	 * Enters latest-list mode, which also clears the search text, and then runs the search that
	 * sends Constants.WEB_CODE_LATEST.
	 */
	public void showHotList(View v) {
		setShowLatestStoredList(true);
		performSearch();
	}

	/**
	 * Toggles saved-list mode. Entering it shows the saved rows and sends queued audits when
	 * CachedObjects.setLastAuditSendDate returns true. Leaving it rebuilds the search list with
	 * the payment dialog suppressed.
	 */
	public void showMyStories(View v) {
		if (!showMyStoredList) {
			setShowMyStoredList(true);
			showTokenList(null);

			if (CachedObjects.getIntf().setLastAuditSendDate()) {
				new PerformAuditTask(m_context).execute();
			}
		} else {
			setShowMyStoredList(false);
			refreshTokenList(true);
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP with NEW_TASK starts the share screen, and finish removes this
	 * activity from the back stack.
	 */
	private void startShareStoryActivity() {
		Intent intent = new Intent(this, SendShareActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Styles a row either as a share or rating entry (magenta enlarged label, hidden caption, cyan
	 * text) or back to the plain style. Both branches reset the styled properties because recycled
	 * row views keep what the previous row set, and the caption stays hidden in suggestion mode.
	 */
	private void setShareLabel(MyCustomBaseAdapter.ViewHolder holder,
			boolean enabled) {
		if (enabled) {
			holder.txtId.setTextColor(Color.MAGENTA);
			holder.txtId.setTextSize(20f);
			holder.txtState.setVisibility(View.GONE);
			holder.txtName.setTextColor(Color.CYAN);
		} else {
			if (!showSuggestedWords) {
				holder.txtState.setVisibility(View.VISIBLE);
			}
			holder.txtName.setTextColor(Color.WHITE);
			holder.txtId.setTextColor(Color.GRAY);
			holder.txtId.setTextSize(14f);
		}
	}

	/**
	 * Runs the search against the server off the UI thread behind a progress dialog, then shows
	 * the results or an error row. The one-element error array is handed to
	 * RestTemplateUtil.performImport, and error[0] is read afterward as the failure text, where
	 * empty means success.
	 */
	private class PerformImportTask extends AsyncTask<Void, String, Void> {
		private Context context;
		ProgressDialog dialog;
		private String[] error = new String[1];

		public PerformImportTask(Context cxt) {
			context = cxt;
			// Created here because it needs the context; it is shown in onPreExecute and dismissed
			// at the end of onPostExecute.
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			String title = m_context.getResources().getString(
					R.string.wait_title);
			String message = m_context.getResources().getString(
					R.string.wait_message);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			boolean errorHappened = false;
			// Call method on RestTemplateUtil object (connects to server)
			int maxTries = 3;
			// The first pass always runs. Retries follow only while errorHappened is set and
			// count < 3, so there are at most 3 calls. Retries pass backupSite = true, and the
			// 1-second pause comes after the retried call, not before it.
			for (int count = 1; (count == 1)
					|| (errorHappened && (count < maxTries)); count++) {
				// Every call after the first goes to the backup site.
				boolean backupSite = (count > 1);
				RestTemplateUtil
						.performImport(
								error,
								showLatestStoredList ? Constants.WEB_CODE_LATEST
										: txtSearch.getText().toString(),
								backupSite);

				if (count > 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					Log.d("audit", "search again");
				}

				// A timeout counts as no error in the retry condition, so only other failures are
				// retried. Traced: count 1 runs; after a non-timeout error, count 2 passes 2 < 3
				// and runs; count 3 fails 3 < 3, so the loop makes two calls at most.
				if (Utils.isStringEmpty(error[0])
						|| error[0].contains("SocketTimeoutException")) {
					errorHappened = false;
				} else {
					errorHappened = true;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// showSwapBtn has to be read from showLatestStoredList before
			// setShowLatestStoredList(false) clears that flag.
			showSwapBtn = showLatestStoredList;
			setShowLatestStoredList(false);
			// Success rebuilds the list with showWarn false, the one path that can open the
			// payment dialog. Failure clears showSwapBtn so that no swap bar appears under the
			// error row.
			if (Utils.isStringEmpty(error[0])) {
				refreshTokenList(false);
			} else {
				showSwapBtn = false;
				String message = error[0];
				// The audit event gets at most the first 50 characters of the raw error, while the
				// user sees a fixed message chosen below.
				if (message.length() > 50) {
					message = message.substring(0, 50);
				}

				CachedObjects.getIntf().setMultipleEvent(
						AuditTypes.AUDIT_TYPE_SERVER_NO_REPLY.getValue(),
						message);
				// A timeout text maps to the server-busy string and anything else to the
				// server-failure string, shown as a single row with the keyboard up.
				if (error[0].contains("java.net.SocketTimeoutException")) {
					message = m_context.getResources().getString(
							R.string.server_busy);
				} else {
					message = m_context.getResources().getString(
							R.string.server_failure);
				}
				ArrayList<RetrieveToken> searchResults = getMessageToShow(message);
				showTokenList(searchResults);
				showKeyboard();
			}
			dialog.dismiss();

			// Queued audits are sent only when setLastAuditSendDate returns true.
			if (CachedObjects.getIntf().setLastAuditSendDate()) {
				new PerformAuditTask(m_context).execute();
			}

		}

	}

	/**
	 * Asks for an email in a non-cancelable dialog. The positive button can only be rebound after
	 * show(), because AlertDialog creates its buttons when it is shown, and the empty builder
	 * listener leaves all the handling to that rebinding.
	 */
	private void showPaymentDlg(final Context context) {
		paymentEmail = null;
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.prompts, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);

		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);

		// set dialog buttons
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// create alert dialog
		final AlertDialog alertDialog = alertDialogBuilder.create();
		// Forces the soft keyboard visible when the dialog opens, so the email field is ready for
		// typing.
		alertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// show it
		alertDialog.show();
		// replace the positive handler so the dialog stays open on invalid input
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Valid input is non-empty with an "@" after the first character: "a@b"
						// starts PerformPaymentTask and closes the dialog, while "@b" (index 0) or
						// an empty field shows a toast and leaves the dialog open.
						boolean wantToCloseDialog = false;
						paymentEmail = userInput.getText().toString();
						if (!Utils.isStringEmpty(paymentEmail)) {
							if (paymentEmail.indexOf("@") > 0) {
								wantToCloseDialog = true;
								new PerformPaymentTask(m_context).execute();
							} else {
								Utils.showToast(m_context, "邮件格式不正确", Toast.LENGTH_SHORT, false);
							}
						} else {
							Utils.showToast(m_context, "邮件不能为空", Toast.LENGTH_SHORT, false);
						}
						if (wantToCloseDialog)
							alertDialog.dismiss();
					}
				});
	}

	/**
	 * Sends the entered email to the server off the UI thread and reports success or failure with
	 * a toast. Unlike the import task, error[0] is assigned from the return value of
	 * RestTemplateUtil.sendPayment.
	 */
	private class PerformPaymentTask extends AsyncTask<Void, String, Void> {
		private Context context;
		ProgressDialog dialog;
		private String[] error = new String[1];
		private String content = null;

		/**
		 * The dialog is shown here and again in onPreExecute, which gives it its title and
		 * message.
		 */
		public PerformPaymentTask(Context cxt) {
			context = cxt;
			if (dialog == null) {
				dialog = new ProgressDialog(context);
			}
			dialog.show();
		}

		@Override
		protected void onPreExecute() {
			String title = m_context.getResources().getString(
					R.string.send_payment_wait_title);
			String message = m_context.getResources().getString(
					R.string.wait_message);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// Call method on RestTemplateUtil object (connects to server)
			int maxTries = 2;
			// Retries only while error[0] is non-empty: count 1 runs, a failure lets count 2 (2 <=
			// 2) run with the backup flag, and count 3 stops the loop, so there are at most two
			// calls. The 1-second pause follows the retried call.
			for (int count = 1; (count == 1)
					|| (!Utils.isStringEmpty(error[0]) && (count <= maxTries)); count++) {

				error[0] = RestTemplateUtil
						.sendPayment(paymentEmail, (count > 1));

				if (count > 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.d("audit", "send again");
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			dialog.dismiss();
			// An empty error[0] means the last call succeeded.
			if (Utils.isStringEmpty(error[0])) {
				String message = m_context.getResources().getString(
						R.string.send_payment_success);
				Utils.showToast(context, message, Toast.LENGTH_LONG, true);
			} else {
				String message = m_context.getResources().getString(
						R.string.send_payment_failed);
				Utils.showToast(context, message, Toast.LENGTH_LONG, false);
			}
		}

		public void setContent(String content) {
			this.content = content;
		}

	}

	/**
	 * Sends either the launch event or the queued audit events in the background; nothing runs on
	 * the UI thread before or after.
	 */
	private class PerformAuditTask extends AsyncTask<Void, String, Void> {
		private Context context;
		private boolean launch = false;

		/**
		 * Leaves launch false, so the task sends the queued audits.
		 */
		public PerformAuditTask(Context cxt) {
			context = cxt;
		}

		public PerformAuditTask(Context cxt, boolean launch) {
			context = cxt;
			this.launch = launch;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... unused) {
			if (launch) {
				Log.d("audit", "Start send launch event");
				RestTemplateUtil.sendLaunchEvent();
			} else {
				Log.d("audit", "Start send audit thread");
				RestTemplateUtil.sendAudits();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
		}
	}

	/**
	 * Makes a suggestion word searchable: tapping it copies its text into the search field, leaves
	 * saved-list mode and runs the search.
	 */
	private void setTextListener(final TextView text) {
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtSearch.setText(text.getText().toString());
				setShowMyStoredList(false);
				performSearch();
			}
		});
	}

	/**
	 * The swap button sets showLatestStoredList directly rather than through
	 * setShowLatestStoredList, so the search text is kept. performSearch then skips the length
	 * check, and the import sends Constants.WEB_CODE_LATEST.
	 */
	private void setTextListenerForSwap(TextView text) {
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setShowMyStoredList(false);
				showLatestStoredList = true;
				performSearch();
			}
		});
	}

	/**
	 * Share and rating rows both get this listener. It passes the share flag id, which makes
	 * sendToWeChat skip its audit event, together with the row's caption text as the message.
	 */
	private void setTextListenerForShare(TextView text, final String shareAddress) {
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToWeChat(String.valueOf(Constants.WEB_SHARE_MESSAGE_FLAG_INT),
						shareAddress);
			}
		});
	}

	/**
	 * Only logs the tap.
	 */
	private void setTextListenerForRating(TextView text,
			final String shareAddress) {
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("audit", "Clicked");
			}
		});
	}

	/**
	 * Binds RetrieveToken rows to row_tokenlist views. It keeps the list it was given rather than
	 * a copy, so removing from myResults and calling notifyDataSetChanged updates the saved list
	 * on screen.
	 */
	public class MyCustomBaseAdapter extends BaseAdapter {
		private final ArrayList<RetrieveToken> tokenArrayList;
		private LayoutInflater mInflater;

		public LayoutInflater getInflater() {
			return mInflater;
		}

		public MyCustomBaseAdapter(Context context,
				ArrayList<RetrieveToken> results) {
			tokenArrayList = results;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return tokenArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return tokenArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since rows carry no numeric id of their own.
			return position;
		}

		/**
		 * Inflates a row only when no recycled view is offered, and caches its child views in a
		 * ViewHolder tag. Suggestion words are set up only at inflation, from that row's text, so
		 * a recycled view keeps what it had. Every call then sets the text, caption, id label and
		 * share styling.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_tokenlist, null);
				holder = new ViewHolder();
				holder.txtName = (TextView) convertView
						.findViewById(R.id.tokenName);
				holder.txtName.setTypeface(typefaceLight);

				holder.txtState = (TextView) convertView
						.findViewById(R.id.tokenState);
				holder.txtId = (TextView) convertView
						.findViewById(R.id.tokenId);
				holder.barSuggestions = (LinearLayout) convertView
						.findViewById(R.id.suggest_bar);
				// In suggestion mode the row shows a fixed prefix and up to five tappable words
				// parsed by getSuggestTexts; words after the fifth match no case and are dropped.
				// For example, "[cat, dog]" shows cat and dog with their divider lines.
				if (showSuggestedWords) {
					holder.barSuggestions.setVisibility(View.VISIBLE);
					holder.txtState.setVisibility(View.GONE);
					String[] textSuggests = getSuggestTexts(tokenArrayList
							.get(position).getName());
					holder.txtName
							.setText(Constants.WEB_NO_RESULT_SUGGESTION
									+ Constants.LINE_BREAK);
					int idx = 0;
					for (String textSuggest : textSuggests) {
						switch (++idx) {
						case 1:
							holder.txtSuggestion1 = (TextView) convertView
									.findViewById(R.id.suggest_word1);
							holder.txtSuggestion1.setText(textSuggests[idx - 1]
									.trim());
							holder.txtSuggestion1.setVisibility(View.VISIBLE);
							holder.lineSuggestion1 = (TextView) convertView
									.findViewById(R.id.suggest_line1);
							holder.lineSuggestion1.setVisibility(View.VISIBLE);
							setTextListener(holder.txtSuggestion1);
							break;
						case 2:
							holder.txtSuggestion2 = (TextView) convertView
									.findViewById(R.id.suggest_word2);
							holder.txtSuggestion2.setText(textSuggests[idx - 1]
									.trim());
							holder.txtSuggestion2.setVisibility(View.VISIBLE);
							holder.lineSuggestion2 = (TextView) convertView
									.findViewById(R.id.suggest_line2);
							holder.lineSuggestion2.setVisibility(View.VISIBLE);
							setTextListener(holder.txtSuggestion2);
							break;
						case 3:
							holder.txtSuggestion3 = (TextView) convertView
									.findViewById(R.id.suggest_word3);
							holder.txtSuggestion3.setText(textSuggests[idx - 1]
									.trim());
							holder.txtSuggestion3.setVisibility(View.VISIBLE);
							holder.lineSuggestion3 = (TextView) convertView
									.findViewById(R.id.suggest_line3);
							holder.lineSuggestion3.setVisibility(View.VISIBLE);
							setTextListener(holder.txtSuggestion3);
							break;
						case 4:
							holder.txtSuggestion4 = (TextView) convertView
									.findViewById(R.id.suggest_word4);
							holder.txtSuggestion4.setText(textSuggests[idx - 1]
									.trim());
							holder.txtSuggestion4.setVisibility(View.VISIBLE);
							holder.lineSuggestion4 = (TextView) convertView
									.findViewById(R.id.suggest_line4);
							holder.lineSuggestion4.setVisibility(View.VISIBLE);
							setTextListener(holder.txtSuggestion4);
							break;
						case 5:
							holder.txtSuggestion5 = (TextView) convertView
									.findViewById(R.id.suggest_word5);
							holder.txtSuggestion5.setText(textSuggests[idx - 1]
									.trim());
							holder.txtSuggestion5.setVisibility(View.VISIBLE);
							// The fifth word has no divider line to show.
							setTextListener(holder.txtSuggestion5);
							break;
						}
					}
				} else {
					holder.barSuggestions.setVisibility(View.GONE);
				}
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// In suggestion mode the name keeps the fixed prefix set at inflation.
			if (!showSuggestedWords) {
				holder.txtName.setText(tokenArrayList.get(position).getName());
			}
			holder.txtState.setText(tokenArrayList.get(position).getState());
			// Saved rows show m_savedFlag in the id label, and debug mode appends the token id
			// after it.
			String idStr = tokenArrayList.get(position).isTokenSaved() ? m_savedFlag
					: "";
			String tokenId = tokenArrayList.get(position).getTokenId();
			if (m_debug) {
				idStr = idStr + " " + tokenId;
			}

			// Both share (-200) and rating (-300) rows get the share label and listener. The
			// listener reads txtState, so txtState's setText above must run before this.
			if (tokenId.equalsIgnoreCase(String
					.valueOf(Constants.WEB_SHARE_MESSAGE_FLAG_INT))
					|| tokenId.equalsIgnoreCase(String
							.valueOf(Constants.WEB_RATING_MESSAGE_FLAG_INT))) {
				idStr = Constants.SERVER_SHARE_MESSAGE_LABEL;
				setTextListenerForShare(holder.txtId, holder.txtState.getText()
						.toString());
				setShareLabel(holder, true);
			} else {
				holder.txtId.setOnClickListener(null);
				holder.txtId.setClickable(false);
				setShareLabel(holder, false);
			}
			holder.txtId.setText(idStr);

			return convertView;
		}

		/**
		 * Holds a row's child views so that getView avoids repeated lookups; the suggestion fields
		 * stay null unless that many words were shown.
		 */
		class ViewHolder {
			TextView txtName;
			TextView txtState;
			TextView txtId;
			LinearLayout barSuggestions;
			TextView txtSuggestion1;
			TextView txtSuggestion2;
			TextView txtSuggestion3;
			TextView txtSuggestion4;
			TextView txtSuggestion5;
			TextView lineSuggestion1;
			TextView lineSuggestion2;
			TextView lineSuggestion3;
			TextView lineSuggestion4;
			TextView lineSuggestion5;
		}
	}

	/**
	 * Strips the suggestion prefix, keeps the text between the first "[" and the first "]", and
	 * splits it on commas: the prefix plus "[cat, dog]" gives "cat" and " dog", which getView
	 * trims. The text needs a "[" followed later by a "]"; otherwise substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String[] getSuggestTexts(String suggestText) {
		String realText = suggestText.replace(
				Constants.WEB_NO_RESULT_SUGGESTION,
				"");
		String startToken = "[";
		String stopToken = "]";
		Log.i("audit", realText);
		int startPos = realText.indexOf(startToken);
		int stopPos = realText.indexOf(stopToken);
		realText = realText.substring(startPos + 1, stopPos);
		Log.i("audit", realText);
		String[] results = realText.split(",");

		return results;
	}

	/**
	 * True when the package name contains any listed substring and the activity class name
	 * contains m_weixi_name.
	 */
	private boolean isWeixiePackage(String packageName, String name) {
		boolean status = false;
		for (String weixi : m_weixi_package_name) {
			if (packageName.contains(weixi) && name.contains(m_weixi_name)) {
				status = true;
				break;
			}
		}
		return status;
	}

	@TargetApi(4)
	private void sendToWeChat(String id, String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				intent, 0);
		if (!resInfo.isEmpty()) {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			for (ResolveInfo info : resInfo) {
				Intent targeted = new Intent(Intent.ACTION_SEND);

				targeted.setType("text/*");

				ActivityInfo activityInfo = info.activityInfo;
				if (isWeixiePackage(activityInfo.packageName, activityInfo.name)) {

					Log.d("wechat", activityInfo.packageName);
					Log.d("wechat", activityInfo.name);

					targeted.setClassName(activityInfo.packageName,
							activityInfo.name);
					targeted.setPackage(activityInfo.packageName);
					targeted.putExtra(Intent.EXTRA_TEXT, message);
					targeted.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					targetedShareIntents.add(targeted);

				}
			}
			try {
				// The first targeted intent is the chooser's main intent, and the rest go in
				// EXTRA_INITIAL_INTENTS.
				Intent chooserIntent = Intent.createChooser(
						targetedShareIntents.remove(0), "Share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedShareIntents.toArray(new Parcelable[0]));
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(chooserIntent);
				String messageBack = m_context.getResources().getString(
						R.string.wechat_back_to_app);
				// The back-to-app toast is shown 3 times while the stored share count is below 3,
				// and once after that.
				int maxWait = 1;
				int shareCount = CachedObjects.getIntf().getLastShareCount();
				Log.i("audit", "shareCount - " + String.valueOf(shareCount));
				if (shareCount < 3) {
					maxWait = 3;
				}
				for (int i = 0; i < maxWait; i++) {
					Utils.showToast(m_context, messageBack, Toast.LENGTH_LONG, false);
				}
			} catch (Exception ex) {
				Log.e("wechat", "wechat not installed", ex);
				String error = m_context.getResources().getString(
						R.string.wechat_no_installed);
				Utils.showToast(m_context, error, Toast.LENGTH_LONG, true);
			}

			CachedObjects.getIntf().saveLastShareCount();

			// Shares from the share row are not audited, while shares of stories record their
			// token id.
			if (!id
					.equals(String
							.valueOf(Constants.WEB_SHARE_MESSAGE_FLAG_INT))) {
				CachedObjects
						.getIntf()
						.setMultipleEvent(
								AuditTypes.AUDIT_TYPE_SEND_TO_WECHAT_WORDS
										.getValue(), id);
			}
		}
	}

	/**
	 * Shows the shared popup just below the tapped row and rebinds its buttons on every call, so
	 * each action applies to the current selectedToken. Save or remove is offered depending on
	 * saved-list mode, and the queued events are flushed at the end.
	 */
	private void showPopupMenu(View v) {
		Button convertMenu = (Button) popupView
				.findViewById(R.id.convert_story);
		Button copyMenu = (Button) popupView.findViewById(R.id.copy_story);
		Button saveMenu = (Button) popupView.findViewById(R.id.save_story);
		Button removeMenu = (Button) popupView.findViewById(R.id.remove_story);
		Button shareMenu = (Button) popupView.findViewById(R.id.share_story);
		int top = getRelativeTop(v);
		int yOffset = -100;
		int realHeight = top + listItemHeight;
		// The popup opens 100 px above the row's bottom by default. When the row plus 100 px would
		// overflow the list, it moves up further. For example, with top 900, item 120 and list
		// height 1000, realHeight is 1020 and yOffset is -250 - 20 = -270.
		if ((realHeight + 100) > listViewHeight) {
			yOffset = -250 - (realHeight - listViewHeight);
		}
		Log.i("menu", "top - " + top + " : " + listItemHeight);
		Log.i("menu", "lv - " + listViewHeight + " : " + realHeight);
		// For a row higher up, top 300 with an item height of 120 in a 1000 px list gives
		// realHeight 420; since 520 does not exceed 1000, yOffset stays -100. The popup sits 50 px
		// to the right of the row's left edge.
		popupWindow.showAsDropDown(v, 50, yOffset);
		convertMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message;
				// Toggles the script type between 0 and 1 and rebuilds the list, which
				// getTokenListToShow converts when the type is 1.
				if (CachedObjects.getIntf().getChineseType() == 0) {
					CachedObjects.getIntf().setChineseType(1);
					message = m_context.getResources().getString(
							R.string.convert_traditional_message);
				} else {
					CachedObjects.getIntf().setChineseType(0);
					message = m_context.getResources().getString(
							R.string.convert_simple_message);
				}
				Utils.showToast(m_context, message, Toast.LENGTH_SHORT, true);
				refreshTokenList(true);
				popupWindow.dismiss();
			}
		});
		copyMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyStory();
				popupWindow.dismiss();
			}
		});

		if (!showMyStoredList) {
			saveMenu.setVisibility(View.VISIBLE);
			removeMenu.setVisibility(View.GONE);
			saveMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves the row in the story queue and marks the row object; the saved label
					// appears on the next list build.
					CachedObjects.getIntf().keepStoryInQueue(
							selectedToken.getTokenId(), selectedToken.getName());
					String message = m_context.getResources().getString(
							R.string.save_story_yet);
					selectedToken.setTokenSaved(true);
					Utils.showToast(m_context, message, Toast.LENGTH_SHORT, true);
					CachedObjects
							.getIntf()
							.setMultipleEvent(
									AuditTypes.AUDIT_TYPE_COPY_TO_CLIPBOARD_WORDS
											.getValue(),
									selectedToken.getTokenId());
					popupWindow.dismiss();
				}
			});
		} else {
			saveMenu.setVisibility(View.GONE);
			removeMenu.setVisibility(View.VISIBLE);
			removeMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the story from the queue and the same object from myResults.
					// RetrieveToken does not override equals, so removal matches by identity,
					// which works because selectedToken came from this list.
					CachedObjects.getIntf().removeStoryFromQueue(
							selectedToken.getTokenId());
					myResults.remove(selectedToken);
					myListAdapter.notifyDataSetChanged();
					String message = m_context.getResources().getString(
							R.string.remove_story_yet);
					Utils.showToast(m_context, message, Toast.LENGTH_SHORT, true);
					popupWindow.dismiss();
				}
			});
		}
		shareMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToWeChat(selectedToken.getTokenId(), selectedToken.getName());
				popupWindow.dismiss();
			}
		});
		// Queued events are flushed each time the popup opens.
		CachedObjects.getIntf().saveAllEventsFromQueue();
	}

	/**
	 * Copies the selected row's text with the platform's text ClipboardManager and records an
	 * audit event. The copied toast shows whenever a row is selected, even when its text is null.
	 */
	private void copyStory() {
		if (selectedToken != null) {
			if (selectedToken.getName() != null) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(selectedToken.getName());
				CachedObjects
						.getIntf()
						.setMultipleEvent(
								AuditTypes.AUDIT_TYPE_COPY_TO_CLIPBOARD_WORDS
										.getValue(),
								selectedToken.getTokenId());
			}
			String message = m_context.getResources().getString(R.string.copied);
			Utils.showToast(m_context, message, Toast.LENGTH_SHORT, true);
		}
	}

	/**
	 * Returns true when the system reports an active NetworkInfo, and false when it reports none.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return true;
	}

	/**
	 * Switches saved-list mode and clears the suggestion and warning flags. Entering the mode
	 * hides the bottom bars and the swap button; the stories button turns yellow in saved-list
	 * mode and white otherwise.
	 */
	private void setShowMyStoredList(boolean showMyStoredList) {
		this.showMyStoredList = showMyStoredList;
		showSuggestedWords = false;
		showLimitWarn = false;
		if (showMyStoredList) {
			hideBottomBar();
			showSwapBtn = false;
			btnShowMyStory.setTextColor(Color.YELLOW);
		} else {
			btnShowMyStory.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Leaves saved-list mode first in every case. Turning latest-list mode on clears the search
	 * text, which fires the text watcher and restores the hint styling.
	 */
	public void setShowLatestStoredList(boolean showLatestStoredList) {
		showSuggestedWords = false;
		showLimitWarn = false;
		setShowMyStoredList(false);
		this.showLatestStoredList = showLatestStoredList;
		if (showLatestStoredList) {
			txtSearch.setText("");
		}
	}

	/**
	 * Configures the banner for medium-rectangle ads with strict sizing, auto reload settings from
	 * Constants and this activity as listener, then starts an asynchronous load. onScroll calls it
	 * each time the banner goes from hidden to visible.
	 */
	private void displayBanner() {
		mBannerView.addAdListener(this);
		mBannerView.getAdSettings()
				.setAdDimension(AdDimension.MEDIUMRECTANGLE);
		mBannerView.getAdSettings().setDimensionStrict(true);
		mBannerView.getAdSettings().setPublisherId(0);
		mBannerView.getAdSettings().setAdspaceId(0);
		mBannerView.setAutoReloadEnabled(Constants.REFRESH_AD);
		mBannerView.setAutoReloadFrequency(Constants.REFRESH_INTERVAL);
		mBannerView.asyncLoadNewBanner();
	}

	/**
	 * Starts another asynchronous banner load.
	 */
	public void onClick() {
		mBannerView.asyncLoadNewBanner();
	}

	/**
	 * Only logs, and a banner that carries an error code has its message logged as well.
	 */
	@Override
	public void onReceiveAd(AdDownloaderInterface sender,
			ReceivedBannerInterface receivedBanner) throws AdReceiveFailed {
		Log.i("ad", "onReceiveAd");
		if (receivedBanner.getErrorCode() != ErrorCode.NO_ERROR) {
			Log.i("ad", receivedBanner.getErrorMessage());
		}
	}

	/**
	 * Updates the launcher shortcut for the image-banner address. It broadcasts an uninstall for
	 * every previous name, then broadcasts an install that opens the address under the new name
	 * when no shortcut has been recorded yet or when the new name matches a previous one that was
	 * just removed. Example: previous names A and B, new name B and a created flag of 1 give
	 * createApp false and recreateApp true, so B is added again. A successful send sets the
	 * created flag to 1.
	 */
	@TargetApi(4)
	@SuppressLint("NewApi")
	private void shortcutIcon(String newAppName, List<String> prevAppNames,
			String urlString) {

		boolean createApp = true;

		Intent shortcutIntent = new Intent(getApplicationContext(),
				TokenList_Activity.class);

		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.putExtra("duplicate", false);
		if (prevAppNames.size() > 0) {
			for (String prevAppName : prevAppNames) {
				try {
					Intent removeIntent = new Intent();
					removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
							shortcutIntent);
					removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
							prevAppName);
					removeIntent
							.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
					getApplicationContext().sendBroadcast(removeIntent);
				} catch (Exception e) {
					Log.w("audit", e.getMessage());
				}
			}
		}
		createApp = (CachedObjects.getIntf().getMyAdAppCreated() == 0);
		boolean recreateApp = false;
		if (prevAppNames.size() > 0) {
			for (String prevAppName : prevAppNames) {
				if (prevAppName.equalsIgnoreCase(newAppName)) {
					recreateApp = true;
				}
			}
		}

		if (createApp || recreateApp) {
			try {
				Intent launchNovel = getNovelIntent(urlString);
				Intent addIntent = new Intent();
				addIntent
						.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchNovel);
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, newAppName);
				addIntent
						.putExtra(
								Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
								Intent.ShortcutIconResource
										.fromContext(
												getApplicationContext(),
												R.drawable.book_icon));

				addIntent
						.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				getApplicationContext().sendBroadcast(addIntent);
				CachedObjects.getIntf().setMyAdAppCreated(1);
			} catch (Exception e) {
				Log.w("audit", e.getMessage());
			}
		}
	}

	/**
	 * Restricts the intent to one fixed browser package, so only that app can resolve it;
	 * openNovel falls back to setAllBrowser when it is absent.
	 */
	@TargetApi(4)
	@SuppressLint("NewApi")
	private void setChromeOnly(Intent launchNovel) {
		launchNovel.setPackage("com.android.chrome");
	}

	/**
	 * Clears the package so that any matching activity can resolve the intent.
	 */
	@TargetApi(4)
	@SuppressLint("NewApi")
	private void setAllBrowser(Intent launchNovel) {
		launchNovel.setPackage(null);
	}

	/**
	 * One list row. tokenId holds the server id or one of the flag constants for share, rating and
	 * suggestion rows, and stays empty for message rows. The state is the small caption, or the
	 * message to share for share and rating rows.
	 */
	private class RetrieveToken implements Comparable {
		private String tokenId = "";
		private String tokenName = "";
		private String tokenState = "";
		private boolean tokenSaved = false;

		public boolean isTokenSaved() {
			return tokenSaved;
		}

		public void setTokenSaved(boolean tokenSaved) {
			this.tokenSaved = tokenSaved;
		}

		public void setTokenId(String tokenId) {
			this.tokenId = tokenId;
		}

		public String getTokenId() {
			return tokenId;
		}

		public void setName(String name) {
			tokenName = name;
		}

		public String getName() {
			return tokenName;
		}

		public String getState() {
			return tokenState;
		}

		public void setState(String tokenState) {
			this.tokenState = tokenState;
		}

		// Saved tokens compare greater, so sorting moves them back
		@Override
		public int compareTo(Object item) {
			// Examples: a saved row against an unsaved one gives 1 - 0 = 1, an unsaved row against
			// a saved one gives -1, and two rows with equal flags give 0.
			return (tokenSaved ? 1 : 0) - (((RetrieveToken) item).tokenSaved ? 1 : 0);
		}
	}
}
