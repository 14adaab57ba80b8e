/*
 * Draws a home-screen widget as a flipper of pages and handles the broadcasts its buttons send.
 * onUpdate asks MeldelixWidgetService for data; UPDATE_DATA_MODEL and NEWS_IMG_RETRIEVED
 * broadcasts carry a JSON payload that onReceive parses into a WidgetDataModel and hands to
 * updateWidgetUI, which rebuilds each widget in updateAppWidget. Pages are one per application
 * entry, one per news entry, plus a Facebook connect page while no token is cached; icons not yet
 * in memory are requested from the service. Clicks come back as broadcasts that flip pages, launch
 * a game or URL, or open other activities. The static counter sUniqueInt gives every PendingIntent
 * its own request code.
 */
package com.meldelix.msc.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.meldelix.msc.app.MSCApp;
import com.meldelix.msc.app.MainActivity;
import com.meldelix.msc.app.RemovePopUp;
import com.meldelix.sdk.msc.R;
import com.meldelix.sdk.msc.friends.FriendsActivity;
import com.meldelix.sdk.snwrappers.FacebookWrapper;
import com.meldelix.sdk.svcs.Track;
import com.meldelix.sdk.util.Log;

import java.util.List;

/**
 * Broadcast receiver class for Meldelix My Games Widget.
 * This has been written to handle managed requests but this sort of works like other
 * receivers e.g. via extras and canned actions.
 */
public class MSCAppWidgetProvider extends AppWidgetProvider {
    public static final String TAG = MSCAppWidgetProvider.class.getSimpleName();

    // Broadcast actions handled by this receiver
    public static final String NOTIFICATION_NEXT_NEWS_ITEM = "com.meldelix.msc.widget.NEXT_NEWS_ITEM";
    public static final String NOTIFICATION_PREV_NEWS_ITEM = "com.meldelix.msc.widget.PREV_NEWS_ITEM";
    /**
     * Next and previous broadcasts carry EXTRA_APPWIDGET_ID; ITEM_CLICKED carries EXTRA_NOTIF_TYPE
     * plus the extras that type needs.
     */
    public static final String NOTIFICATION_ITEM_CLICKED = "com.meldelix.msc.widget.ITEM_CLICKED";
    public static final String NOTIFICATION_LAUNCH_MORE_GAMES = "com.meldelix.msc.widget.LAUNCH_MORE_GAMES";

    // Various intent related constants for clicking on things,
    // carrying over info to broadcast etc.
    public static final String EXTRA_NOTIF_TYPE = "notifType";
    /**
     * ITEM_CLICKED extras: package names tried in order, a game id used only for tracking, and a
     * URL opened when no package launches.
     */
    public static final String EXTRA_PACKAGE_IDS = "pkgIds";
    public static final String EXTRA_GAME_ID = "gmId";
    public static final String EXTRA_FALLBACK_URL = "fllbkUrl";

    /**
     * Values of EXTRA_NOTIF_TYPE; onReceive switches on them and does nothing for any other value,
     * including the -1 it reads when the extra is missing.
     */
    public static final int EXTRA_TYPE_OPENABLE = 1;
    public static final int EXTRA_TYPE_FB_LOGIN = 2;
    public static final int EXTRA_TYPE_SHOW_REMOVE = 3;

    // Facebook constants
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    // Used for building unique intents as a result of clicks on
    // affordances in the view.
    public static int sUniqueInt = 0;

    public Track mTracker = null;

    // Default constructor
    public MSCAppWidgetProvider() {
    }

    // Called when the widgets need an update; asks the widget
    // service to fetch fresh data for the given widget ids.
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Ask the widget service to fetch the data
        Intent i = new Intent(context, MeldelixWidgetService.class);
        // "getData" picks the service request kind; the ids go with it so its reply can name the
        // widgets to redraw.
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        i.putExtra("reqType", "getData");
        context.startService(i);

