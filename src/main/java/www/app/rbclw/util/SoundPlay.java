package www.app.rbclw.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays a raw sound once; each player is released when it completes.
 */
public class SoundPlay {
	private static SoundPlay _object = null;
	private Context context;

	private SoundPlay(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public static synchronized SoundPlay GetInstance(Context context) {
		if (_object == null) {
			_object = new SoundPlay(context);
		}
		return _object;
	}

	public void Play(int rawId) {
		try {
			MediaPlayer mp = MediaPlayer.create(context, rawId);
			if (mp == null) {
				return;
			}
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
		} catch (Exception e) {
			Log.e("SoundPlay", "play " + rawId + ": " + e);
		}
	}
}
