/*
 * Drives the system work that Robolectric only records. fireAlarm, reboot, broadcast and send each
 * hand an intent to the framework and then call runStartedServices. That method idles the main
 * looper and empties Robolectric's queue of started-service intents. Services that are not
 * IntentServices are kept in sRunning by class, so a later start reaches the same instance through
 * onStartCommand. The map is cleared whenever RuntimeEnvironment returns a different Application.
 * One counter supplies the start ids of every service.
 */
package com.sytatec.testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The system's part of alarms, broadcasts, started services and device state under Robolectric.
 * Robolectric records alarms and the intents of startService / startWakefulService but fires and
 * runs nothing: this fires an alarm's PendingIntent when it falls due, delivers broadcasts to the
 * manifest's receivers and runs each started service as the system would: onCreate once, then
 * onStartCommand for each start while the service lives (an IntentService handles each intent on
 * its own worker thread and stops itself, so it is created again for a later start).
 */
public final class SystemHost {

    /**
     * Shared by every service and never reset here, so start ids only grow across calls: the first
     * start gets 1, the next 2, and so on.
     */
    private static int sStartId;
    private static Application sApp;
    /**
     * Controllers of created services by service class. IntentService subclasses are never put
     * here, so each of their starts builds a new instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> sRunning = new HashMap<>();

    private SystemHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The alarm set with a PendingIntent for this action, or null. */
    public static ScheduledAlarm alarm(String action) {
        // Compares only the action of the intent saved in each alarm's PendingIntent and returns
        // the first match in Robolectric's list order. Extras, data and trigger time are not
        // looked at.
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm for this action falls due: its broadcast is sent and the services it starts run. */
    public static void fireAlarm(String action) {
        ScheduledAlarm alarm = alarm(action);
        if (alarm == null) {
            throw new AssertionError("No alarm set for " + action);
        }
        // The alarm's PendingIntent is sent here, but any service it starts is only queued, hence
        // the runStartedServices call after it.
        shadowOf(alarmManager()).fireAlarm(alarm);
        runStartedServices();
    }

    /** The device restarts: alarms are lost, then BOOT_COMPLETED reaches the app. */
    public static void reboot() {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            alarmManager().cancel(alarm.operation);
        }
        // setPackage keeps the boot broadcast to this app's receivers.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
    }

    /** A broadcast from the system (or another app) reaches the receivers; the services they start run. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        runStartedServices();
    }

    /** The system sends a PendingIntent (a tapped or dismissed notification); the services it starts run. */
    public static void send(PendingIntent pendingIntent) {
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        runStartedServices();
    }

    /** Runs every service started so far, including those started while running them. */
    public static void runStartedServices() {
        // Idling first lets the trigger's broadcasts and posted work run, so the services their
        // receivers start are queued before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // An implicit intent is matched against the manifest through the package manager to
            // learn the service class.
            if (component == null) {
                ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            // A different Application instance means a new test, so controllers kept from the
            // earlier one are dropped and their services are created again.
            if (sApp != app()) {
                sApp = app();
                sRunning.clear();
            }
            try {
                Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = sRunning.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls, intent).create();
                    if (!IntentService.class.isAssignableFrom(cls)) {
                        sRunning.put(cls, service);
                    }
                }
                // Every start, new or reused, goes through onStartCommand with flags 0 and the
                // next start id. withIntent makes that call see this start's intent, not the one
                // the controller was built with.
                service.withIntent(intent).startCommand(0, ++sStartId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each start runs what the service posted to the main looper. A service
            // started there is queued and taken by the next pass of the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The device is on wifi and charging, with the sticky battery broadcast the system keeps
     * (Robolectric's network is mobile and it has no battery broadcast until the host sets them).
     */
    public static void wifiAndCharger() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Level 80 of scale 100 reads as 80 per cent, and EXTRA_PLUGGED set to AC marks the device
        // as on mains power.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        // Sticky, so a receiver registered later still gets this intent, and registerReceiver with
        // a null receiver returns it.
        app().sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }
}
