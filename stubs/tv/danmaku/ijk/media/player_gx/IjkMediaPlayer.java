// Stands in for the ijkplayer fork's native player, which can't be had: each frame that the drone sends (one JPEG
// picture) is decoded with BitmapFactory; it reports prepared at the first frame, the video size and each frame.
package tv.danmaku.ijk.media.player_gx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class IjkMediaPlayer implements IMediaPlayer {

    public interface OnFrameListener {
        void onFrame(IMediaPlayer mp, Bitmap frame);
    }

    private OnPreparedListener onPreparedListener;
    private OnFrameListener onFrameListener;
    private volatile int videoWidth, videoHeight;
    private volatile boolean prepared, released;

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnFrameListener(OnFrameListener listener) {
        onFrameListener = listener;
    }

    /** Decodes one frame and tells the listeners on the calling thread; bytes that are no picture are skipped. */
    public void decodeFrame(byte[] data) {
        Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (frame == null || released) {
            return;
        }
        videoWidth = frame.getWidth();
        videoHeight = frame.getHeight();
        if (!prepared) {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(this);
            }
        }
        if (onFrameListener != null) {
            onFrameListener.onFrame(this, frame);
        }
    }

    public void release() {
        released = true;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public boolean isPlaying() {
        return prepared && !released;
    }
}
