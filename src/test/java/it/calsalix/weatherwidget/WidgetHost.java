/*
 * Helpers that play the home screen for the tests. setUpHost must run first, so that its trimmed
 * filters are in place before widgets are added. addWidget, update and remove then send the
 * broadcasts a home screen sends, while configure and save drive a widget's configuration screen.
 * await idles the main looper and polls a condition until background work has finished. The
 * broadcast helpers idle the looper once, so their receivers have run by the time they return.
 */
package it.calsalix.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.WebStandIn;

/**
 * What the tests do in place of the device: the home screen that adds widgets and opens their
 * configuration screens, the main thread's loop, and the web stand-in on this machine.
 */
public class WidgetHost {

    public static Context context() {
        // Every helper goes through the Robolectric application, so all of them share one context.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the web stand-in, and makes Robolectric deliver the widget actions, which the home
     * screen sends to one provider by name, to that provider alone, as Android does: Robolectric
     * also hands an explicit broadcast to every receiver whose filter has its action.
     */
    public static void setUpHost() {
        try {
            // Any exception while starting WebStandIn becomes an AssertionError, which fails the
            // test at setup.
            WebStandIn.startOnce();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Each registered filter is replaced by a fresh one that holds only its remaining actions.
        for (ShadowApplication.Wrapper receiver : shadowOf((Application) context()).getRegisteredReceivers()) {
            IntentFilter filter = new IntentFilter();
            for (int i = 0; i < receiver.intentFilter.countActions(); i++) {
                // A filter with the widget update action and a custom action, for example, keeps
                // only the custom one.
                if (!receiver.intentFilter.getAction(i).startsWith("android.appwidget.action."))
                    filter.addAction(receiver.intentFilter.getAction(i));
            }
            receiver.intentFilter = filter;
        }
    }

    /** Adds a widget of the provider to the home screen and returns its id. */
    public static int addWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        // The shadow runs the provider's onUpdate for the new id, so the widget's view exists on
        // return.
        return shadowOf(AppWidgetManager.getInstance(context())).createWidget(provider, layout);
    }

    public static View widgetView(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId);
    }

    public static String widgetText(int widgetId, int viewId) {
        View view = widgetView(widgetId).findViewById(viewId);
        // This throws if the id names no TextView or no view at all; await treats either as not
        // ready yet.
        return ((TextView) view).getText().toString();
    }

    /** Opens a widget's configuration screen and waits until it has loaded the widget's config. */
    public static <T extends Activity> T configure(Class<T> screen, int widgetId) {
        Intent intent = new Intent(context(), screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup takes the activity through creation to a resumed, visible state before the wait
        // begins.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Loading counts as done once no dialog is showing.
        awaitDialogClosed();
        return activity;
    }

    /** Saves a configuration screen and checks that it closes with RESULT_OK for the host. */
    public static void save(Activity conf) {
        conf.findViewById(R.id.save_button).performClick();
        // The screen may finish only after background work, so the helper waits on isFinishing
        // instead of checking it at once.
        await(conf::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
    }

    public static void awaitDialogClosed() {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // If no dialog was ever shown, that also counts as closed.
            return dialog == null || !dialog.isShowing();
        });
    }

    /** Runs the main thread's loop until the condition holds, as background work finishes. */
    public static void await(BooleanSupplier condition) {
        // The limit is forty seconds of wall-clock time; after that the loop fails the test
        // instead of hanging.
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            // Idling first runs whatever has been posted to the main thread, before the condition
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A condition may throw while views are not built yet; any RuntimeException counts
                // as false, so only the timeout ends such a wait.
                if (condition.getAsBoolean())
                    return;
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The host's update broadcast for these widgets of the provider. */
    public static void update(Class<? extends AppWidgetProvider> provider, int... widgetIds) {
        // The intent is explicit by class, and setUpHost has removed the widget actions from the
        // filters, so only this provider gets it.
        Intent intent = new Intent(context(), provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context().sendBroadcast(intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
        // Idling delivers the broadcast and runs the receiver before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's broadcast for a widget taken off the home screen. */
    public static void remove(Class<? extends AppWidgetProvider> provider, int widgetId) {
        Intent intent = new Intent(context(), provider).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        context().sendBroadcast(intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent broadcast(String action, Class<?> receiver) {
        // A null receiver sends an implicit broadcast to every matching filter; a class sends it
        // to that receiver by name.
        Intent intent = receiver == null ? new Intent(action) : new Intent(context(), receiver).setAction(action);
        context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }
}
