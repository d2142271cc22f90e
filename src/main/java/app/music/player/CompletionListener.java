package app.music.player;

import android.media.MediaPlayer;
import android.view.View;

import com.sellebex.twice.ActivityMusicPlayer;
import com.sellebex.twice.R;

/**
 * At the end of a song: with repeat on the same song plays again, else the player moves on as the
 * next button does.
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {

    private final ActivityMusicPlayer activity;

    public CompletionListener(ActivityMusicPlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The repeat button's tag is kept in step with mastercontrol's isrepeat.
        View repeatButton = activity.findViewById(R.id.bt_repeat);
        if (repeatButton.getTag(repeatButton.getId()) != null) {
            activity.playCurrentSong();
        } else {
            activity.controlClick(activity.findViewById(R.id.bt_next));
        }
    }
}
