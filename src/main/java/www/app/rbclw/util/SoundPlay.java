/*
 * One shared instance holds the application context so no Activity is kept alive; each Play
 * creates its own MediaPlayer, so sounds can overlap.
 */
package www.app.rbclw.util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a raw sound once; each player is released when it completes.
 */
public class SoundPlay {
	private static SoundPlay _object = null;
	private Context context;

	private SoundPlay(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SoundPlay GetInstance(Context context) {
		if (_object == null) {
			_object = new SoundPlay(context);
		}
		return _object;
	}

	public void Play(int rawId) {
		MediaPlayer mp = MediaPlayer.create(context, rawId);
		// create returns null when the sound cannot be prepared; the call then plays nothing.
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
	}
}
