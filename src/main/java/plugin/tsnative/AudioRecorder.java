/*
 * Records microphone audio into an MPEG-4 file with AAC encoding, at the sampling rate, bit rate
 * and channel count the caller gives. The constructor configures the recorder, registers an error
 * listener and prepares it, so start can follow at once. fIsRecording is changed only by start and
 * stop, and the error listener leaves it unchanged. stop sends a success event and then resets and
 * releases the recorder. Events go to Lua only when a LuaLoader was supplied.
 */
package plugin.tsnative;

import android.media.MediaRecorder;

import java.io.IOException;
import java.util.HashMap;

public class AudioRecorder {

	final MediaRecorder fRecorder;
	final String fPath;
	boolean fIsRecording;
	final LuaLoader fLuaLoader;

	public AudioRecorder(String path, int samplingRate, int bitRate, int channels, LuaLoader luaLoader) throws IOException, IllegalStateException {
		fPath = sanitizePath(path);
		this.fLuaLoader = luaLoader;
		fIsRecording = false;

		fRecorder = new MediaRecorder();
		// MediaRecorder requires this order: the audio source before the output format, the format
		// before the encoder, and prepare last.
		fRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		fRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		fRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		fRecorder.setAudioSamplingRate(samplingRate);
		fRecorder.setAudioChannels(channels);
		fRecorder.setAudioEncodingBitRate(bitRate);

		// The raw path is used here, which matches fPath because sanitizePath returns its input
		// unchanged.
		fRecorder.setOutputFile(path);

		MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				// The check uses the constructor parameter captured by the listener, which is the
				// same object as fLuaLoader.
				if (luaLoader != null) {
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("phase", "finished");
					parameters.put("isSuccess", "false");
					// The error code is the what value as a decimal string, so what equal to 1
					// gives "1"; extra is not reported.
					parameters.put("errorCode", "" + what);
					luaLoader.sendRuntimeEvent("tsaudiomulti-native-recording-finish", parameters);
				}
			}
		};

		fRecorder.setOnErrorListener(errorListener);

		try {
			fRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private String sanitizePath(String path) {
		return path;
	}

	public String getPath() {
		return fPath;
	}

	public boolean isRecording() {
		return fIsRecording;
	}

	public void start() throws IllegalStateException {
		// Set after start(), so it stays false if start() throws.
		fRecorder.start();
		fIsRecording = true;
	}

	public void stop() throws IllegalStateException {
		IllegalStateException ise = null;
		// The flag is cleared before stop, so isRecording returns false even when stop throws.
		fIsRecording = false;
		try {
			fRecorder.stop();
			if (fLuaLoader != null) {
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("phase", "finished");
				parameters.put("isSuccess", "true");

				this.fLuaLoader.sendRuntimeEvent("tsaudiomulti-native-recording-finish", parameters);
			}
		}
		catch (IllegalStateException e1) {
			// A failed stop sends no event, and the exception is rethrown only after the recorder
			// has been reset and released.
			ise = e1;
		} finally {
			// reset() returns the recorder to its initial state and release() frees it and the
			// microphone, so start() cannot run again on this object.
			fRecorder.reset();
			fRecorder.release();
		}

		if (ise != null) {

			throw ise;
		}
	}
}