        MSCApp app = (MSCApp)context.getApplicationContext();
        // Counted on each update request from the system.
        app.trackVisit();
    }

    /**
     * Every widget is rebuilt from the same model; the full id array goes along because the
     * Facebook page's click intent carries all ids so the login activity can refresh them
     * together.
     */
    public void updateWidgetUI(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, WidgetDataModel dataModel) {
        // Update each widget
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Update the widget
            updateAppWidget(context, appWidgetManager, appWidgetIds, appWidgetId, dataModel);
        }
    }

    /*
     * Request a banner image
     */
    private void requestBannerImage(Context context, int appWidgetId, int imgContext, String gameId, String clientId, int imgType) {
        Intent i = new Intent(context, MeldelixWidgetService.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.putExtra("reqType", "getImg");
        i.putExtra("gid", gameId);
        i.putExtra("cid", clientId);
        i.putExtra("imgCont", imgContext);
        i.putExtra("imgType", imgType);
        context.startService(i);
    }

    /*
     * Request a news image
     */
    private void requestNewsImage(Context context, int appWidgetId, String imgUrl) {
        // Asks the service to download one news image; once it is in the in-memory cache, the next
        // rebuild finds it through WidgetDataModel.isImageLoaded.
        Intent i = new Intent(context, MeldelixWidgetService.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.putExtra("reqType", "getNewsImg");
        i.putExtra("imgUrl", imgUrl);
        context.startService(i);
    }

    /*
     * Request a game icon
     */
    private void requestGameIcon(Context context, int appWidgetId, String imgUrl) {
        // Like requestNewsImage but with reqType "getGameIcon"; the URL is built from the game id
        // by getChickletUrl.
        Intent i = new Intent(context, MeldelixWidgetService.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.putExtra("reqType", "getGameIcon");
        i.putExtra("imgUrl", imgUrl);
        context.startService(i);
    }

    /**
     * This method builds and pushes the views of a single widget.
     * @param context
     * @param appWidgetManager - Instance of the AppWidgetManager
     * @param appWidgetId - Widget Id for which onUpdate() was called
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, int appWidgetId, WidgetDataModel dm) {
        // Stays false when the wrapper cannot be created, so the connect page is then shown.
        boolean facebookLoggedIn = false;

        // Check whether a Facebook access token is cached
        try {
            FacebookWrapper fb = FacebookWrapper.getInstance(context, FACEBOOK_APP_ID);
            facebookLoggedIn = ! TextUtils.isEmpty(fb.getAccessToken());
        } catch (Exception e) {
            Log.e(TAG, "Error instantiating facebook wrapper", e);
        }

        // Create an instance of RemoteViews
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);

        // Bring up our games view
        Intent mgIntent = new Intent(NOTIFICATION_LAUNCH_MORE_GAMES);
        // A fresh request code per PendingIntent keeps them distinct; with FLAG_UPDATE_CURRENT,
        // two equal intents sharing a code would share one PendingIntent and the later extras
        // would overwrite the earlier. This one is reused by every page's more-games button.
        PendingIntent pi = PendingIntent.getBroadcast(context, sUniqueInt++, mgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_more_games, pi);

        Intent openRemoveDialog = new Intent(context, RemovePopUp.class);
        // The close button opens the RemovePopUp activity directly rather than going through a
        // broadcast.
        PendingIntent removePi = PendingIntent.getActivity(context, sUniqueInt++, openRemoveDialog, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_close_btn, removePi);

        // Check to see if we have data, if we don't, let's not do anything
        if (dm != null) {
            // Remove any old view as we're now populating it
            views.removeAllViews(R.id.body_view_flipper);

            // Check to see if we need to make the Previous/Next buttons visible
            int totalItems = ((dm.mApps != null) ? dm.mApps.size() : 0) +
                             ((dm.mNews != null) ? dm.mNews.size() : 0) +
                             (facebookLoggedIn ? 0 : 1);

            // totalItems counts every entry in both lists plus one for the connect page; for
            // example 3 apps, 2 news and no token give 6, so the buttons get enabled.
            updateNextPrevButtons(context, appWidgetId, views, totalItems);

            // Numbers pages from 1 as they are added; it is the X in the X/Y label.
            int itemCount = 0;

            if (dm.mApps != null && dm.mApps.size() > 0) {
                int len = dm.mApps.size();
                for (int i = 0; i < len; ++i) {
                    // Only APPLICATION entries in mApps become pages; other entries are skipped.
                    WidgetDataModel.WidgetElement data = dm.mApps.get(i);
                    // Each entry gets its own RemoteViews in the view flipper
                    if (data.mContentType == WidgetDataModel.WidgetElement.APPLICATION) {
                        final RemoteViews newsItem = new RemoteViews(context.getPackageName(), R.layout.news_item);

                        newsItem.setTextViewText(R.id.news_title, data.mLongTitle);
                        // Pick the description to show depending on
                        // which texts the entry provides
                        if (TextUtils.isEmpty(data.mSocialText)) {
                            // Without social text the longest description present wins:
                            // extra-long, then long, then short.
                            if (TextUtils.isEmpty(data.mExtraLongDescription)) {
                                if (TextUtils.isEmpty(data.mLongDescription)) {
                                    newsItem.setTextViewText(R.id.news_desc, data.mShortDescription);
                                } else {
                                    newsItem.setTextViewText(R.id.news_desc, data.mLongDescription);
                                }
                            } else {
                                newsItem.setTextViewText(R.id.news_desc, data.mExtraLongDescription);
                            }
                        } else {
                            // With social text the extra-long description is never shown; long or
                            // short goes in news_desc and the social text in news_desc2.
                            if (TextUtils.isEmpty(data.mLongDescription)) {
                                newsItem.setTextViewText(R.id.news_desc, data.mShortDescription);
                            } else {
                                newsItem.setTextViewText(R.id.news_desc, data.mLongDescription);
                            }
                            newsItem.setTextViewText(R.id.news_desc2, data.mSocialText);
                        }

                        // The broadcast returns to onReceive, and itemClicked tries mLaunchIds in
                        // order, then falls back to mUrl.
                        Intent intent = new Intent(NOTIFICATION_ITEM_CLICKED);
                        intent.putExtra(EXTRA_NOTIF_TYPE, EXTRA_TYPE_OPENABLE);
                        intent.putExtra(EXTRA_PACKAGE_IDS, data.mLaunchIds);
                        intent.putExtra(EXTRA_GAME_ID, data.mGameId);
                        intent.putExtra(EXTRA_FALLBACK_URL, data.mUrl);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sUniqueInt++,
                                                                                 intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The same PendingIntent also serves the left button below, so card and
                        // button do the same thing.
                        newsItem.setOnClickPendingIntent(R.id.news_item_cont, pendingIntent);

                        // Bring up our games view
                        newsItem.setOnClickPendingIntent(R.id.widget_more_games, pi);

                        // Set the right text for the play/download button
                        // referencing what's on the device
                        PackageManager pm = context.getPackageManager();
                        // The button reads "play now" when any launch id has a launch intent on
                        // this device, otherwise "download"; mLaunchIds must not be null here.
                        boolean haveApp = false;
                        for (int j=0; j < data.mLaunchIds.length; ++j) {
                            if (pm.getLaunchIntentForPackage(data.mLaunchIds[j]) != null) {
                                haveApp = true;
                                break;
                            }
                        }

                        if (haveApp) {
                            newsItem.setTextViewText(R.id.left_btn, context.getString(R.string.play_now));
                        } else {
                            newsItem.setTextViewText(R.id.left_btn, context.getString(R.string.download));
                        }

                        newsItem.setOnClickPendingIntent(R.id.left_btn, pendingIntent);

                        // Incremented before the label is set, so the first page shows 1.
                        itemCount++;
                        views.addView(R.id.body_view_flipper, newsItem);

                        // Check to see if we were able to load the
                        // image we need into memory, if not, request
                        // it.
                        if (!TextUtils.isEmpty(data.mGameId)) {
                            // The icon URL comes from the game id and is mapped to the file name
                            // that keys the in-memory image cache.
                            String imgUrl = MeldelixWidgetService.getChickletUrl(data.mGameId);
                            String idStr = MeldelixWidgetService.getNewsImageFileName(imgUrl);
                            if(WidgetDataModel.isImageLoaded(idStr)) {
                                newsItem.setBitmap(R.id.news_icon, "setImageBitmap", WidgetDataModel.getLoadedImage(idStr));
                            } else {
                                // Until the icon arrives the page shows without it; the request is
                                // repeated on each rebuild while it is missing.
                                requestGameIcon(context, appWidgetId, imgUrl);
                            }
                        }
                        updatePageCount(newsItem, itemCount, totalItems);
                    }
                }
            }

            // Only NEWS_ITEM entries in mNews become pages; they always show the "go" text and
            // carry only the fallback URL, so a click goes straight to openUrl.
            if (dm.mNews != null) {
                int len = dm.mNews.size();
                if (len > 0) {
                    for (int i = 0; i < len; ++i) {
                        WidgetDataModel.WidgetElement data = dm.mNews.get(i);

                        if (data.mContentType == WidgetDataModel.WidgetElement.NEWS_ITEM) {
                            final RemoteViews newsItem = new RemoteViews(context.getPackageName(), R.layout.news_item);

                            // Bring up our games view
                            newsItem.setOnClickPendingIntent(R.id.widget_more_games, pi);

                            newsItem.setTextViewText(R.id.left_btn, context.getString(R.string.wid_go));
                            newsItem.setTextViewText(R.id.news_title, data.mLongTitle);
                            newsItem.setTextViewText(R.id.news_desc, data.mLongDescription);

                            Intent intent = new Intent(NOTIFICATION_ITEM_CLICKED);
                            intent.putExtra(EXTRA_NOTIF_TYPE, EXTRA_TYPE_OPENABLE);
                            intent.putExtra(EXTRA_FALLBACK_URL, data.mUrl);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sUniqueInt++,
                                                                                     intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            newsItem.setOnClickPendingIntent(R.id.news_item_cont, pendingIntent);
                            newsItem.setOnClickPendingIntent(R.id.left_btn, pendingIntent);

                            itemCount++;
                            views.addView(R.id.body_view_flipper, newsItem);

                            // Entries with no image URL get no icon and no request.
                            if (!TextUtils.isEmpty(data.mImage)) {
                                String idStr = MeldelixWidgetService.getNewsImageFileName(data.mImage);
                                if(WidgetDataModel.isImageLoaded(idStr)) {
                                    newsItem.setBitmap(R.id.news_icon, "setImageBitmap", WidgetDataModel.getLoadedImage(idStr));
                                } else {
                                    requestNewsImage(context, appWidgetId, data.mImage);
                                }
                            }
                            updatePageCount(newsItem, itemCount, totalItems);
                        }
                    }
                }
            }

            // Offer Facebook connect as the last item until signed in
            if (!facebookLoggedIn) {
                // The connect page always comes last, after all app and news pages.
                final RemoteViews newsItem = new RemoteViews(context.getPackageName(), R.layout.news_item);

                newsItem.setTextViewText(R.id.news_title, context.getString(R.string.news_fb_login_title));
                newsItem.setTextViewText(R.id.news_desc, context.getString(R.string.news_fb_login_body));
                newsItem.setTextViewText(R.id.left_btn, context.getString(R.string.fb_connect_btn));

                Intent intent = new Intent(NOTIFICATION_ITEM_CLICKED);
                intent.putExtra(EXTRA_NOTIF_TYPE, EXTRA_TYPE_FB_LOGIN);
                // All widget ids go along so logInToFacebook can forward them to
                // FacebookLoginActivity.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sUniqueInt++,
                                                                         intent, PendingIntent.FLAG_UPDATE_CURRENT);
                newsItem.setOnClickPendingIntent(R.id.news_item_cont, pendingIntent);
                newsItem.setOnClickPendingIntent(R.id.left_btn, pendingIntent);

                itemCount++;
                views.addView(R.id.body_view_flipper, newsItem);
                updatePageCount(newsItem, itemCount, totalItems);
            }

            // The body replaces the spinner only once at least one page was added; with a null
            // model the spinner state is left as the layout defines it.
            if (itemCount > 0) {
                views.setViewVisibility(R.id.body_main_cont, View.VISIBLE);
                views.setViewVisibility(R.id.loading_spinner_cont, View.GONE);
            }
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /*
     * Given a RemoteViews and a few details about them, update them
     * for the "Page X of Y" view(s) you'll see.
     */
    private void updatePageCount(RemoteViews newsItem, int onPage, int totalPages) {
        // For example page 2 of 6 shows "2/6".
        newsItem.setTextViewText(R.id.page_of_text, onPage + "/" + totalPages);
    }

    /*
     * Wire up the next/previous buttons in the footer
     */
    private void updateNextPrevButtons(Context context, int appWidgetId, RemoteViews body, int totalPages) {
        // Only needed for 3.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // With one page or none, both buttons stay visible but disabled; with more, each sends
            // a broadcast carrying this widget's id.
            if (totalPages > 1) {
                Intent intent = new Intent(NOTIFICATION_NEXT_NEWS_ITEM);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sUniqueInt++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                body.setOnClickPendingIntent(R.id.bottom_next_btn, pendingIntent);

                intent = new Intent(NOTIFICATION_PREV_NEWS_ITEM);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                pendingIntent = PendingIntent.getBroadcast(context, sUniqueInt++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                body.setOnClickPendingIntent(R.id.bottom_prev_btn, pendingIntent);

                body.setBoolean(R.id.bottom_next_btn, "setEnabled", true);
                body.setBoolean(R.id.bottom_prev_btn, "setEnabled", true);
            } else {
                body.setBoolean(R.id.bottom_next_btn, "setEnabled", false);
                body.setBoolean(R.id.bottom_prev_btn, "setEnabled", false);
            }
            body.setViewVisibility(R.id.bottom_next_btn, View.VISIBLE);
            body.setViewVisibility(R.id.bottom_prev_btn, View.VISIBLE);
        } else {
            // Below Honeycomb the buttons are hidden, since advanceNews flips the view by a
            // partial update.
            body.setViewVisibility(R.id.bottom_next_btn, View.GONE);
            body.setViewVisibility(R.id.bottom_prev_btn, View.GONE);
        }
    }

    /**
     * This method is used for handling the next and previous button clicks.
     * @param context
     * @param appWidgetManager - Instance of the AppWidgetManager
     * @param appWidgetId - Widget Id for which onUpdate() was called
     */
    public void advanceNews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean next){
        // Flips the flipper of one widget one page forward or back.
        boolean showPrev = !next;

        // Prepare the remote view
        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.appwidget);

        // We're 3.0+ so we'll flip around
        if(showPrev)
            rView.showPrevious(R.id.body_view_flipper);
        else
            rView.showNext(R.id.body_view_flipper);

        // A partial update applies only the flip to the widget's current views; a full update with
        // this bare layout would drop the pages built by updateAppWidget.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rView);

        // Track use of the navigation buttons
        MSCApp app = (MSCApp)context.getApplicationContext();
        app.trackCount("nav_buttons", showPrev ? "backward" : "forward", null, null);

    }

    /**
     * This method is used for launching the application.
     * @param context - Context
     */
    private boolean openApplication(Context context,String gameId) {
        // gameId here is a package name; returns true only when a launch intent was found and
        // started, and false for a null or empty id without asking PackageManager.
        boolean didOpenApp = true;
        if (gameId == null || gameId.length() < 1) {
            didOpenApp = false;
        } else {
            PackageManager pm = context.getPackageManager();
            final Intent intent = pm.getLaunchIntentForPackage(gameId);
            if (intent != null) {
                context.startActivity(intent);
            } else {
                didOpenApp = false;
            }
        }

        return didOpenApp;
    }

    private String openUrl(Context context, String url) {
        String useUrl = null;
        // Null URLs or URLs of three characters or fewer are ignored and null is returned.
        if (url != null && url.length() > 3) {
            boolean hasGoogleMarket = hasGoogleMarket(context);
            // Send store links to the market app unless they carry
            // a pub= parameter
            if (hasGoogleMarket && !url.contains("pub=")) {
                useUrl = url.replaceAll("https?://(market.android.com/|play.google.com/store/apps/)",
                                        "market://");
            } else {
                useUrl = url;
            }

            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(useUrl));
                // The context comes from a broadcast receiver, not an activity, so a new task flag
                // is needed to start an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(i);
                // Returns the URL actually opened so the caller can track it; any failure to start
                // gives null.
                return useUrl;
            } catch(Throwable t) {
                // If for whatever reason we're not going to be
                // able to bring up a web view, there's nothing
                // else we can do
                Log.e(TAG, "Error launching URL", t);
            }
        }
        return null;
    }

    public boolean hasGoogleMarket(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=foo"));

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> marketLink = pm.queryIntentActivities(intent, 0);

        // Zero when no installed app handles market links
        return marketLink.size() > 0;
    }

    /**
     * Tries each package id in order, stops at the first that launches and tracks a "play" with
     * that package; if none launch or none were given, opens the fallback URL and tracks "go" with
     * the URL opened, or null when opening failed.
     */
    private void itemClicked(Context context, Bundle extras) {
        String[] appIds = extras.getStringArray(EXTRA_PACKAGE_IDS);
        if (appIds != null && appIds.length > 0) {
            for (int i = 0; i < appIds.length; ++i) {
                if (openApplication(context, appIds[i])) {
                    // Track that the user opened the game
                    MSCApp app = (MSCApp)context.getApplicationContext();
                    String gameId = extras.getString(EXTRA_GAME_ID);
                    app.trackCount("action_button", "play", gameId, appIds[i]);
                    return;
                }
            }
        }

        // If we get here, then try opening the fallback URL
        String url = extras.getString(EXTRA_FALLBACK_URL);
        if (!TextUtils.isEmpty(url)) {
            url = openUrl(context, url);

            MSCApp app = (MSCApp)context.getApplicationContext();
            app.trackCount("action_button", "go", null, url);
        }
    }

    private void logInToFacebook(Context context, Bundle extras) {
        // Started from a receiver, so a new task flag is needed; all extras are forwarded so the
        // activity finds EXTRA_APPWIDGET_IDS.
        Intent i = new Intent(context, FacebookLoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtras(extras);
        context.startActivity(i);
    }

    @Override
    public void onEnabled(Context context) {
        // Called by the system when the first instance of this widget is added; only tracked.
        super.onEnabled(context);
        MSCApp app = (MSCApp)context.getApplicationContext();
        app.trackCount("onEnabled", null, null, null);
    }

    @Override
    public void onDisabled(Context context) {
        // Called by the system when the last instance is removed; only tracked.
        super.onDisabled(context);
        MSCApp app = (MSCApp)context.getApplicationContext();
        app.trackCount("onDisabled", null, null, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is ignored entirely; actions not matched below go to super, which
        // dispatches the standard widget broadcasts such as update, enabled and disabled.
        final String action = intent.getAction();
        if (action != null) {
            if (NOTIFICATION_NEXT_NEWS_ITEM.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // -1 marks a missing id, in which case nothing is flipped.
                    int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    if (appWidgetId != -1) {
                        advanceNews(context, AppWidgetManager.getInstance(context), appWidgetId, true);
                    }
                }
            } else if (NOTIFICATION_PREV_NEWS_ITEM.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    if (appWidgetId != -1) {
                        advanceNews(context, AppWidgetManager.getInstance(context), appWidgetId, false);
                    }
                }
            } else if ("com.meldelix.msc.widget.UPDATE_DATA_MODEL".equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // UPDATE_DATA_MODEL and NEWS_IMG_RETRIEVED are handled alike: parse the
                    // payload and rebuild the listed widgets; an empty payload or no ids means no
                    // redraw.
                    String currentDataModel = extras.getString("payLoad");
                    if (!TextUtils.isEmpty(currentDataModel)) {
                        WidgetDataModel dataModel = WidgetDataModel.fromJSON(currentDataModel);
                        // Extract all the widget ids from this intent and do updates
                        int appWidgetIds[] = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                        if (appWidgetIds != null && appWidgetIds.length > 0) {
                            updateWidgetUI(context, AppWidgetManager.getInstance(context), appWidgetIds, dataModel);
                        }
                    }
                }
            } else if ("com.meldelix.msc.widget.NEWS_IMG_RETRIEVED".equals(action)) {
                // This is called when the news image is successfully retrieved.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String currentDataModel = extras.getString("payLoad");
                    if (!TextUtils.isEmpty(currentDataModel)) {
                        WidgetDataModel dataModel = WidgetDataModel.fromJSON(currentDataModel);
                        // Extract all the widget ids from this intent and do updates
                        int appWidgetIds[] = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                        if (appWidgetIds != null && appWidgetIds.length > 0) {
                            updateWidgetUI(context, AppWidgetManager.getInstance(context), appWidgetIds, dataModel);
                        }
                    }
                }
            } else if (MSCAppWidgetProvider.NOTIFICATION_ITEM_CLICKED.equals(action)) {
                // If the intent is coming from the news item clicked.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // -1 when the type is missing, which falls to default and does nothing.
                    switch (extras.getInt(EXTRA_NOTIF_TYPE, -1)) {
                      case EXTRA_TYPE_OPENABLE:
                        itemClicked(context, extras);
                        break;
                      case EXTRA_TYPE_FB_LOGIN:
                        logInToFacebook(context, extras);

                        MSCApp app = (MSCApp)context.getApplicationContext();
                        app.trackCount("fb_connect", null, null, null);
                        break;
                      case EXTRA_TYPE_SHOW_REMOVE:
                        // Application context with a new task flag, as activities are started from
                        // a receiver here.
                        Context c = context.getApplicationContext();
                        Intent i = new Intent(c, RemovePopUp.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Default view hint for the activity
                        i.putExtra("dfltview", FriendsActivity.PAGE_VIEW_GAMES);

                        c.startActivity(i);
                        break;
                      default:
                    }
                }
            } else if(MSCAppWidgetProvider.NOTIFICATION_LAUNCH_MORE_GAMES.equals(action)) {
                Context c = context.getApplicationContext();
                Intent i = new Intent(c, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("dfltview", FriendsActivity.PAGE_VIEW_GAMES); // Default view hint for the activity

                c.startActivity(i);

                // The application context is cast to MSCApp, as in the other tracking calls.
                MSCApp app = (MSCApp)c;
                app.trackCount("more_games_button", null, null, null);
            } else {
                // If any other action is received, call super
                super.onReceive(context, intent);
            }
        }
    }
}
