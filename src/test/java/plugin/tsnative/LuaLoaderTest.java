/*
 * Drives the plugin.tsnative Lua module through the launcher's runtime. Each test writes a script
 * that requires the module and checks its return strings with expect. Where a finish event is
 * awaited, the test lets the main looper run until record has caught it, then inspects events in
 * the same Lua state. Playback runs on Robolectric's media player, which plays for the length the
 * launcher reads from the WAV file, so the 2 s sound ends within the looper's faster clock.
 */
package plugin.tsnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ansca.corona.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.PluginTest;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest extends PluginTest {
  /**
   * The module goes into the global n so that later lua() chunks, run in the same globals, can
   * reach it.
   */
  private static final String REQUIRE = "n = require 'plugin.tsnative'\n";

  @Test
  public void recordsUntilStopped() throws Exception {
    // Order matters: a channel count of 3 is refused before anything starts, so stopRecord still
    // finds no recording; a second start while one runs is refused, and so is stopRecord with an
    // argument, so the plain stopRecord after them is the one that succeeds.
    start(REQUIRE
        + "expect(n.startRecord(dir .. '/a.m4a', 44100, 3), 'ERR: channel must be 1 or 2')\n"
        + "expect(n.stopRecord(), 'ERR: No on going recording exists. Record first.')\n"
        + "expect(n.startRecord(dir .. '/a.m4a'), 'OK')\n"
        + "expect(n.startRecord(dir .. '/b.m4a'), 'ERR: On going recording exists. Stop first.')\n"
        + "expect(n.stopRecord(1), 'ERR: no argment is expected')\n"
        + "expect(n.stopRecord(), 'OK')\n");
    loopUntilEvents(1);
    // isSuccess is compared with the string 'true', not a boolean.
    lua("expect(events[1].name, 'tsaudiomulti-native-recording-finish')\n"
        + "expect(events[1].phase, 'finished'); expect(events[1].isSuccess, 'true')");
  }

  @Test
  public void playsToTheEndOfTheFile() throws Exception {
    // The tests expect the first player of a runtime to be named 'player:1'.
    start(REQUIRE + "local status, id = n.startPlay(sound)\n"
        + "expect(status, 'OK'); expect(id, 'player:1')\n"
        + "expect(n.isPlaying(id), true)\n");
    loopUntilEvents(1);
    lua("expect(events[1].name, 'tsaudiomulti-native-playing-finish')\n"
        + "expect(events[1].isSuccess, 'true'); expect(events[1].playerId, 'player:1')\n"
        + "expect(n.isPlaying('player:1'), false)");
  }

  @Test
  public void stopsAPlayer() throws Exception {
    start(REQUIRE + "local _, id = n.startPlay(sound)\n"
        + "expect(n.stopPlay(id), 'OK')\n"
        + "expect(n.stopPlay(id), 'ERR: No on going play exists. Play first.')\n");
    loopUntilEvents(1);
    lua("expect(events[1].playerId, 'player:1'); expect(events[1].isSuccess, 'true')");
    // After the stop, openFilesOf must find no descriptor of this process still open on the
    // sound's absolute path.
    assertEquals(0, openFilesOf(lua("return sound").tojstring()));
  }

  /** How many of this process's file descriptors are open on path. */
  private static long openFilesOf(String path) throws IOException {
    // Each entry under /proc/self/fd is a symbolic link to what that descriptor is open on; this
    // works only on Linux.
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
      return fds.filter(fd -> {
        try {
          return Files.readSymbolicLink(fd).toString().equals(path);
        } catch (IOException e) {
          // A descriptor closed between the listing and the read throws here, and is counted as no
          // match.
          return false;
        }
      }).count();
    }
  }

  @Test
  public void pausesAndResumesAPlayer() throws Exception {
    // Every check runs inside start with no looper run; 'player:9' was never handed out, so each
    // call on it reports no play.
    start(REQUIRE + "local _, id = n.startPlay(sound)\n"
        + "expect(n.pausePlay(id), 'OK'); expect(n.isPlaying(id), false)\n"
        + "expect(n.resumePlay(id), 'OK'); expect(n.isPlaying(id), true)\n"
        + "expect(n.pausePlay('player:9'), 'ERR: No on going play exists. Play first.')\n"
        + "expect(n.resumePlay('player:9'), 'ERR: No on going play exists. Play first.')\n"
        + "expect(n.isPlaying('player:9'), false)\n");
  }

  @Test
  public void seeksAndTellsThePosition() throws Exception {
    start(REQUIRE + "local _, id = n.startPlay(sound)\n"
        + "expect(n.seekToPlay(id, 1.5), 'OK')\n");
    // The loop ends once the position reaches 1.5 s; the 0.2 s tolerance below covers how far a 20
    // ms clock step may carry it past.
    Launcher.loop(() -> lua("return n.currentTimeOfPlay('player:1')").todouble() >= 1.5);
    assertEquals(1.5, lua("return n.currentTimeOfPlay('player:1')").todouble(), 0.2);
    // An unknown player reads as exactly 0, not as an error.
    assertEquals(0.0, lua("return n.currentTimeOfPlay('player:9')").todouble(), 0);
  }

  @Test
  public void readsTheLengthOfAFile() throws Exception {
    // The 2 s WAV reads as 2; a missing file gives -1 instead of an error.
    start(REQUIRE + "expect(n.durationOfFile(sound), 2)\n"
        + "expect(n.durationOfFile(dir .. '/missing.wav'), -1)\n");
  }

  @Test
  public void copiesAFile() throws Exception {
    start(REQUIRE + "expect(n.copyFile('file://' .. sound, dir .. '/copy.wav'), 'OK')\n"
        + "expect(n.copyFile('file://' .. dir .. '/missing.wav', dir .. '/copy2.wav'):sub(1, 22), 'ERR: Fail to copyFile:')\n");
    assertArrayEquals(Files.readAllBytes(new File("example/sound.wav").toPath()),
        Files.readAllBytes(folder.getRoot().toPath().resolve("copy.wav")));
  }

  @Test
  public void initTakesAListener() throws Exception {
    // select('#', ...) counts init's return values, so this expects it to return none.
    start(REQUIRE + "expect(select('#', n.init(function() end)), 0)\n");
  }

  @Test
  public void keepsItsDispatcherWhileTheRuntimeLivesAndDropsItsEventsAfter() throws Exception {
    start(REQUIRE + "_, first = n.startPlay(sound)\n_, second = n.startPlay(sound)\n");
    // Suspending and resuming first checks that the plug-in's dispatcher outlives those phases and
    // still delivers the stop's finish event.
    runtime.suspend();
    runtime.resume();
    lua("expect(n.stopPlay(first), 'OK')");
    loopUntilEvents(1);
    runtime.exit();
    // Exit is expected to have stopped second as well.
    lua("expect(n.isPlaying(second), false)");
    Launcher.loop(null);
    // Still one event after a quiet loop: anything second's stop sent after the exit was not
    // delivered.
    assertEquals(1, events());
  }
}
