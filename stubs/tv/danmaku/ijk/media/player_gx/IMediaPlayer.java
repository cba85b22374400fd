// Stands in for the ijkplayer fork's IMediaPlayer (tv.danmaku.ijk.media.player_gx): the members that the app calls.
package tv.danmaku.ijk.media.player_gx;

public interface IMediaPlayer {

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}
