/*
 * Holds static helpers for the player screen: one colours the status bar, one posts the player
 * notification. Each notification button carries a broadcast PendingIntent aimed at
 * NotificationActionService, whose intent action names the button. Posting again under
 * NOTIFICATION_ID replaces the notification shown rather than adding one.
 */
package base.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sellebex.twice.R;
import com.sellebex.twice.Services.NotificationActionService;

public class Tools {

    /** The id of the player notification; push messages count up from 1. */
    public static final int NOTIFICATION_ID = 0;

    public static void setSystemBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // The status bar colour only takes effect when the window draws the system bar backgrounds
        // and the translucent status flag is cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    /**
     * Posts the player notification on channel "twicesongs" with previous, play/pause and next
     * actions. playing is 1 while the song plays (the action offers pause) and 0 while it is paused.
     */
    public static void createNotification(Context context, String albumLine, String title, int playing) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "twicesongs")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(albumLine)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(android.R.drawable.ic_media_previous, "Previous", action(context, "actionprevious"))
                .addAction(playing == 1 ? R.drawable.ic_pause : R.drawable.ic_play_arrow,
                        playing == 1 ? "Pause" : "Play", action(context, "actionplay"))
                .addAction(android.R.drawable.ic_media_next, "Next", action(context, "actionnext"));
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    private static PendingIntent action(Context context, String action) {
        // Setting the component sends the broadcast only to NotificationActionService.
        Intent intent = new Intent(context, NotificationActionService.class).setAction(action);
        // All three actions share request code 0, but their intents differ in action, so each gets
        // its own PendingIntent; FLAG_IMMUTABLE keeps the receiving side from changing the wrapped
        // intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
