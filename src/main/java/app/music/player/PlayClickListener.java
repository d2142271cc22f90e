/*
 * Builds the same TWICE_SONGS intent, with actionname set to actionplay, and calls the activity's
 * actionReceiver.onReceive directly instead of broadcasting it, so the tap takes effect at once.
 */
package app.music.player;

import android.content.Intent;
import android.view.View;

import com.sellebex.twice.ActivityMusicPlayer;

/**
 * The play/pause button does what the notification's play/pause action does.
 */
public class PlayClickListener implements View.OnClickListener {

    private final ActivityMusicPlayer activity;

    public PlayClickListener(ActivityMusicPlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.actionReceiver.onReceive(activity, new Intent("TWICE_SONGS").putExtra("actionname", "actionplay"));
    }
}
