/*
 * Checks the reminder path from a bridge call through to the notification and back into the app.
 * Each test takes the NotifyBridge instance that MainActivity registered on its WebView, schedules
 * through it, and inspects the shadow AlarmManager, the "notify_bridge" preferences and the
 * NotificationManager. The fire helper schedules one reminder, fires its alarm and runs the main
 * looper so NotifyReceiver posts. Tests that use fire rely on its alarm being the first one
 * scheduled.
 */
package com.prilalor.aklbayti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reminders as page script makes them: through the bridge in MainActivity's WebView. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
  private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
  private final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
  /**
   * Fetching the registered object means the tests call the same instance that page script would
   * reach.
   */
  private final NotifyBridge bridge =
      (NotifyBridge) shadowOf((WebView) act.findViewById(R.id.web)).getJavascriptInterface("NotifyBridge");
  private final ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
  private final NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
  /**
   * One hour ahead, so this time needs no moving and is expected back unchanged as the trigger
   * time.
   */
  private final long at = System.currentTimeMillis() + 3600000;

  @Test
  public void requestPermissionAsksUntilGranted() {
    // Without the grant, the call returns false and triggers a runtime request, which is recorded
    // with request code 71.
    assertFalse(bridge.requestPermission());
    ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
    assertEquals(71, asked.requestCode);
    assertEquals(PERMISSION, asked.requestedPermissions[0]);

    shadowOf(act.getApplication()).grantPermissions(PERMISSION);
    assertTrue(bridge.requestPermission());
  }

  @Test
  public void scheduleSetsOneAlarmEachAndMovesPastTimesAhead() {
    long before = System.currentTimeMillis();
    assertTrue(bridge.schedule(at, "غداء", "هيا", "/meals/3"));
    // Time 0 is in the past; the asserts below expect it moved to about one second after the call.
    assertTrue(bridge.schedule(0, "عشاء", "", ""));
    assertTrue(bridge.schedule(at + 432000000, "غداء", "", "")); // five days on
    List<ScheduledAlarm> list = alarms.getScheduledAlarms();
    assertEquals(3, list.size());
    // The preferences keep one id per scheduled reminder, so three schedules leave three entries.
    assertEquals(3, act.getSharedPreferences("notify_bridge", Context.MODE_PRIVATE).getStringSet("ids", null).size());

    ScheduledAlarm soon = list.get(0), later = list.get(1); // soonest first
    // The bounds allow for the clock moving during the calls: the trigger must be at least one
    // second after the start of the test and at most one second after now.
    assertTrue(soon.triggerAtTime >= before + 1000 && soon.triggerAtTime <= System.currentTimeMillis() + 1000);
    assertEquals(at, later.triggerAtTime);
    assertEquals(AlarmManager.RTC_WAKEUP, later.type);
    // The shadow exposes the intent wrapped in the alarm's PendingIntent, showing the receiver and
    // the extras it will get.
    Intent sent = shadowOf(later.operation).getSavedIntent();
    assertEquals(NotifyReceiver.class.getName(), sent.getComponent().getClassName());
    assertEquals("غداء", sent.getStringExtra("title"));
    assertEquals("هيا", sent.getStringExtra("text"));
    assertEquals("/meals/3", sent.getStringExtra("route"));
  }

  @Test
  public void alarmPostsNotificationThatOpensTheRoute() throws Exception {
    Notification n = fire("غداء", "هيا", "/meals/3");
    assertEquals(NotifyReceiver.CHANNEL, n.getChannelId());
    assertEquals(NotifyReceiver.CHANNEL_NAME, nm.getNotificationChannel(NotifyReceiver.CHANNEL).getName());
    assertEquals("غداء", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("هيا", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // Sending the content intent starts an activity; building a new MainActivity from that intent
    // shows the route extra becoming SITE plus route.
    n.contentIntent.send();
    Intent open = shadowOf(act.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
    assertEquals(MainActivity.SITE + "/meals/3", shadowOf((WebView) opened.findViewById(R.id.web)).getLastLoadedUrl());
  }

  @Test
  public void blankTitleFallsBackToAppName() {
    // A whitespace-only title is treated as blank, and a null route is accepted.
    Notification n = fire("  ", "نص", null);
    assertEquals(act.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
  }

  @Test
  public void cancelAllClearsAlarmsRecordAndNotifications() {
    fire("غداء", "", "");
    bridge.schedule(at + 60000, "عشاء", "", "");
    // This clears the already posted notification as well as the pending alarm, and removes the
    // ids key entirely, so it reads back as null rather than as an empty set.
    bridge.cancelAll();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertNull(act.getSharedPreferences("notify_bridge", Context.MODE_PRIVATE).getStringSet("ids", null));
    assertEquals(0, shadowOf(nm).size());
  }

  /** Schedules a reminder, lets its alarm go off and returns the notification that it posts. */
  private Notification fire(String title, String text, String route) {
    assertTrue(bridge.schedule(at, title, text, route));
    alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
    // Firing only queues the broadcast; idling the main looper runs NotifyReceiver so that it
    // posts.
    shadowOf(Looper.getMainLooper()).idle();
    List<Notification> posted = shadowOf(nm).getAllNotifications();
    assertEquals(1, posted.size());
    return posted.get(0);
  }
}
