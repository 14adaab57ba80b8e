package com.meldelix.sdk.msc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldelix.sdk.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Custom widget to show the XPromo button, including the appropriate graphics and the count bubble.
 */
public class XPromoButton extends FrameLayout
								 implements XPromoCountListener, XPromoBadgeCountListener {

	private static final String TAG = XPromoButton.class.getSimpleName();
	
	public static final int BUTTON_LARGE = 0;
	public static final int BUTTON_SMALL = 1;
	
	private static final String MSC_BADGE_PRE_MOD_KEY = "prevModifyTime";
	private static final String MSC_BADGE_PRE_VIEWED_KEY = "prevViewedModifyTime";
	private static final String MSC_INBOX_VIEWED_KEY = "lastViewed";
	
	/**
	 * Shared by every XPromoButton instance, so a listener added through one button is notified
	 * when any button is clicked. The list is created in init, so at least one button must be
	 * constructed before listeners are added or removed.
	 */
	private static ArrayList<WeakReference<View.OnClickListener>> sClickListeners;
	
	/**
	 * Time in ms the background timer task waits after the widget is created
	 * before the first time the count is polled.
	 */
	private static long INITIAL_LOAD_DELAY = 15000;
	/**
	 * Frequency in ms at which the background task reloads the count, after initial call
	 */
	private static long BADGE_UPDATE_FREQ = 60000;
	
	private ImageButton mButton;
	private TextView mCounter;
	private TextView mText;
	
	/**
	 * Unique game id of the game this widget is on. Required, because the count must
	 * be specific to the particular app.
	 */
	private String mGameId;
	
	/**
	 * Meldelix ID, the UUID of the logged-in user. Overloaded to allow
	 * either this param to be passed in alone or in addition to 
	 * MSC_master_zid.
	 */
	private String mZid;
	/**
	 * Master Meldelix ID, the UUID of the logged-in user. Overloaded to allow
	 * either this param to be passed in alone or in addition to 
	 * MSC_zid.
	 */
	private String mMasterZid;
	/**
	 * Device UUID Authentication.
	 */
	private String mUuid;
	/**
	 * App ID Authentication.
	 */
	private String mAppId;

	/**
	 * Facebook uid of the logged-in user.
	 */
	private String mUid;
	/**
	 * facebook access token for user.
	 */
	private String mAccessToken;
	/**
	 * Time when the access token expires (unix timestamp).
	 */
	private String mExpires;

	/**
	 * Background timer task that fetches the count after initial start-up time
	 * and at each interval thereafter.
	 */
	private Timer mTimer;
	
	
	/* Whether this widget can be overridden to show the Inbox instead of X-Promo Mall */
	private static boolean sInboxMode = false;
	
	private final XPromoActivity.PromoWebView mWebView = null;
	
	
	/**
	 * Construct for XML or static layout inflation.
	 * @param context The context passed to us by Android.
	 * @param attrs Attributes via XML or via code.
	 */
	public XPromoButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public XPromoButton(Context context, AttributeSet attrs, String gameId) {
		super(context, attrs);
		init(context);
		setValues(gameId, null, null, null, null, null, null, null);
	}

	public XPromoButton(Context context, AttributeSet attrs, String gameId, String zid, String masterZid, String uuid,
            String appId) {
		super(context, attrs);
		init(context);
		setValues(gameId, null, null, null, zid, masterZid, uuid, appId);
	}

	public XPromoButton(Context context, AttributeSet attrs, String gameId, String fbUid, String fbAccessToken, String fbExpires,
			String uuid, String appId) {
		super(context, attrs);
		init(context);
		setValues(gameId, fbUid, fbAccessToken, fbExpires, null, null, uuid, appId);
	}

	public XPromoButton(Context context, AttributeSet attrs, String gameId, String fbUid, String fbAccessToken, String fbExpires, String zid, String masterZid,
			String uuid, String appId) {
		super(context, attrs);
		init(context);
		setValues(gameId, fbUid, fbAccessToken, fbExpires, zid, masterZid, uuid, appId);
	}

	private void init(Context context) {
		// Init the UI stuff
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.x_promo_button, this);
		XPromoActivity.runBridgeTest(context);
		XPromoActivity.addCountListener(this);
		
		mCounter = (TextView) findViewById(R.id.x_promo_button_counter);
		mButton = (ImageButton) findViewById(R.id.x_promo_image_button);
		mText = (TextView) findViewById(R.id.x_promo_text);
		
		// Starts with the bubble and label hidden until a count or label is supplied.
		setButtonCount(0);
		mText.setVisibility(View.GONE);
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Context c = v.getContext();
				
				// Opens the activity before notifying extra listeners, so those listeners run
				// after the launch request.
				showXPromo(c);
				notifyClickListeners();
			}
		});
		
		//init the static listener arraylist if necessary
		if (sClickListeners == null) {
			sClickListeners = new ArrayList<WeakReference<View.OnClickListener>>();
		}
		
		//Start the monitoring task now
		mTimer = new Timer();
		
		// The delay values are read once, here, so a later setPageLoadDelay call only affects
		// buttons created after it. The task runs on the Timer's own thread, not the UI thread,
		// and repeats every BADGE_UPDATE_FREQ ms until cleanup() cancels it.
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				getBadgeCount();
			}
		}, INITIAL_LOAD_DELAY, BADGE_UPDATE_FREQ);
		
	}
	
	/**
	 * Specify an alternate load delay for the widget's BadgeCount task 
	 * instead of the default.
	 * @param seconds The number of seconds after loading prior to the first task run.
	 */
	public static void setPageLoadDelay(long seconds) {

		if(seconds>=0){
			// Converts seconds to milliseconds and enforces a 100 ms floor, so 0 seconds becomes
			// 100 ms while 3 becomes 3000 ms. Negative input is ignored and the previous delay
			// stays in effect.
			INITIAL_LOAD_DELAY = seconds*1000;
			if(INITIAL_LOAD_DELAY<100) INITIAL_LOAD_DELAY=100;
		}
	}
	
	/**
	 * Returns the length of time a badge count request will wait before executing (in ms)
	 * @return milliseconds as a long
	 */
	public static long getPageLoadDelay() {
		return INITIAL_LOAD_DELAY;
	}
	
	private void getBadgeCount() {
		
		Bundle extras = new Bundle();
		extras.putString("gid", mGameId);
		extras.putString("uid", mUid);
		extras.putString("aToken", mAccessToken);
		extras.putString("exp", mExpires);
		extras.putString("zid", mZid);
		extras.putString("mzid", mMasterZid);
		extras.putString("appId", mAppId);
		extras.putString("uuid", mUuid);
		// Republishes the current credentials to XPromoActivity on every poll, so values changed
		// via setValues take effect on the next tick.
		XPromoActivity.setExtras(extras);
			
		MSCCounter counter = new MSCCounter();
		
		int currentAuth = XPromoActivity.getAuthMode();
		
		// Inbox mode sends the last-viewed time, which is null when it has never been stored.
		// Badge mode sends the two stored modify times, and either may be null on first run.
		if (sInboxMode) {
			try {
			
				SharedPreferences prefs = getContext().getSharedPreferences("XPromoActivity_Prefs", Context.MODE_PRIVATE);
			
				String lastViewed = null;
				
				if(prefs.contains(MSC_INBOX_VIEWED_KEY)) {
					lastViewed = prefs.getString(MSC_INBOX_VIEWED_KEY, null);
				}
				
				// auth modes 2 and 3 use the Facebook credentials as well
				if(currentAuth == XPromoActivity.AUTH_FB_ZID || currentAuth == XPromoActivity.AUTH_FB_NO_ZID) {
					counter.getInboxCount(mGameId, mUid, mAccessToken, mExpires, mZid, mMasterZid, lastViewed, this);
				} else {
					counter.getInboxCount(mGameId, mZid, mMasterZid, lastViewed, this);
				}
			} catch (Throwable t) {
				Log.e(TAG, "Error trying to poll for inbox count", t);
			}
		} else {
		
			try{
			
				SharedPreferences prefs = getContext().getSharedPreferences("XPromoActivity_Prefs", Context.MODE_PRIVATE);
				
				String prevModifyTime = null;
				String prevViewedModifyTime = null;
							
				if(prefs.contains(MSC_BADGE_PRE_MOD_KEY)){
					prevModifyTime = prefs.getString(MSC_BADGE_PRE_MOD_KEY,null);
				}
				
				if(prefs.contains(MSC_BADGE_PRE_VIEWED_KEY)) {
					prevViewedModifyTime = prefs.getString(MSC_BADGE_PRE_VIEWED_KEY, null);
				}
			
				counter.getBadgeCount(mGameId, prevModifyTime, prevViewedModifyTime, this);
			}
			catch(Exception e){
				Log.e(TAG, "Error trying to poll for badge count", e);
			}
		}
		
	}
	
	/**
	 * Debug mode is switched on only around the URL override and then restored to its previous
	 * value. Inbox mode is static and, once set, applies to every button's next poll.
	 */
	public static void setInboxMode(String inboxUrl) {
		boolean prevMode = XPromoActivity.getDebugMode();
		XPromoActivity.setDebugMode(true);
		XPromoActivity.overridePromoUrl(inboxUrl);
		XPromoActivity.setDebugMode(prevMode);
		
		sInboxMode = true;
	}
	
	/**
	 * Set/change the values for X-Promo using the more standard nomenclature of 
	 * zid for the UUID and masterZid for the Master UUID.
	 * @param gameId The game id of the game containing the dog button.
	 * @param zid The UUID of the active user.
	 * @param masterZid The Master UUID of the active user.
	 * @param uuid The device UUID.
	 */
	public void setValues(String gameId, String fbUid, String fbAccessToken, String fbExpires, String zid, String masterZid,
            String uuid, String appId) {
		
		// Empty strings are normalized to null so that downstream code sees a single "absent"
		// value.
		mGameId = (gameId==null) ? null : 
			 (gameId.equals("")) ? null : gameId;
		
		mUid = (fbUid==null) ? null : 
			 (fbUid.equals("")) ? null : fbUid;
		
		mAccessToken = (fbAccessToken==null) ? null : 
			 (fbAccessToken.equals("")) ? null : fbAccessToken;
		
		mExpires = (fbExpires==null) ? null : 
			 (fbExpires.equals("")) ? null : fbExpires;
			 
		mZid = (zid==null) ? null : 
			 (zid.equals("")) ? null : zid;
		
		mMasterZid = (masterZid==null) ? null : 
			 (masterZid.equals("")) ? null : masterZid;
			 
		mUuid = (uuid==null) ? null :
			 (uuid.equals("")) ? null : uuid;

		// Same null-or-empty rule as the fields above.
		mAppId = (appId==null || appId.equals("")) ? null : appId;
	}

	/**
	 * Set/change the values for X-Promo using the more standard nomenclature of 
	 * zid for the UUID and masterZid for the Master UUID.
	 * @param gameId The game id of the game containing the dog button.
	 * @param zid The UUID of the active user.
	 * @param masterZid The Master UUID of the active user.
	 * @param uuid The device UUID.
	 */
	public void setValues(String gameId, String zid, String masterZid,
            String uuid, String appId) {

		setValues(gameId, null, null, null, zid, masterZid, uuid, appId);
	}
	
	/**
	 * Set/change the values for X-Promo using the Facebook credentials of the active user.
	 * @param gameId The game id of the game containing the dog button.
	 * @param fbUid The Facebook uid of the active user.
	 * @param fbAccessToken The Facebook access token of the active user.
	 * @param fbExpires The expiry time of the access token.
	 * @param uuid The device UUID.
	 */
	public void setValues(String gameId, String fbUid, String fbAccessToken, String fbExpires, String uuid, String appId) {
		
		setValues(gameId, fbUid, fbAccessToken, fbExpires, null, null, uuid, appId);
		
	}
	
	/**
	 * Alternate call to set only the game id for the widget to use.
	 * @param gameId Unique game id of the game. Must be specific to an app because
	 * the badge count requires it.
	 */
	public void setValues(String gameId) {
		setValues(gameId, null, null, null, null, null);
	}
	
	
	public void cleanup() {
		
		// Guarding on null and clearing the field makes repeated cleanup calls no-ops. Polling for
		// this instance never restarts afterwards.
		if(mTimer != null) {
			// Cancel stops future runs; a run already in progress may still finish.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		
	}
	
	/**
	 * Activate the X-Promo activity in response to the dog button click. The method can
	 * be invoked programmatically if desired without the user physically touching the button as well.
	 * @param c The calling game activity.
	 */
	public void showXPromo(Context c) {
		
		if(mWebView != null) XPromoActivity.setWebView(mWebView);
		
		Intent i = new Intent(c, XPromoActivity.class);
		i.putExtra("gid", mGameId);
		i.putExtra("uid", mUid);
		i.putExtra("aToken", mAccessToken);
		i.putExtra("exp", mExpires);
		i.putExtra("zid", mZid);
		i.putExtra("mzid", mMasterZid);
		i.putExtra("appId", mAppId);
		i.putExtra("uuid", mUuid);
		
		c.startActivity(i);
		//Clears the count from the gui-- somewhat simulating 'clear all'
		//behavior, on the UI thread.
		post(new Runnable() {
			
			@Override
			public void run() {
				setButtonCount(0);
			}
		});
	}
	
	private void setButtonCount(int count) {
		
		Log.i(TAG, "New Count: "+count);
		
		// Zero or negative hides the bubble; INVISIBLE keeps its layout space reserved. Counts
		// above 99 are capped, so 150 shows "99+" while 42 shows "42". Touches views, so it must
		// run on the UI thread.
		if (count <= 0) {
			mCounter.setVisibility(View.INVISIBLE);
		} else if (count > 99) {
			mCounter.setVisibility(View.VISIBLE);
			mCounter.setText("99+");
		} else {
			mCounter.setVisibility(View.VISIBLE);
			mCounter.setText(count + "");
		}
	}
	
	/**
	 * Use to set the appearance of the dog button by choosing between the builtin ones.
	 * @param buttonId BUTTON_LARGE or BUTTON_SMALL.
	 */
	public void setButtonImage(int buttonId) {
		switch (buttonId) {
			case BUTTON_SMALL:
				mButton.setImageResource(R.drawable.sgs_x_promo_dog_small);
				break;
			case BUTTON_LARGE:
			// Any unknown id falls back to the large image.
			default: 
				mButton.setImageResource(R.drawable.sgs_x_promo_dog_large);
				break;
		}
	}
	
	/**
	 * <p>
	 * For games that may want to dynamically alter the look of the
	 * button or more frequently than just once prior to adding it to their
	 * UI.
	 * </p>
	 * @param resId The resource Id of the desired image.
	 */
	public void setCustomButtonImage(int resId) {
		mButton.setImageResource(resId);
	}
	
	public void setCustomButtonImage(Drawable d) {
		mButton.setImageDrawable(d);
	}
	
	
	@Override
	public void updateCount(int newCount) {
		
		// Counts can arrive from the polling thread, so the view update is posted to the UI
		// thread.
		post(new Runnable() {
			
			@Override
			public void run() {
				setButtonCount(newCount);
			}
		});
		
		
	}

	@Override
	public void updateCount(int newCount, String prevModifyTime) {
		updateCount(newCount);
		
		SharedPreferences prefs = getContext().getSharedPreferences("XPromoActivity_Prefs", Context.MODE_PRIVATE);
		
		// Stores the modify time that the next badge poll sends back as prevModifyTime. commit()
		// writes synchronously on whichever thread delivered the count.
		prefs.edit().putString(MSC_BADGE_PRE_MOD_KEY, prevModifyTime).commit();
		
	}
	
	/**
	 * Add an additional OnClickListener to the button that will be notified when the user clicks it
	 * in order to perform other actions. Note: using a weak listener means that you must maintain
	 * your own reference to the listener yourself or it can and will be garbage collected.
	 * @param newListener
	 */
	public void addClickListener(OnClickListener newListener) {
		
		// Removing first keeps each listener registered at most once, so a repeated add does not
		// produce duplicate callbacks.
		removeClickListener(newListener);
		
		sClickListeners.add(new WeakReference<OnClickListener>(newListener));
		
	}

	/**
	 * Removes a previously added click listener, if it is found.
	 * @param oldListener The listener to remove.
	 */
	public void removeClickListener(OnClickListener oldListener) {
		
		for (int i = 0; i < sClickListeners.size(); i++) {
			WeakReference<OnClickListener> reference = sClickListeners.get(i);
			
			if (reference != null) {
				OnClickListener listener = reference.get();
				// Matches by identity, not equals(), and stops at the first match. Entries whose
				// referent has been collected are skipped but stay in the list.
				if (listener != null && listener == oldListener) {
					sClickListeners.remove(i);
					
					return;
				}
			}
		}
		
	}
	
	private void notifyClickListeners() {
		for (int i = 0; i < sClickListeners.size(); i++) {
			WeakReference<OnClickListener> reference = sClickListeners.get(i);
			
			if (reference != null) {
				OnClickListener listener = reference.get();
				if (listener != null) {
					// Each listener is isolated, so one that throws does not prevent the rest from
					// being notified.
					try {
						listener.onClick(this);
					} catch (Throwable t) {
						Log.e(TAG, "Error notifying listeners of Dog button click", t);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the color of the button label.
	 * @param color The desired color for the font.
	 */
	public void setButtonLabelColor(int color) {
		mText.setTextColor(color);
	}
	
	/**
	 * Sets the label text for the X-Promo button. A null or empty text hides the label.
	 * @param text The new text to display
	 */
	public void setButtonLabel(String text) {
		// Null or empty text hides the label but leaves the previous text in the view.
		if (text == null || text.equals("")) {
			mText.setVisibility(View.GONE);
		} else {
			mText.setText(text);
			mText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * For true internationalization support, this should be called if the "what's new" text
	 * is intended for display on the button, preferably with the color set a small bit after.
	 * This method allows you to use resource strings instead.
	 * @param resId
	 */
	public void setButtonLabel(int resId) {
		// Zero or negative ids hide the label instead of looking up a resource.
		if (resId <= 0) {
			mText.setVisibility(View.GONE);
		} else {
			mText.setText(resId);
			mText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the label text for the X-Promo button with the given typeface and style.
	 * 
	 * @param text The new text to display
	 * @param tf The typeface of the label
	 * @param style The desired typeface style
	 */
	public void setButtonLabel(String text, Typeface tf, int style) {
		setButtonLabel(text);
		mText.setTypeface(tf, style);
	}
	
	/**
	 * Sets the label text for the X-Promo button with the given typeface and style.
	 * 
	 * @param resId The string resource id of the text to display
	 * @param tf The typeface of the label
	 * @param style The desired typeface style
	 */
	public void setButtonLabel(int resId, Typeface tf, int style) {
		setButtonLabel(resId);
		mText.setTypeface(tf, style);
	}
	
	/**
	 * Sets the label text for the X-Promo button with the given font size and color.
	 * 
	 * @param text The new text to display
	 * @param fontSize The size in float value of the font.
	 * @param color The desired color for the font.
	 */
	public void setButtonLabel(String text, float fontSize, int color) {
		setButtonLabel(text);
		mText.setTextSize(fontSize);
		setButtonLabelColor(color);
	}
	
	/**
	 * Sets the label text for the X-Promo button with the given font size and color.
	 * 
	 * @param resId The string resource id of the text to display
	 * @param fontSize The size in float value of the font.
	 * @param color The desired color for the font.
	 */
	public void setButtonLabel(int resId, float fontSize, int color) {
		setButtonLabel(resId);
		mText.setTextSize(fontSize);
		setButtonLabelColor(color);
	}
	
	public void setButtonLabel(String text, Typeface tf, int style, float fontSize) {
		setButtonLabel(text, tf, style);
		mText.setTextSize(fontSize);
	}
	/**
	 * Sets the label text for the X-Promo button with the given typeface, style and font size.
	 * 
	 * @param resId The string resource id of the text to display
	 * @param tf The typeface of the label
	 * @param style The desired typeface style
	 * @param fontSize The size in float value of the font.
	 */
	public void setButtonLabel(int resId, Typeface tf, int style, float fontSize) {
		setButtonLabel(resId, tf, style);
		mText.setTextSize(fontSize);
	}
	
	/**
	 * Convenience wrapper. Calls <code>setButtonLabel</code> and then
	 * <code>setButtonLabelColor</code> with the same parameters as called.
	 * @param text The text for the button
	 * @param tf The typeface of the label
	 * @param style The desired typeface style
	 * @param fontSize The size in float value of the font.
	 * @param color The desired color for the font.
	 */
	public void setButtonLabel(String text, Typeface tf, int style, float fontSize, int color) {
		setButtonLabel(text, tf, style, fontSize);
		setButtonLabelColor(color);
	}
	/**
	 * Convenience wrapper. Calls <code>setButtonLabel</code> and then
	 * <code>setButtonLabelColor</code> with the same parameters as called.
	 * @param resId The string resource id of the text to set for the button.
	 * @param tf The typeface of the label
	 * @param style The desired typeface style
	 * @param fontSize The size in float value of the font.
	 * @param color The desired color for the font.
	 */
	public void setButtonLabel(int resId, Typeface tf, int style, float fontSize, int color) {
		setButtonLabel(resId, tf, style, fontSize);
		setButtonLabelColor(color);
	}
}
