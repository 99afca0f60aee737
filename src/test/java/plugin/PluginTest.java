package plugin;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.Launcher;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.luaj.vm2.LuaValue;

/**
 * Runs Lua through the plug-ins as the launcher loads them. The script's globals: dir, a
 * folder of the test's; sound, a 2 s WAV file; events, what the Runtime listeners and record got;
 * expect(actual, expected), which fails the script where they differ.
 */
public abstract class PluginTest {
  private static final String PRELUDE = "events = {}\n"
      + "function record(event) events[#events + 1] = event end\n"
      + "Runtime:addEventListener('tsaudiomulti-native-recording-finish', record)\n"
      + "Runtime:addEventListener('tsaudiomulti-native-playing-finish', record)\n"
      + "function expect(actual, expected)\n"
      + "  if actual ~= expected then error('expected ' .. tostring(expected) .. ', got ' .. tostring(actual), 2) end\n"
      + "end\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  protected CoronaRuntime runtime;

  protected CoronaRuntime start(String script) throws Exception {
    File file = folder.newFile("main.lua");
    Files.writeString(file.toPath(), "dir = '" + folder.getRoot() + "'\nsound = '"
        + new File("example/sound.wav").getAbsolutePath() + "'\n" + PRELUDE + script);
    return runtime = Launcher.start(file.getPath());
  }

  /** Runs chunk in the runtime, and gives what it returns. */
  protected LuaValue lua(String chunk) {
    return runtime.getLuaState().getGlobals().load(chunk).call();
  }

  protected int events() {
    return lua("return #events").toint();
  }

  protected void loopUntilEvents(int n) throws InterruptedException {
    Launcher.loop(() -> events() >= n);
  }
}
