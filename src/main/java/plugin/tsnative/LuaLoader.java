/*
 * Connects a Lua runtime on Android to audio recording, audio playback and file copying. require()
 * registers twelve Lua functions, and each Java body checks its arguments and answers with a
 * status string, "OK" or "ERR: ...", or with a number or boolean. startPlay also returns a player
 * id. Only one AudioRecorder exists at a time, held in a field, while players live in a map keyed
 * by generated "player:N" ids until stopped or reported finished. Events reach Lua through a task
 * dispatcher that the runtime lifecycle callbacks rebuild when it is missing or its runtime is
 * gone, and onExiting clears it and stops the recorder and any players.
 */
package plugin.tsnative;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

  /**
   * Writes to standard error, appending the throwable's message only when one is given, so callers
   * pass null for plain validation failures.
   */
  private static void logError(String errMsg, Throwable trw) {
    if (trw != null) {
      System.err.println("tsnative: Error " + errMsg + " exception:" + trw.getMessage());
    } else {
      System.err.println("tsnative: Error " + errMsg);
    }
  }

  private static void logInfo(String msg) {
    System.out.println("tsnative: Info " + msg);
  }

  private static void logDebug(String msg) {
    System.out.println("tsnative: Debug " + msg);
  }

  // Members

  // the Android recorder
  private AudioRecorder fRecorder = null;

  // id of the last AudioPlayer created
  private int fLastPlayerId = 0;

  // Corona task dispatcher
  private volatile CoronaRuntimeTaskDispatcher fDispatcher = null;

  // event name for the listener
  private static final String EVENT_NAME = "plugin-tsnative-event";

  // listener in Lua terms
  private int fListener = -1;

  /**
   * Holds every started player under the id returned to Lua. Entries leave through stopPlay, which
   * removes them even when stop fails, and through onFinishOrErrorPlay, so lookups by a stale id
   * fall into each function's "no on going play" branch.
   */
  private Map<String,AudioPlayer> fPlayerMap = new HashMap<String,AudioPlayer>();

  // constructor 
  public LuaLoader() {
    // Registering in the constructor lets the lifecycle callbacks below receive onLoaded and
    // onStarted, which create the first dispatcher used by sendRuntimeEvent.
    CoronaEnvironment.addRuntimeListener(this);
  }

  /**
   * Called when this plugin is being loaded via the Lua require() function.
   * 
   * @param L Reference to the Lua state that the require() function was called from.
   * @return Returns the number of values that the require() function will return, which is 1.
   */
  @Override
  public int invoke(LuaState L) {

    // Register this plugin into Lua with the following functions.
    NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] { new StartRecordWrapper(),
        new StopRecordWrapper(), new StartPlayWrapper(), new StopPlayWrapper(),
        new DurationOfFileWrapper(), new IsPlayingWrapper(), new PausePlayWrapper(),
        new ResumePlayWrapper(), new CurrentTimeOfPlayWrapper(), new SeekToPlayWrapper(),
        new CopyFileWrapper(), new InitWrapper()};
    // The name passed to require sits at stack index 1; register creates a table of that name
    // holding the functions and leaves it on the stack, which is the one value returned.
    String libName = L.toString(1);
    L.register(libName, luaFunctions);

    return 1;
  }

  // is the dispatcher's runtime still available
  boolean isLuaStateValid() {
    // True only when a dispatcher exists and its runtime can still take tasks; the callbacks below
    // use it to keep a working dispatcher and replace only a missing or stale one.
    return fDispatcher!=null && fDispatcher.isRuntimeAvailable();
  }

  // onLoaded
  @Override
  public void onLoaded(CoronaRuntime runtime) {
    if (!isLuaStateValid()) {
      logInfo("onLoaded(): refreshing task dispatcher");
      // Binds a new dispatcher to this runtime's Lua state, so later events are queued to the
      // current runtime.
      fDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
    }
  }

  // onStarted
  @Override
  public void onStarted(CoronaRuntime runtime) {
    if (!isLuaStateValid()) {
      logInfo("onStarted(): refreshing task dispatcher");
      fDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
    }
  }

  // onSuspended
  @Override
  public void onSuspended(CoronaRuntime runtime) {
  }

  // onResumed
  @Override
  public void onResumed(CoronaRuntime runtime) {
    if (!isLuaStateValid()) {
      logInfo("onResumed(): refreshing task dispatcher");
      fDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
    }
  }

  // onExiting
  @Override
  public void onExiting(CoronaRuntime runtime) {
    // The listener reference is released and the dispatcher cleared, so the next onLoaded or
    // onStarted builds a new dispatcher for the new Lua state. A recording or sound still going is
    // then stopped and released; its finish event is dropped.
    logDebug("onExiting(): invalidating Lua state");
    final LuaState L = runtime.getLuaState();
    CoronaLua.deleteRef(L, fListener);
    fListener = -1;
    fDispatcher = null;
    try {
      if (fRecorder != null) {
        fRecorder.stop();
      }
    } catch (IllegalStateException e) {
      logError("onExiting(): stopping recorder", e);
    } finally {
      fRecorder = null;
    }
    // Iterates over a copy of the values so entries removed from the map while players stop cannot
    // break the loop.
    for (AudioPlayer player : new ArrayList<AudioPlayer>(fPlayerMap.values())) {
      try {
        player.stop();
      } catch (IllegalStateException e) {
        logError("onExiting(): stopping " + player.getPlayerId(), e);
      }
    }
  }

  // --------------------------------------------------------------------------
  // helper functions
  // --------------------------------------------------------------------------

  // dispatch a runtime event with string parameters to Lua
  public void sendRuntimeEvent(final String capturedEventName, final Map<String,String> capturedParameters) {
    logDebug("sendingEvent:" + capturedEventName);

    // Reads the volatile field once, so the availability check and the send use the same
    // dispatcher even if onExiting sets the field to null in between.
    final CoronaRuntimeTaskDispatcher dispatcher = fDispatcher;
    if (dispatcher != null && dispatcher.isRuntimeAvailable()) {
      // The task runs later on the runtime's side; when no runtime is available the event is
      // dropped without any error.
      dispatcher.send(new CoronaRuntimeTask() {
        @Override
        public void executeUsing(CoronaRuntime runtime) {
          try {
            LuaState L = runtime.getLuaState();

            // top = event
            CoronaLua.newEvent(L, capturedEventName);

            if (capturedParameters!=null) {
              // top = event
              for (Map.Entry<String,String> entry : capturedParameters.entrySet()) {
                // Each value is pushed, then setField(-2, key) pops it into the event table one
                // slot below, so a map holding key k with value v leaves the event with event[k] =
                // v and the table back on top.
                L.pushString(entry.getValue());  // top = value event
                L.setField(-2,entry.getKey());   // top = event
              }
            }

            // Sends the event table now on top of the stack to the runtime's event listeners; any
            // Lua error is caught below and only logged.
            CoronaLua.dispatchRuntimeEvent(L,0);
          } catch (Exception e) {
            logError("Unable to dispatch event: " + capturedEventName + " parameters:" + capturedParameters.toString(), e);
          }
        }
      });
    }
  }


  /**
   * [Lua] init(listener) returns nothing. Keeps a reference to the listener function
   * if the first argument is a listener for EVENT_NAME.
   */
  public int init(LuaState L) {
    // The listener is expected as the first argument.
    int listenerIndex = 1;

    // Keeps only a listener that CoronaLua accepts for EVENT_NAME; anything else leaves the
    // previous reference in place. The old reference is released before the new one is taken, so
    // repeated init calls do not pile up registry entries.
    if (CoronaLua.isListener(L, listenerIndex, EVENT_NAME)) {
      CoronaLua.deleteRef(L, fListener);
      fListener = CoronaLua.newRef(L, listenerIndex);
    }
    return 0;
  }


  /**
   * Returns one status string. Checks run in order: file name, sampling rate (default 44100),
   * channels (default 1) and bit rate (default 64000). The first bad value, for example channel 3,
   * answers "ERR: channel must be 1 or 2" before any recorder is touched.
   */
  public int startRecord(LuaState L) {

    String fileName;
    String tmpRes2Lua;
    int samplingFreq;
    int channel;
    int bitRate;

    // Get filename: must be provoded!
    fileName = L.checkString(1);
    if (fileName == null) {
      tmpRes2Lua = "ERR: File name is null";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    // Get sampling frequency
    samplingFreq = L.checkInteger(2, 44100);
    if (samplingFreq <= 0) {
      tmpRes2Lua = "ERR: samplingFreq must be greater than 0";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    // Get channel: 1 or 2
    channel = L.checkInteger(3, 1);
    if (channel <= 0 || channel > 2) {
      tmpRes2Lua = "ERR: channel must be 1 or 2";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    // Get bit rate
    bitRate = L.checkInteger(4, 64000);
    if (bitRate <= 0) {
      tmpRes2Lua = "ERR: bitRate must be positive";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    // Recording must not be started yet
    if (fRecorder != null) {
      tmpRes2Lua = "ERR: On going recording exists. Stop first.";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    // Create recorder object
    try {
      // Passes this plugin to the recorder together with the validated settings.
      fRecorder = new AudioRecorder(fileName, samplingFreq, bitRate, channel, this);
    } catch (Throwable trw) {
      tmpRes2Lua = "ERR: new AudioRecorder()" + trw.toString();
      logError(tmpRes2Lua, trw);
      L.pushString(tmpRes2Lua);
      fRecorder = null;
      return 1;
    }

    // Start recording
    try {
      fRecorder.start();
    } catch (Throwable trw) {
      tmpRes2Lua = "ERR: fRecoder.start()" + trw.toString();
      logError(tmpRes2Lua, trw);
      L.pushString(tmpRes2Lua);
      // Clearing the field after a failed start keeps the next startRecord from being refused as
      // an ongoing recording.
      fRecorder = null;
      return 1;
    }

    // success
    tmpRes2Lua = "OK";
    L.pushString(tmpRes2Lua);
    return 1;
  }


  public int stopRecord(LuaState L) {
    String tmpRes2Lua;
    int nargs;

    // Any argument at all is rejected, so stopRecord must be called with none.
    nargs = L.getTop();
    if (nargs != 0) {
      tmpRes2Lua = "ERR: no argment is expected";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    if (fRecorder == null) {
      tmpRes2Lua = "ERR: No on going recording exists. Record first.";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    try {
      fRecorder.stop();
    } catch (Throwable t) {
      tmpRes2Lua = "ERR: " + t.toString();
      logError(tmpRes2Lua, t);
      L.pushString(tmpRes2Lua);
      return 1;
    } finally {
      // The finally clause clears the recorder even when stop throws, so a failed stop still
      // reports an error once and then allows a new recording.
      fRecorder = null;
    }

    tmpRes2Lua = "OK";
    L.pushString(tmpRes2Lua);
    return 1;
  }



  /**
   * Returns two values, a status and a player id. The id stays "-NULL-" only when the file name is
   * missing; once a number is taken it is returned even if creating or starting the player then
   * fails.
   */
  public int startPlay(LuaState L) {
    String tmpRes2Lua;
    String playerId = "-NULL-";  // default value to return to Lua

    // Get filename: must be provoded!
    String fileName = L.checkString(1);
    if (fileName == null) {
      tmpRes2Lua = "ERR: File name is null";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      L.pushString(playerId);    // return to Lua
      return 2;
    }

    try {
      // The increment and the id string are built under the lock, so concurrent calls never share
      // a number. Numbers are never reused, and failed starts consume one too, so the third call
      // yields "player:3" even if the second failed.
      synchronized (this) {
        fLastPlayerId++;

        playerId = "player:" + fLastPlayerId;
      }
      // The player goes into the map only after start returns, so a player whose start throws is
      // never reachable by its id.
      logDebug("startPlay playerId:" + playerId);

      // Create player object
      AudioPlayer player = new AudioPlayer(fileName, this, playerId);

      // start play
      player.start();

      // success
      fPlayerMap.put(playerId,player);
      tmpRes2Lua = "OK";

    } catch (Throwable trw) {

      // some failure
      tmpRes2Lua = "ERR: " + trw.toString();
      logError(tmpRes2Lua, null);
    }

    // return playerId to Lua
    L.pushString(tmpRes2Lua);
    L.pushString(playerId);
    return 2;
  }


  public int stopPlay(LuaState L) {
    String tmpRes2Lua;
    // The id is the string startPlay returned; an unknown id answers the "no on going play" error.
    String playerId = L.checkString(1);
    logDebug("stopPlay playerId:" + playerId);

    AudioPlayer player = fPlayerMap.get(playerId);
    if (player == null) {
      tmpRes2Lua = "ERR: No on going play exists. Play first.";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    try {
      player.stop();
    } catch (Throwable t) {
      tmpRes2Lua = "ERR: " + t.toString();
      logError(tmpRes2Lua, t);
      L.pushString(tmpRes2Lua);
      return 1;
    } finally {
      // Removed whether or not stop throws, so after stopPlay the id is invalid in every case.
      fPlayerMap.remove(playerId);
    }

    tmpRes2Lua = "OK";
    L.pushString(tmpRes2Lua);
    return 1;
  }

  /**
   * Called by an AudioPlayer when playback ends or fails; afterwards every function given that id
   * takes its missing-player branch.
   */
  public void onFinishOrErrorPlay(AudioPlayer player) {
    logDebug("Removing PlayerId:" + player.getPlayerId());
    fPlayerMap.remove(player.getPlayerId());
  }

  /**
   * Answers false both for an unknown id and for a known player that is not playing, so Lua cannot
   * tell the two apart from this result.
   */
  public int isPlaying(LuaState L) {
    String playerId = L.checkString(1);
    boolean isPlay;
    
    logDebug("isPlaying playerId:" + playerId);

    AudioPlayer player = fPlayerMap.get(playerId);
    if (player == null) {
      isPlay = false;
      logError("ERR: No on going play exists. Play first.", null);
      L.pushBoolean(isPlay);
      return 1;
    }
    
    isPlay = player.isPlaying();
    L.pushBoolean(isPlay);
    return 1;
  }


  /**
   * Returns the length in seconds, or -1.0 when there is no activity or anything fails.
   */
  public int durationOfFile(LuaState L) {
    double duration;
    
    duration = -1.0;
    try {
      String fileName = L.checkString(1);

      CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
      if (activity != null) {
        MediaPlayer mp = MediaPlayer.create(activity, Uri.parse(fileName));
        // MediaPlayer reports milliseconds, so 2500 becomes 2.5. If create returns null for an
        // unreadable URI, the call here throws and is caught, leaving -1.0.
        duration = mp.getDuration()/1000.0;
        mp.release();
      }
    } catch (Throwable t) {
      logError("durationOfFile", t);
    }

    L.pushNumber(duration);
    return 1;
  }


  /**
   * Same lookup and error shape as stopPlay, but the player stays in the map whether pause
   * succeeds or throws.
   */
  public int pausePlay(LuaState L) {
    String tmpRes2Lua;
    String playerId = L.checkString(1);
    logDebug("pausePlay playerId:" + playerId);

    AudioPlayer player = fPlayerMap.get(playerId);
    if (player == null) {
      tmpRes2Lua = "ERR: No on going play exists. Play first.";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    try {
      player.pause();
    } catch (Throwable t) {
      tmpRes2Lua = "ERR: " + t.toString();
      logError(tmpRes2Lua, t);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    tmpRes2Lua = "OK";
    L.pushString(tmpRes2Lua);
    return 1;
  }


  /**
   * Mirrors pausePlay; the player remains registered under its id after resume, successful or not.
   */
  public int resumePlay(LuaState L) {
    String tmpRes2Lua;
    String playerId = L.checkString(1);
    logDebug("resumePlay playerId:" + playerId);

    AudioPlayer player = fPlayerMap.get(playerId);
    if (player == null) {
      tmpRes2Lua = "ERR: No on going play exists. Play first.";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    try {
      player.resume();
    } catch (Throwable t) {
      tmpRes2Lua = "ERR: " + t.toString();
      logError(tmpRes2Lua, t);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    tmpRes2Lua = "OK";
    L.pushString(tmpRes2Lua);
    return 1;
  }


  /**
   * Passes on whatever getCurrentPosition returns, and answers 0.0 both for an unknown id and for
   * a failure, indistinguishable from a start position.
   */
  public int currentTimeOfPlay(LuaState L) {
    double currentTimeInSec;
    String tmpRes2Lua;
    String playerId = L.checkString(1);
    logDebug("resumePlay playerId:" + playerId);

    AudioPlayer player = fPlayerMap.get(playerId);
    if (player == null) {
      currentTimeInSec = 0.0;
      logError("ERR: No on going play exists. Play first.", null);
      L.pushNumber(currentTimeInSec);
      return 1;
    }

    try {
      currentTimeInSec = player.getCurrentPosition();
    } catch (Throwable t) {
      tmpRes2Lua = "ERR: " + t.toString();
      logError(tmpRes2Lua, t);
      currentTimeInSec = 0.0;
      L.pushNumber(currentTimeInSec);
      return 1;
    }

    L.pushNumber(currentTimeInSec);
    return 1;
  }


  /**
   * The seek position is passed unchanged to the player, so its unit is whatever
   * AudioPlayer.seekTo expects.
   */
  public int seekToPlay(LuaState L) {
    String tmpRes2Lua;
    String playerId = L.checkString(1);
    double seekAt = L.checkNumber(2);
    logDebug("resumePlay playerId:" + playerId + " seekAt:" + seekAt);

    AudioPlayer player = fPlayerMap.get(playerId);
    if (player == null) {
      tmpRes2Lua = "ERR: No on going play exists. Play first.";
      logError(tmpRes2Lua, null);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    try {
      player.seekTo(seekAt);
    } catch (Throwable t) {
      tmpRes2Lua = "ERR: " + t.toString();
      logError(tmpRes2Lua, t);
      L.pushString(tmpRes2Lua);
      return 1;
    }

    tmpRes2Lua = "OK";
    L.pushString(tmpRes2Lua);
    return 1;
  }

  /**
   * Copies the content at a URI, opened through the ContentResolver, to the file path in the
   * second argument, replacing any existing file. Returns "OK", or an "ERR: Fail to copyFile: ..."
   * string for any failure, including a missing context.
   */
  public int copyFile(LuaState L) {
    String tmpRes2Lua = "ERR: Unknow state";
    String uriString = L.checkString(1);
    String newTempName = L.checkString(2);
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;

    logInfo(uriString);
    Uri url = Uri.parse(uriString);

    try {
      Context context = CoronaEnvironment.getApplicationContext();
      if (context == null) {
        logInfo("Not Found context");
        // Throwing routes the missing context to the single catch below, so it yields the same
        // error string as an I/O failure.
        throw new IllegalArgumentException("Application Context cannot be null.");
      }

      bis = new BufferedInputStream(context.getContentResolver().openInputStream(url));

      bos = new BufferedOutputStream(new FileOutputStream(newTempName, false));
      byte data[] = new byte[1024];
      int count;
      // read returns -1 only at end of stream, and only count bytes are written each pass, so a
      // 3000-byte source is copied as 1024, 1024 and 952.
      while ((count = bis.read(data)) != -1) {
        bos.write(data, 0, count);
      }

      tmpRes2Lua = "OK";

    } catch (Throwable t) {
      tmpRes2Lua = "ERR: Fail to copyFile: " + t.toString();
      logError(tmpRes2Lua, t);

    } finally {
      try {
        if (bis != null) {
          bis.close();
        }

        if (bos != null) {
          // Closing the buffered stream flushes its last bytes to the file; a result of "OK" is
          // set before this, so a close failure here is not reported to Lua.
          bos.close();
        }
      } catch (IOException e) {
        // close failures are ignored
      }
    }

    L.pushString(tmpRes2Lua);
    return 1;
  }

  // exposed Lua wrappers

  private class InitWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      // Each getName is the field name under the library table, and invoke forwards to the plugin
      // method, so that method's return count becomes the number of values Lua receives.
      return "init";
    }

    @Override
    public int invoke(LuaState L) {
      return init(L);
    }
  }

  private class StartRecordWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      return "startRecord";
    }

    @Override
    public int invoke(LuaState L) {
      return startRecord(L);
    }
  }

  private class StopRecordWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      return "stopRecord";
    }

    @Override
    public int invoke(LuaState L) {
      return stopRecord(L);
    }
  }

  private class StartPlayWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      return "startPlay";
    }

    @Override
    public int invoke(LuaState L) {
      return startPlay(L);
    }
  }

  private class StopPlayWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      return "stopPlay";
    }

    @Override
    public int invoke(LuaState L) {
      return stopPlay(L);
    }
  }


  private class DurationOfFileWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      return "durationOfFile";
    }

    @Override
    public int invoke(LuaState L) {
      return durationOfFile(L);
    }
  }

  private class IsPlayingWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      return "isPlaying";
    }

    @Override
    public int invoke(LuaState L) {
      return isPlaying(L);
    }
  }

  private class PausePlayWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      return "pausePlay";
    }

    @Override
    public int invoke(LuaState L) {
      return pausePlay(L);
    }
  }

  private class ResumePlayWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      return "resumePlay";
    }

    @Override
    public int invoke(LuaState L) {
      return resumePlay(L);
    }
  }

  private class CurrentTimeOfPlayWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      return "currentTimeOfPlay";
    }

    @Override
    public int invoke(LuaState L) {
      return currentTimeOfPlay(L);
    }
  }

  private class SeekToPlayWrapper implements NamedJavaFunction {

    @Override
    public String getName() {
      return "seekToPlay";
    }

    @Override
    public int invoke(LuaState L) {
      return seekToPlay(L);
    }
  }

  private class CopyFileWrapper implements NamedJavaFunction {
    @Override
    public String getName() {
      return "copyFile";
    }

    @Override
    public int invoke(LuaState L) {
      // Last wrapper; adding a Lua function means a class like this plus an entry in the array
      // built in invoke.
      return copyFile(L);
    }
  }
}
