package app.music.player;

import android.view.View;

import com.sellebex.twice.ActivityMusicPlayer;

/**
 * The English button: shows the English lyric; next and previous keep this choice.
 */
public class PlayerNavListener implements View.OnClickListener {

    private final ActivityMusicPlayer activity;

    public PlayerNavListener(ActivityMusicPlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.isRomanLyric = false;
        activity.lyricView.setText(activity.lyricEnglish);
    }
}
