/*
 * Schedules local reminder notifications on behalf of page script and clears them again.
 * schedule() builds a broadcast to NotifyReceiver carrying title, text and route, sets an
 * allow-while-idle wall-clock alarm for it, and records the request code in the "notify_bridge"
 * preferences. cancelAll() rebuilds a matching PendingIntent for each recorded code, cancels the
 * alarms, and then clears both the record and the posted notifications.
 */
package com.prilalor.aklbayti;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.util.HashSet;
import java.util.Set;

/** JS bridge that schedules system-alarm notifications which fire while the app is closed. */
public class NotifyBridge {
  private final Activity act;
  public NotifyBridge(Activity act) { this.act = act; }

  @JavascriptInterface
  public boolean requestPermission() {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
      if (act.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
        return true;
      // Bridge calls do not arrive on the main thread, so the permission request is posted to the
      // UI thread.
      act.runOnUiThread(new Runnable() { public void run() {
        try { act.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 71); }
        catch (Throwable ignored) {}
      }});
    } catch (Throwable ignored) {}
    return false;
  }

  @JavascriptInterface
  public boolean schedule(long at, String title, String text, String route) {
    try {
      // A time in the past or less than one second ahead is pushed to one second from now, so the
      // alarm still fires soon.
      long when = Math.max(at, System.currentTimeMillis() + 1000);
      Intent i = new Intent(act, NotifyReceiver.class);
      i.putExtra("title", title == null ? "" : title);
      i.putExtra("text", text == null ? "" : text);
      i.putExtra("route", route == null ? "" : route);
      // Request code from the time's low 31 bits plus the title's hash remainder, and the mask keeps
      // it non-negative. A second call with the same time and title updates the same PendingIntent
      // and so replaces the earlier alarm.
      int id = (int) (when & 0x7fffffff);
      if (title != null) id = (id + Math.abs(title.hashCode() % 1000)) & 0x7fffffff;
      PendingIntent pi = PendingIntent.getBroadcast(act, id, i,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return false;
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
      remember(id);
      return true;
    } catch (Throwable ignored) { return false; }
  }

  @JavascriptInterface
  public void cancelAll() {
    try {
      Set<String> ids = prefs().getStringSet("ids", new HashSet<String>());
      for (String s : ids) {
        try {
          // PendingIntent matching ignores extras, so an intent without them and with the same
          // request code finds the scheduled one.
          int id = Integer.parseInt(s);
          Intent i = new Intent(act, NotifyReceiver.class);
          PendingIntent pi = PendingIntent.getBroadcast(act, id, i,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
          if (am != null) am.cancel(pi);
          pi.cancel();
        } catch (Throwable ignored) {}
      }
      prefs().edit().remove("ids").apply();
      NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancelAll();
    } catch (Throwable ignored) {}
  }

  private SharedPreferences prefs() { return act.getSharedPreferences("notify_bridge", Context.MODE_PRIVATE); }
  private void remember(int id) {
    try {
      // The set returned by getStringSet must not be modified, so a copy is edited and written
      // back.
      Set<String> ids = new HashSet<>(prefs().getStringSet("ids", new HashSet<String>()));
      ids.add(String.valueOf(id));
      prefs().edit().putStringSet("ids", ids).apply();
    } catch (Throwable ignored) {}
  }
}
