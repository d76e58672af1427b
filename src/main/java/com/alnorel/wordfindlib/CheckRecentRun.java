/*
 * Started service that runs a reminder loop for Turkish-language installs. Each start checks a
 * private preferences file and the local hour, and may post one random reminder notification that
 * opens MainActivity. Every start, whatever the language or outcome, schedules the next wake-up
 * five days ahead and then stops itself. The loop therefore keeps going only through the alarm
 * that each run sets.
 */
package com.alnorel.wordfindlib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Random;

public class CheckRecentRun extends Service  {

    private static Long dayMillis = 1 * 24 * 60 * 60 * 1000L;
    private static Long minuteMillis = (60 * 1 * 1000L);
    /**
     * 5 × 86,400,000 = 432,000,000 ms. The same delay serves as the inactivity threshold and as
     * the gap between alarms.
     */
    private static long reminderDelayMillis = 5 * dayMillis;

    /**
     * Reminder texts. showNotification picks one of them uniformly at random each time.
     */
    String[] messages = new String[]{
            "Dersini vermen gerekenler var, neredesin?",
            "Evden işe, işten eve! Sıkılmadın mı?",
            "Neredesin sen kaç gündür!",
            "Kelime bul oynamak hafıza geriliğini engeller, biliyor muydun?",
            "Bol su içmek cildi, Kelime Bul beyni gençleştirir",
            "Kelime Bul oynamak sınavlarda başarıyı artırıyormuş",
            "Kendine bir iyilik yap ve kelime bul",
            "Herkes mutlu olmayı hakeder. Kelime bulmak mutlu eder",
            "Her gün 30dk yürümek ve kelime bulmak sizi dinç tutar",
            "Nerede o eski oyunlar? Kelime Bul hala burada!",
            "Hayatında ilk söylediğin kelime neydi?",
            "Büyüklerimizin bildiği var ki Kelime Bul oynarlar",
            "Aşk, aynı anda kelime bulmaktır",
            "Aşk, zor kelimeleri birlikte bulmaktır",
            "Aşk, bazen onun hoşuna giden kelimeleri bulmaktır",
            "Hayatın anlamını bulamadın değil mi? Sen en iyisi Kelime Bul",
            "Sensiz buraların tadı yok",
            "Hayatında başka bir oyun mu var?:(",
            "Eline aldın artık, bir el oynarsın!",
            "Naz yapma da haydi katıl bize",
            "Oturmaya mı geldik? Haydi oyuna!",
            "Gel de ortam şenlensin!",
            "Orada olduğunu biliyoruz. Haydi bize katıl!",
            "Burada sana meydan okuyanlar var!",
            "Sıkılmış bir halin var. Hadi oyuna!",
            "Bırak şu işi gücü de bize katıl!",
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GameApplication application = (GameApplication) getApplicationContext();
        // For any language other than "tr", the check is skipped but the rescheduling below still
        // happens.
        if ("tr".equals(((GameApplication) GameApplication.getInstance()).getLanguage())) {
            // The intent built in scheduleNext carries no extras, so starts fired by the alarm
            // read false here.
            boolean firstRun = intent.getBooleanExtra("firstRun", false);
            SharedPreferences timerPrefs = getSharedPreferences("PrefsTimer", 0);
            final Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // All four must hold: reminders enabled (on by default), not a first run, a stored
            // lastRun more than five days old, and a local hour of 18 or later. A missing lastRun
            // defaults to Long.MAX_VALUE, so the comparison fails and nothing is shown. Example:
            // lastRun at day 0 noon and now day 6 at 19:00 passes.
            if (timerPrefs.getBoolean("enabled", true) && !firstRun && timerPrefs.getLong("lastRun", Long.MAX_VALUE) < System.currentTimeMillis() - reminderDelayMillis && hour >= 18) {
                showNotification();
            }
        }
        scheduleNext();
        stopSelf();
        // Returns the platform's default start mode. stopSelf has already been requested.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    public void scheduleNext() {
        Intent intent = new Intent(this, CheckRecentRun.class);
        // FLAG_CANCEL_CURRENT with the fixed request code cancels the earlier PendingIntent, so
        // only the newest alarm can start this service.
        PendingIntent pIntent = PendingIntent.getService(this, 131313, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. Each run re-arms the alarm, which
        // keeps the chain going.
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + reminderDelayMillis, pIntent);
    }

    public void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this,MainActivity.class);
        Random random = new Random();
        // nextInt(length) yields an index from 0 to length − 1, so it is always in range.
        int rnd = random.nextInt(messages.length);
        String message = messages[rnd];
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher));
        mBuilder.setContentTitle((CharSequence) getString(R.string.app_name));
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(message );
        mBuilder.setStyle(bigText);
        mBuilder.setContentText(message);
        mBuilder.setWhen(System.currentTimeMillis());
        // With a fixed request code and FLAG_UPDATE_CURRENT, every reminder reuses one
        // PendingIntent that opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) 131314,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        Notification note = mBuilder.build();
        // Assigning replaces all flags with auto-cancel alone, so a tap dismisses the
        // notification.
        note.flags = Notification.FLAG_AUTO_CANCEL;
        note.defaults = Notification.DEFAULT_VIBRATE;
        new Random().nextInt(1000);
        // A fixed id makes each new reminder replace the previous one rather than stack.
        notificationManager.notify(19857486, note);

    }

}
