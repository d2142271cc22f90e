package app.music.player;

import android.view.View;

import com.sellebex.twice.ActivityMusicPlayer;

/**
 * Shows the lyric in Roman letters; next and previous keep this choice.
 */
public class RomanClickListener implements View.OnClickListener {

    private final ActivityMusicPlayer activity;

    public RomanClickListener(ActivityMusicPlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.isRomanLyric = true;
        activity.lyricView.setText(activity.lyric);
    }
}
