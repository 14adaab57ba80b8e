/*
 * Simulates the Android system around the app in Robolectric tests. Callers place the widget,
 * start the widget service or send broadcasts, then call settle. settle advances the main looper
 * and drains the queues of started services and activities that Robolectric records. Each service
 * class is created once in mServices and then gets start commands with rising ids, activities of
 * this app are built and set up into activities, and every other intent lands in opened. describe
 * turns the widget's current view tree into text lines, and the static installers register outside
 * activities so implicit intents resolve.
 */
package com.meldelix.msc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldelix.msc.widget.MSCAppWidgetProvider;
import com.meldelix.msc.widget.MeldelixWidgetService;
import com.meldelix.sdk.msc.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the device under Robolectric: places the widget, runs the services that
 * the app starts, delivers broadcasts and opens the activities it starts.
 */
public class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    public final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /** Intents of activities outside this app (URLs, other apps) that were opened. */
    public final List<Intent> opened = new ArrayList<>();
    /** Activities of this app that were opened. */
    public final List<Activity> activities = new ArrayList<>();

    private final ShadowApplication mShadowApp = shadowOf(app);
    /**
     * One controller per service class, so repeated starts reach the same instance as on a device;
     * stopServices empties it.
     */
    private final Map<Class<?>, ServiceController<?>> mServices = new HashMap<>();
    /**
     * Pre-incremented in runService, so start ids run 1, 2, 3 across all services of this Device.
     */
    private int mStartId;

    public Device() {
        // the device has its external storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Installs a game whose launcher activity this device can start, and returns that activity. */
    public static ComponentName installGame(String packageName) {
        // The launcher activity is always packageName + ".Main", e.g.
        // installGame("com.meldelix.farmtown") gives
        // com.meldelix.farmtown/com.meldelix.farmtown.Main.
        ComponentName game = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        addActivity(game, launcher);
        return game;
    }

    /** Installs a store app that handles market:// links. */
    public static void installMarketApp() {
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        addActivity(new ComponentName("com.android.vending", "com.android.vending.Store"), market);
    }

    private static void addActivity(ComponentName activity, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // IfNotPresent lets a package be installed again without a duplicate entry; the filter is
        // what makes implicit intents resolve to the activity.
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, filter);
    }

    /** Places the widget; the host calls the provider's onUpdate for it, as APPWIDGET_UPDATE does. */
    public int placeWidget() {
        return shadowOf(widgets).createWidget(MSCAppWidgetProvider.class, R.layout.appwidget);
    }

    public void broadcast(String action, int widgetId) {
        app.sendBroadcast(new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    /** Plays the system until nothing more happens for a while. */
    public void settle() throws Exception {
        // Ends once 1500 ms of wall time pass with no service or activity start, or at the 30 s
        // deadline. For example, a start found at 400 ms moves the end of the quiet window to 1900
        // ms.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30000;
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < deadline) {
            // Advances the paused looper's clock by 100 ms, running the messages and delayed posts
            // due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = false;
            // Drained to empty because a running service may start further services in the same
            // pass.
            for (Intent i = mShadowApp.getNextStartedService(); i != null; i = mShadowApp.getNextStartedService()) {
                runService(i);
                busy = true;
            }
            for (Intent i = mShadowApp.getNextStartedActivity(); i != null; i = mShadowApp.getNextStartedActivity()) {
                open(i);
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            // A real pause lets work on other threads post back to the main looper before the next
            // idle.
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        // Started-service intents must name an explicit component, since its class name is
        // dereferenced and loaded here.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<?> service = mServices.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create();
            mServices.put(cls, service);
        }
        // withIntent hands this start's intent to onStartCommand, with flags 0 and a fresh start
        // id.
        service.withIntent(intent).startCommand(0, ++mStartId);
    }

    /** The system destroys the running services; the next start creates them anew. */
    public void stopServices() {
        mServices.values().forEach(ServiceController::destroy);
        mServices.clear();
    }

    public void startWidgetService(String reqType, int widgetId) {
        // The single id goes in a one-element EXTRA_APPWIDGET_IDS array; the service runs at the
        // next settle.
        app.startService(new Intent(app, MeldelixWidgetService.class).putExtra("reqType", reqType)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        // Only intents naming a component in this app's package are built; implicit ones, such as
        // URL views or game launches, are only recorded.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume, so its views exist when
            // the caller reads them.
            activities.add(Robolectric.buildActivity(cls, intent).setup().get());
        } else {
            opened.add(intent);
        }
    }

    public View widgetView(int widgetId) {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    /** What the widget shows, a line per flipper item, then the buttons. */
    public List<String> describe(int widgetId) {
        View root = widgetView(widgetId);
        List<String> lines = new ArrayList<>();
        // Each flipper child becomes one line: the displayed child is marked "> " and the rest are
        // indented by two spaces. news_desc2 is added in parentheses only when it is non-empty.
        ViewFlipper flipper = root.findViewById(R.id.body_view_flipper);
        for (int i = 0; i < flipper.getChildCount(); i++) {
            View item = flipper.getChildAt(i);
            lines.add((i == flipper.getDisplayedChild() ? "> " : "  ")
                    + text(item, R.id.page_of_text) + " | " + text(item, R.id.news_title) + " | " + text(item, R.id.news_desc)
                    + (text(item, R.id.news_desc2).isEmpty() ? "" : " (" + text(item, R.id.news_desc2) + ")")
                    + " | [" + text(item, R.id.left_btn) + "]"
                    + " | icon " + (((ImageView) item.findViewById(R.id.news_icon)).getDrawable() != null ? "set" : "not set"));
        }
        // A final line gives the body and spinner visibility and each arrow button's state, e.g.
        // "prev shown/disabled".
        lines.add("body " + visibility(root.findViewById(R.id.body_main_cont))
                + ", spinner " + visibility(root.findViewById(R.id.loading_spinner_cont))
                + ", prev " + state(root.findViewById(R.id.bottom_prev_btn))
                + ", next " + state(root.findViewById(R.id.bottom_next_btn)));
        return lines;
    }

    private static String text(View item, int id) {
        CharSequence t = ((TextView) item.findViewById(id)).getText();
        // Null text becomes empty, so the desc2 check works and no "null" is printed.
        return t == null ? "" : t.toString();
    }

    private static String visibility(View v) {
        return v.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static String state(View b) {
        return visibility(b) + (b.isEnabled() ? "/enabled" : "/disabled");
    }

    public static ViewGroup flipper(View root) {
        return root.findViewById(R.id.body_view_flipper);
    }
}
