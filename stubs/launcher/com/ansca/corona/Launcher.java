// Stand-in for the engine's launcher (the engine itself can't be had), run under Robolectric as
// Android's host: mvn -q test -Dtest=Launcher -Dlua=PATH (example/main.lua when none is given).
package com.ansca.corona;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the engine's part: makes the activity and a runtime, runs a Lua script in which require
 * loads the plug-ins, lets the main looper deliver the queued tasks, and exits the runtime.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  private static final long STEP_MS = 5;
  private static final long CLOCK_STEP_MS = 20;
  private static final long QUIET_MS = 2000;
  private static final long MAX_MS = 30000;

  @Test
  public void run() throws Exception {
    CoronaRuntime runtime = start(System.getProperty("lua", "example/main.lua"));
    loop(null);
    runtime.exit();
  }

  /** A new runtime on a new activity, with the script at path run in it. */
  public static CoronaRuntime start(String path) {
    // Robolectric's media player stands in for the device's: it plays for the length of the
    // file that it is given, where that file can be read.
    DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      int ms = lengthInMs(new File(sourceString(source).replaceFirst("^file://", "")));
      return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
    });
    CoronaRuntime runtime = new CoronaRuntime(Robolectric.buildActivity(CoronaActivity.class).setup().get());
    runtime.run(path);
    return runtime;
  }

  /**
   * Lets the main looper run, its clock moving on faster than real time, until done is true or, without
   * done, until nothing has been due or scheduled for a while; 30 seconds at most.
   */
  public static void loop(BooleanSupplier done) throws InterruptedException {
    ShadowLooper looper = ShadowLooper.shadowMainLooper();
    long start = System.currentTimeMillis();
    long busy = start;
    for (long now = start; now - start < MAX_MS; now = System.currentTimeMillis()) {
      if (!looper.isIdle() || !looper.getNextScheduledTaskTime().isZero()) {
        busy = now;
      }
      looper.idleFor(Duration.ofMillis(CLOCK_STEP_MS));
      if (done != null ? done.getAsBoolean() : now - busy > QUIET_MS) {
        return;
      }
      Thread.sleep(STEP_MS);
    }
  }

  /** The length of the audio file, or -1 where it can't be read. */
  private static int lengthInMs(File file) {
    try {
      AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
      return (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
    } catch (Exception e) {
      return -1;
    }
  }

  private static String pathOf(FileDescriptor fd) {
    try {
      Field field = FileDescriptor.class.getDeclaredField("fd");
      field.setAccessible(true);
      return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
    } catch (Exception e) {
      return fd.toString();
    }
  }

  private static String sourceString(DataSource source) {
    try {
      Field field = DataSource.class.getDeclaredField("dataSource");
      field.setAccessible(true);
      return (String) field.get(source);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
