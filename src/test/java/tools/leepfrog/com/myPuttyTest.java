/*
 * Tests that start the real PuTTY program, through myPutty.main and through
 * toolsUtils.RunCommandViaPutty, and then check the command line PuTTY was given. puttyArgs finds
 * that PuTTY among this JVM's child processes, reads its arguments and ends it. Each test sets up
 * its password and profile data first, either saved with manageUserConfigData or passed in as a
 * map. The RunCommandViaPutty tests also read the script file that PuTTY is pointed at with -m.
 * resetDebug runs first because the debug flags are static state shared by every test.
 */
package tools.leepfrog.com;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.cli.MissingOptionException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Starts the real PuTTY: run under a display (xvfb-run -a)
class myPuttyTest {
  static final String user = toolsUtils.userName;
  /**
   * RunCommandViaPutty writes the remote script to this path in the home directory, and it appears
   * in the expected "-m" arguments.
   */
  static final String tmpFile = toolsUtils.homeDir + File.separator + "RunCommandViaPutty.tmp";

  /**
   * Turning debug off here stops a test that switched it on from changing the exact log text
   * asserted in later tests.
   */
  @BeforeEach
  void resetDebug() {
    toolsUtils.SetDebug("debug", "false");
    toolsUtils.SetDebug("debugLevel", "0");
  }

  // Waits for the PuTTY started as a child of this JVM, ends it and gives its arguments
  static List<String> puttyArgs() throws Exception {
    // Polls up to 100 times, 100 ms apart, so it waits about 10 seconds for PuTTY to appear.
    for (int i = 0; i < 100; i++) {
      Optional<ProcessHandle> putty = ProcessHandle.current().children()
          .filter(p -> p.info().command().orElse("").endsWith("/putty")).findFirst();
      if (putty.isPresent()) {
        // The arguments are read while the process is still running, before destroy below.
        List<String> args = List.of(putty.get().info().arguments().orElse(new String[0]));
        putty.get().destroy();
        // Waits up to 10 seconds for the process to exit, so a later call in another test cannot
        // find this PuTTY instead of its own.
        putty.get().onExit().get(10, SECONDS);
        return args;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("PuTTY was not started");
  }

  // ==================================================================================================
  // Job 1: myPutty -s SERVER
  // ==================================================================================================
  @Test
  void opensPuttyWithTheConfiguredPasswordAndProfile() throws Throwable {
    Map<String,String> cfg = new LinkedHashMap<String,String>();
    cfg.put("passwords.testhost.pw", "secret");
    cfg.put("scripts.testhostPuttyProfile", "myProfile");
    // The password and profile come from the saved user config, as the expected "-pw secret" and
    // "-load myProfile" below show.
    toolsUtils.manageUserConfigData("save", cfg);

    String log = toolsUtilsTest.printed(() -> myPutty.main(new String[] {"-s", "testhost"}));
    // With debug off, only the dump of the server option is printed.
    assertEquals("server = 'testhost'\n", log);
    // The server name is expanded to its full host name, and the user is the current user name.
    assertEquals(List.of("-ssh", "testhost.corp.example", "-l", user, "-pw", "secret", "-load", "myProfile", "-t"),
                 puttyArgs());
  }

  @Test
  void serverIsRequired() {
    // commons-cli rejects the call before anything starts; the message names the short option.
    MissingOptionException e = assertThrows(MissingOptionException.class, () -> myPutty.main(new String[0]));
    assertEquals("Missing required option: s", e.getMessage());
  }

  // ==================================================================================================
  // Job 2: RunCommandViaPutty
  // ==================================================================================================
  @Test
  void unixCommandIsWrappedAndThePasswordIsMaskedInTheLog() throws Throwable {
    Map<String,String> cfg = new HashMap<String,String>();
    cfg.put("passwords.testhost.pw", "secret");
    // Debug level 3 makes the PuTTY command line appear in the captured log.
    toolsUtils.SetDebug("debug", "true");
    toolsUtils.SetDebug("debugLevel", "3");

    String log = toolsUtilsTest.printed(() -> toolsUtils.RunCommandViaPutty("unix ls -l", "", "", "", "testhost", cfg));
    assertEquals(List.of("-ssh", "testhost.corp.example", "-l", user, "-pw", "secret", "-m", tmpFile, "-t"),
                 puttyArgs());
    // The command is echoed, run, and followed by a wait for Enter, so the PuTTY window stays open
    // after it finishes.
    assertEquals("echo; echo 'ls -l'; echo;ls -l; echo; echo '*** Press Enter to close this window ***'; read",
                 Files.readString(Paths.get(tmpFile)));
    assertTrue(log.contains(" -pw **** -m "), log);
    // The password is in the arguments PuTTY gets but appears as "****" in the log.
    assertFalse(log.contains("secret"), log);
  }

  @Test
  void otherCommandGoesThroughTheDispatcher() throws Exception {
    // An empty map means no "-pw" argument is passed, as the expected list shows.
    toolsUtils.RunCommandViaPutty("deploy", "-client acme", "test", "-v", "testhost", new HashMap<String,String>());
    assertEquals(List.of("-ssh", "testhost.corp.example", "-l", user, "-m", tmpFile, "-t"), puttyArgs());
    // A command other than "unix" becomes a dispatcher.sh call with "--useLocal --pauseAtexit".
    // The second argument is appended as is, the third after "-srcEnv", then the fourth.
    assertEquals("/srv/shared/docs/tools/dispatcher.sh deploy --useLocal --pauseAtexit -client acme -srcEnv test -v",
                 Files.readString(Paths.get(tmpFile)));
  }
}
