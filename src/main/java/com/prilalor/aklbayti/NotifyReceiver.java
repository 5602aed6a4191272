/*
 * Posts a reminder notification when an alarm broadcast arrives. The receiver uses the title, text
 * and route extras, falling back to a default title when none is given. It ensures the reminder
 * channel exists and builds a notification that opens MainActivity and passes the route along when
 * one is present. Every failure is swallowed, so a bad broadcast posts nothing.
 */
package com.prilalor.aklbayti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Fires the scheduled reminder from a system alarm, even after the app was closed. */
public class NotifyReceiver extends BroadcastReceiver {
  public static final String CHANNEL = "akl_reminders";
  public static final String CHANNEL_NAME = "تذكيرات أكلة بيتي";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (intent == null) return;
    try {
      String title = intent.getStringExtra("title");
      String text = intent.getStringExtra("text");
      String route = intent.getStringExtra("route");
      if (title == null || title.trim().length() == 0) title = "أكلة بيتي";
      if (text == null) text = "";

      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // Creating a channel that already exists has no effect, so this step runs on every
      // broadcast.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(ch);
      }

      Intent open = new Intent(ctx, MainActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (route != null && route.length() > 0) open.putExtra("route", route);
      // The request code comes from the low 16 bits of the current time, so separate reminders get
      // distinct PendingIntents for opening the app.
      PendingIntent pi = PendingIntent.getActivity(ctx, (int) (System.currentTimeMillis() & 0xffff), open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          ? new Notification.Builder(ctx, CHANNEL)
          : new Notification.Builder(ctx);
      b.setSmallIcon(R.drawable.ic_notif)
       .setContentTitle(title)
       .setContentText(text)
       .setAutoCancel(true)
       .setContentIntent(pi);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_DEFAULT);
      // The time-based, non-negative ID gives each reminder its own notification rather than
      // replacing the previous one.
      nm.notify((int) (System.currentTimeMillis() & 0x7fffffff), b.build());
    } catch (Throwable ignored) {}
  }
}
