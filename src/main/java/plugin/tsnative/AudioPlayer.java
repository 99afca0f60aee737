/*
 * Plays one audio file through a single MediaPlayer. The constructor opens the file, passes its
 * descriptor to the player, registers completion and error listeners, and prepares the player
 * synchronously, so a new instance is ready for start. The playback controls map directly onto the
 * player and convert between seconds and milliseconds. Natural completion, playback errors and
 * stop all report through sendEventFinish, which first notifies the LuaLoader and then sends a
 * finish event tagged with this player's id. stop always releases the player, so an instance
 * cannot play again after it.
 */
package plugin.tsnative;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Plays an audio file and reports the end of playback to Lua.
 */
public class AudioPlayer {

	/**
	 * This player is created once per instance, and stop releases it.
	 */
	final MediaPlayer fPlayer;
	final String fPath;
	/**
	 * This id is copied into every finish event, so Lua can tell which player ended.
	 */
	final String fPlayerStrId;
	final LuaLoader fLuaLoader;

	public AudioPlayer(String audioPath, LuaLoader luaLoader, String playerStrId) throws IOException, IllegalStateException {
		fPath = sanitizePath(audioPath);
		fPlayerStrId = playerStrId;
		fLuaLoader = luaLoader;

		// Length and stream come from the raw audioPath, not fPath. Offset 0 with the full file
		// length plays the whole file. The player keeps its own copy of the descriptor, so the
		// stream is closed once the data source is set.
		File toFile = new File(audioPath);
		long length = toFile.length();
		FileInputStream fileInputStream = new FileInputStream(toFile);
		FileDescriptor fd = fileInputStream.getFD();

		fPlayer = new MediaPlayer();
		try {
			fPlayer.setDataSource(fd, 0, length);
		} finally {
			fileInputStream.close();
		}

		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				sendEventFinish(true, null);
			}
		};
		fPlayer.setOnCompletionListener(completionListener);

		MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, and MediaPlayer then skips the
				// completion listener, so a failure sends one finish event and not a second one
				// for success.
				RuntimeException re = new RuntimeException("MediaPlay playing on error reason: " + what + " extra:" + extra);
				sendEventFinish(false, re);
                return true;
            }
		};
		fPlayer.setOnErrorListener(errorListener);

		try {
			// A failed prepare is logged and rethrown, and an IOException from the file or the
			// data source propagates to the caller.
			fPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The path is returned unchanged, so fPath always equals the constructor's audioPath.
	 */
	private String sanitizePath(String path) {
		return path;
	}

	public String getPath() {
		return fPath;
	}

	public String getPlayerId() { return fPlayerStrId; }

	public void start() throws IllegalStateException {
		fPlayer.start();
	}

	public void pause() throws IllegalStateException {
		fPlayer.pause();
	}

	public void resume() throws IllegalStateException {
		// MediaPlayer.start continues from the paused position, so resume needs nothing beyond
		// start.
		fPlayer.start();
	}

	public void seekTo(double secToSeekAt) throws IllegalStateException {
		// Seconds become whole milliseconds by truncation: 2.5 gives 2500 and 1.0009 gives 1000.
		// Playback then starts even if the player was paused.
		fPlayer.seekTo((int)(secToSeekAt*1000.0));
		fPlayer.start();
	}

	public double getCurrentPosition() throws IllegalStateException {
		// Milliseconds become seconds, so a position of 1500 returns 1.5.
		return fPlayer.getCurrentPosition() / 1000.0;
	}

	public boolean isPlaying() {
		return fPlayer.isPlaying();
	}

	public void sendEventFinish(boolean isSuccess, Throwable e) {
		// With a null LuaLoader the method does nothing, not even the onFinishOrErrorPlay
		// notification.
		if (fLuaLoader != null) {

			this.fLuaLoader.onFinishOrErrorPlay(this);

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("phase", "finished");
			parameters.put("isSuccess", isSuccess ? "true" : "false");
			parameters.put("playerId", fPlayerStrId);
			if (e != null) {
				// The reason is the exception's toString, for example "java.lang.RuntimeException:
				// MediaPlay playing on error reason: 1 extra:0".
				parameters.put("reason", e.toString());
			}

			this.fLuaLoader.sendRuntimeEvent("tsaudiomulti-native-playing-finish", parameters);
		}
	}

	/**
	 * A finish event is sent whether stop succeeds or fails, and release runs in every case. Any
	 * IllegalStateException is rethrown only after release, so a second stop also fails, reports
	 * isSuccess false and throws.
	 */
	public void stop() throws IllegalStateException {
		IllegalStateException ise = null;
		try {
			fPlayer.stop();
			sendEventFinish(true, null);
		} catch (IllegalStateException e1) {
			ise = e1;
			sendEventFinish(false, e1);
		} finally {
			fPlayer.release();
		}

		if (ise != null) {
			throw ise;
		}
	}
}
