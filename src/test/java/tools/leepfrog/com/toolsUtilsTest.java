/*
 * Tests the toolsUtils helpers: saving and loading the encrypted user config, reading the shared
 * defaults files, running a remote command over SSH against a local Apache MINA SSHD server,
 * counting lines, and gating debug output. printed swaps System.out for a buffer so a test can
 * compare exactly what was printed, and myPuttyTest uses it too. resetDebug clears the static
 * debug settings before each test.
 */
package tools.leepfrog.com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class toolsUtilsTest {

  @BeforeEach
  void resetDebug() {
    toolsUtils.SetDebug("debug", "false");
    toolsUtils.SetDebug("debugLevel", "0");
    // myName is cleared as well, since it belongs to the same static settings and could otherwise
    // leak between tests.
    toolsUtils.SetDebug("myName", "");
  }

  // Runs the action and returns what it printed
  static String printed(Executable action) throws Throwable {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush makes sure everything printed is in the buffer before it is read.
    System.setOut(new PrintStream(buf, true));
    try {
      action.execute();
    } finally {
      // Restoring in finally means a failing action never leaves later output going into this
      // buffer.
      System.setOut(out);
    }
    return buf.toString();
  }

  // ==================================================================================================
  // Job 3: encrypted user config
  // ==================================================================================================
  @Test
  void userConfigIsSavedEncryptedAndLoadedBack() throws Exception {
    Map<String,String> saved = new LinkedHashMap<String,String>();
    // This value contains '=', to check that it survives the save and load round trip.
    saved.put("passwords.testhost.pw", "se=cret");
    saved.put("passwords.other.pw", "two");
    saved.put("scripts.testhostPuttyProfile", "myProfile");
    toolsUtils.manageUserConfigData("save", saved);

    // ISO-8859-1 maps every byte to one char, so the encrypted bytes can be searched as text.
    String onDisk = new String(Files.readAllBytes(Paths.get(toolsUtils.configFile)), "ISO-8859-1");
    assertFalse(onDisk.contains("[passwords]") || onDisk.contains("se=cret"), onDisk);

    Map<String,String> loaded = new LinkedHashMap<String,String>();
    // A stale entry proves that load replaces the map's contents rather than adding to them.
    loaded.put("stale.key", "x");
    toolsUtils.manageUserConfigData("load", loaded);
    assertEquals(saved, loaded);
  }

  @Test
  void loadWithoutConfigFileCreatesAnEmptyOne() throws Exception {
    File cfg = new File(toolsUtils.homeDir, toolsUtils.userName + ".cfg");
    cfg.delete();
    new File(toolsUtils.homeDir, ".cfg").delete();
    Map<String,String> loaded = new LinkedHashMap<String,String>();
    loaded.put("stale.key", "x");
    toolsUtils.manageUserConfigData("load", loaded);
    // Loading with no config file creates an empty one and leaves the map empty.
    assertTrue(cfg.isFile());
    assertEquals(0, cfg.length());
    assertTrue(loaded.isEmpty());
  }

  // ==================================================================================================
  // Job 4: shared defaults
  // ==================================================================================================
  @Test
  void defaultsFilesAreParsed() throws Exception {
    Path dir = Paths.get(toolsUtils.defaultsDir);
    Files.createDirectories(dir);
    // Lines starting with "##" and blank lines are skipped, quotes are stripped, $TOOLSPATH is
    // replaced by toolsPath, and a bare name gets "". Every key is prefixed with its file name,
    // giving "common.BIN".
    Files.write(dir.resolve("common"), List.of("## a comment", "", "BIN=\"$TOOLSPATH/bin\"", "FLAG"));
    Files.write(dir.resolve("build7"), List.of("HOST=build7"));
    Files.write(dir.resolve("mojave"), List.of("HOST=mojave"));
    try {
      Map<String,String> defaults = new LinkedHashMap<String,String>();
      toolsUtils.loadDefaultsDataHash(defaults);
      Map<String,String> expected = new LinkedHashMap<String,String>();
      expected.put("common.BIN", toolsUtils.toolsPath + "/bin");
      expected.put("common.FLAG", "");
      expected.put("build7.HOST", "build7");
      expected.put("mojave.HOST", "mojave");
      // The expected map holds only these files' keys, so the defaults directory must contain no
      // other files during the test.
      assertEquals(expected, defaults);
    } finally {
      for (String file : new String[] {"common", "build7", "mojave"})
        Files.delete(dir.resolve(file));
    }
  }

  // ==================================================================================================
  // Job 5: remote command over SSH, against an SSH server on 127.0.0.1:22 (testhost.corp.example)
  // ==================================================================================================
  @Test
  void remoteCommandGivesItsOutputAndNothingOnAFailedLogin() throws Throwable {
    SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    sshd.setPort(22);
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    // Only the current user with the password "right" is accepted.
    sshd.setPasswordAuthenticator((user, pw, session) -> user.equals(toolsUtils.userName) && pw.equals("right"));
    // Commands run in a local shell, so "echo one; echo two" prints two lines.
    sshd.setCommandFactory(new ProcessShellCommandFactory());
    sshd.start();
    try {
      String knownHosts = new File(toolsUtils.homeDir, "no_known_hosts").getPath();
      // The remote output comes back as a list of lines.
      assertEquals(List.of("one", "two"),
                   toolsUtils.runRemoteCommand("testhost", "right", knownHosts, "echo one; echo two"));
      List<List<String>> out = new ArrayList<List<String>>();
      // Collecting the result in a list lets the lambda pass out the value that runRemoteCommand
      // returned.
      String log = printed(() -> out.add(toolsUtils.runRemoteCommand("testhost", "wrong", knownHosts, "echo one")));
      // A failed login returns an empty list instead of throwing, and prints a message containing
      // "Auth fail".
      assertEquals(List.of(List.of()), out);
      assertTrue(log.contains("Auth fail"), log);
    } finally {
      sshd.stop(true);
    }
  }

  // ==================================================================================================
  // Job 7: line count
  // ==================================================================================================
  @Test
  void countLinesCountsNewlines() throws Exception {
    Path file = Files.createTempFile(Paths.get(toolsUtils.homeDir), "lines", ".txt");
    Files.writeString(file, "one\ntwo\n");
    // Newlines are counted, but an unterminated last line also counts as one: "one\ntwo\n" gives
    // 2, "one" gives 1 and "" gives 0.
    assertEquals(2, toolsUtils.countLines(file.toString()));
    Files.writeString(file, "one");
    assertEquals(1, toolsUtils.countLines(file.toString()));
    Files.writeString(file, "");
    assertEquals(0, toolsUtils.countLines(file.toString()));
    Files.delete(file);
  }

  // ==================================================================================================
  // Job 8: debug output
  // ==================================================================================================
  @Test
  void debugOutputFollowsDebugAndLevel() throws Throwable {
    Executable both = () -> {
      toolsUtils.Dump(0, "always", "a");
      toolsUtils.Debug(0, "always debug");
      toolsUtils.Dump(2, "level2", "b");
      toolsUtils.Debug(2, "level2 debug");
    };
    String always = "always = 'a'\nalways debug\n";
    // With debug off, a level of 2 still lets only the level-0 Dump and Debug calls print.
    toolsUtils.SetDebug("debugLevel", "2");
    assertEquals(always, printed(both));
    toolsUtils.SetDebug("debug", "true");
    // Debug on at level 1 still hides the level-2 calls.
    toolsUtils.SetDebug("debugLevel", "1");
    assertEquals(always, printed(both));
    toolsUtils.SetDebug("debugLevel", "2");
    // At level 2 the level-2 calls print too, with Dump printed as name = 'value'.
    assertEquals(always + "level2 = 'b'\nlevel2 debug\n", printed(both));
  }
}
