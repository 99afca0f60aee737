/*
 * Tests the plugin.tssip Lua module and SIPController against a sipp process on 127.0.0.1.
 * startSipp launches sipp with a scenario on free UDP ports and waits until it is bound. The
 * script hands record to sip.init so SIP events land in events, and states() joins the statusText
 * of the events of one name. Tests let the main looper run until the expected state shows, then
 * require sipp to exit with 0, which it gives once its one call or registration has gone through.
 */
package plugin.tssip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.Launcher;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.bramefen.talkspace.SIPController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.PluginTest;

/** The SIP peer is sipp, on 127.0.0.1: the callee for calls, a registrar for registerSelf. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest extends PluginTest {
  /**
   * states('sip_on_call_state') over events with statusText calling, proceeding and ready gives
   * "calling proceeding ready".
   */
  private static final String REQUIRE = "sip = require 'plugin.tssip'\nsip.init(record)\n"
      + "function states(name)\n"
      + "  local texts = {}\n"
      + "  for _, event in ipairs(events) do\n"
      + "    if event.name == name then texts[#texts + 1] = event.statusText end\n"
      + "  end\n"
      + "  return table.concat(texts, ' ')\n"
      + "end\n";

  /**
   * Stays null in tests that run no sipp; port is sipp's SIP port, set by startSipp.
   */
  private Process sipp;
  private int port;

  @After
  public void stopSipp() {
    if (sipp != null) {
      sipp.destroy();
    }
  }

  @Test
  public void callsUntilHungUp() throws Exception {
    // sipp's built-in uas scenario answers one incoming call.
    startSipp("-sn", "uas");
    start(REQUIRE + "sip.call('sip:service@127.0.0.1:" + port + "')\n");
    Launcher.loop(() -> callStates().endsWith("ready"));
    assertEquals("calling proceeding ready", callStates());
    // The media state event is expected once, with both directions open.
    assertEquals("sendrecv", lua("return states('sip_on_call_media_state')").tojstring());
    lua("sip.hangup()");
    Launcher.loop(() -> callStates().endsWith("terminated"));
    assertEquals("calling proceeding ready terminated", callStates());
    // sipp ends its one call only after the hangup's BYE, so a clean exit shows that the hangup
    // reached it.
    assertEquals(0, sippExit());
  }

  @Test
  public void makesNoCallWithoutAUrl() throws Exception {
    start(REQUIRE + "sip.call()\n");
    // With no URL, a full quiet loop must raise no event at all.
    Launcher.loop(null);
    assertEquals(0, events());
  }

  @Test
  public void hangsUpWhenTheRuntimeExits() throws Exception {
    startSipp("-sn", "uas");
    start(REQUIRE + "sip.call('sip:service@127.0.0.1:" + port + "')\n");
    Launcher.loop(() -> callStates().endsWith("ready"));
    // The call is left up; exiting the runtime must hang it up, or sipp would not end its call and
    // exit with 0.
    runtime.exit();
    assertEquals(0, sippExit());
  }

  @Test
  public void showsTheDictionaryPageForAWord() throws Exception {
    start(REQUIRE + "sip.show('talk')\n");
    // The WebView that show added is expected as the overlay's first child.
    WebView page = (WebView) CoronaEnvironment.getCoronaActivity().getOverlayView().getChildAt(0);
    assertEquals("http://dictionary.reference.com/browse/talk", shadowOf(page).getLastLoadedUrl());
  }

  @Test
  public void registersWithTheChallengedRealm() throws Exception {
    startSipp("-sf", new File("src/test/resources/register.xml").getAbsolutePath());
    start("require 'plugin.tssip'\n");
    // start has already required the module; the controller is then called directly, with a null
    // delegate.
    SIPController.Initialize(null);
    SIPController.registerSelf("sip:alice@127.0.0.1", "sip:127.0.0.1:" + port, "*", "alice", "secret");
    assertEquals(0, sippExit());
  }

  private String callStates() {
    return lua("return states('sip_on_call_state')").tojstring();
  }

  private void startSipp(String... scenario) throws Exception {
    port = freePort();
    List<String> command = new ArrayList<String>(Arrays.asList("sipp"));
    command.addAll(Arrays.asList(scenario));
    // -m 1 makes sipp exit after one call; -timeout 20 matches the 20 s that sippExit waits.
    command.addAll(Arrays.asList("-i", "127.0.0.1", "-p", "" + port, "-mp", "" + freePort(),
        "-m", "1", "-nostdin", "-timeout", "20"));
    sipp = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(folder.newFile("sipp.log")).start();
    // Polls for at most 100 × 50 ms = 5 s; if sipp never binds, the test goes on and fails later.
    for (int i = 0; i < 100 && !isBound(port); i++) {
      Thread.sleep(50);
    }
  }

  private int sippExit() throws InterruptedException {
    // exitValue throws while the process still runs, so the wait is asserted first.
    assertTrue("sipp ended", sipp.waitFor(20, TimeUnit.SECONDS));
    return sipp.exitValue();
  }

  private static int freePort() throws SocketException {
    // Port 0 lets the system pick a free port; the socket is closed on return, which frees the
    // port for sipp.
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /** Whether something listens on 127.0.0.1:port over UDP, read without taking the port. */
  private static boolean isBound(int port) throws IOException {
    String local = String.format("0100007F:%04X ", port);
    return Files.readAllLines(Paths.get("/proc/net/udp")).stream().anyMatch(line -> line.contains(local));
  }
}
