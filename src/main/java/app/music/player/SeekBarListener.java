package app.music.player;

import android.widget.SeekBar;

import com.sellebex.twice.ActivityMusicPlayer;

/**
 * Moves playback to the dragged fraction of the song. The refresh loop is stopped while the bar is
 * dragged so that it does not move the thumb back.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final ActivityMusicPlayer activity;

    public SeekBarListener(ActivityMusicPlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        activity.handler.removeCallbacks(activity.updateSongTime);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.handler.removeCallbacks(activity.updateSongTime);
        // The bar's maximum is 10000, as set in onCreate.
        long position = (long) seekBar.getProgress() * activity.mediaPlayer.getDuration() / seekBar.getMax();
        activity.mediaPlayer.seekTo((int) position);
        activity.handler.post(activity.updateSongTime);
    }
}
