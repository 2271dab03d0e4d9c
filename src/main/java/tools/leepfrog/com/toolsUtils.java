/*
 * Shared static helpers for leveled console tracing, an encrypted per-user config file held as a
 * map of section.name keys, plain-text defaults files, remote commands over SSH through JSch,
 * starting PuTTY, and counting lines. Static initializers run in textual order to detect the OS,
 * pick the shared tools path, resolve the short host name and build the defaults directory from
 * that path. The debug flags set through SetDebug drive Dump, Debug and JschLogger, and
 * debugPrefix names the config file, so SetDebug must be called before manageUserConfigData. A
 * typical flow loads the config map and passes it to RunCommandViaPutty, which looks up a password
 * and a PuTTY profile for the host.
 */
package tools.leepfrog.com;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class toolsUtils {
  
  // ==================================================================================================
  // Start of static data section
  // ==================================================================================================
  public static final String version      = "1.1.0";
  public static final String myName       = "toolsUtils";
  public static final String developer    = "devuser"; 
  
  /**
   * These start off at false and zero; SetDebug changes them at run time, and Dump, Debug and
   * JschLogger read the current values on every call.
   */
  public static Boolean debug = false;
  public static int debugLevel = 0;
  /**
   * Stays empty until SetDebug("myName", ...) runs; manageUserConfigData uses it as the config
   * file's base name.
   */
  public static String debugPrefix = "";
  public static final String userName    = System.getProperty("user.name");
  public static final String osName      = System.getProperty("os.name").toLowerCase();
  public static Boolean mac = false;
  public static Boolean windows = false;
  public static String toolsPath;
  static {
    // Windows is tested first and mac only when that fails, so on any other OS both flags stay
    // false and the non-Windows tools path is used.
    if (osName.contains("windows")) windows = true;
    else if (osName.contains("mac os")) mac = true;
    // toolsPath has to be assigned here, before the later initializer that builds defaultsDir from
    // it.
    if(windows) toolsPath = "\\\\fileserver.example\\docs\\tools";
    else toolsPath = "/srv/shared/docs/tools";
  }
  public static final String toolsPathLinux = "/srv/shared/docs/tools";
  public static String hostName;
  static {
    InetAddress addr;
    try {
      addr = InetAddress.getLocalHost();
      // For some reason we are getting the fully qualified name so split on '.' and take the first piece
      String[] tmpArray = addr.getHostName().split("\\.");
      // A name such as "Alpha.x.y" is split on dots and becomes "alpha"; if the lookup throws,
      // hostName stays null.
      hostName = tmpArray[0].toLowerCase();
    } catch (UnknownHostException ex) {
      System.out.println("*Error* -- Hostname can not be resolved");
    }
    // debug is still false during class initialization, and SetDebug can only run after it
    // finishes, so the level-1 Dump calls in these initializers never print.
    Dump(1,"hostName",hostName);
  }
  public static final String homeDir = System.getProperty("user.home");
  public static String configFile;
  public static final String defaultsDir = toolsPath + File.separator + "shadows" + File.separator + "toolsDefaults" + File.separator;
  static {
    Dump(1,"defaultsDir",defaultsDir);
  }
 /**
  * Both readEncrypted and writeEncrypted take these values, with the seed's bytes as the key, so
  * changing any of them makes config files written earlier unreadable.
  */
 private static String transformation = "AES";
 private static String algorithm = "AES";
 private static String seed  = "CHANGE_ME_16BYTE";
 /**
  * This single cipher is shared and reinitialized by every readEncrypted and writeEncrypted call.
  */
 private static Cipher cipher;
 
// ========================================================================
// Set a debug item
// ========================================================================
public static void SetDebug (String what, String value) {
switch(what.toLowerCase()) {
  case "debug" : debug = Boolean.valueOf(value); break;
  case "debuglevel" : debugLevel = Integer.parseInt(value); break;
  case "myname" : debugPrefix = value; break;
  default: break;
} // switch
} // SetDebug
// ========================================================================
// Dump a string
// ========================================================================
public static void Dump (int msgLevel, String label, String value) {
  // Level 0 always prints; otherwise debug must be on. For example, with debugLevel 3, messages at
  // levels 1 to 3 print and level 4 does not.
  if(msgLevel == 0 || (debug && debugLevel >= msgLevel))
    System.out.println(label + " = '" + value + "'");
} // Dump
/**
 * Lower-case alias that forwards to Dump.
 */
public static void dump (int msgLevel, String label, String value) {
  toolsUtils.Dump(msgLevel,label,value);
} // Dump

// ========================================================================
// Debug a message
// ========================================================================
public static void Debug(int msgLevel, String msg) {
  if(msgLevel == 0 || (debug && debugLevel >= msgLevel))
    System.out.println(msg);
} // Debug

// ========================================================================
// Log a message
// ========================================================================
public static void Logit(String level, String logMsg) {
    // The level argument is ignored, so every message prints.
    System.out.println(logMsg);
} // Logit

// ========================================================================
// Debug a token
// ========================================================================
public static void Here(int token) {
  System.out.println("Here: " + token);
} // Here
/**
 * Lower-case alias that forwards to Here.
 */
public static void here(int token) {
  toolsUtils.Here(token);
} // Here

//========================================================================
// Data handling subs
//========================================================================
private static List<String> readEncrypted(File file, String algorithm, String transformation, String seed) throws Exception {

    // load the seed into a key
    Key key = new SecretKeySpec(seed.getBytes(),algorithm);

    // create an array to hold the data read
    List<String> outData = new ArrayList<String> ();

    // initialize the cipher
    cipher = Cipher.getInstance(transformation);
    // The whole file is decrypted as a stream, and the lines are decoded with the platform default
    // charset, which matches the getBytes() call in writeEncrypted. readLine drops line endings,
    // so blank lines come back as empty strings.
    cipher.init(Cipher.DECRYPT_MODE, key);

    // Construct a BufferedReader using a CipherInputStream for input stream
    BufferedReader br = new BufferedReader(new InputStreamReader(
        new CipherInputStream(new FileInputStream(file), cipher)));
        
    // The finally block closes the reader, which also closes the cipher and file streams, even
    // when reading fails.
    try {
      String line = null;

      // Read the file lines and store in the holding array
      while ((line = br.readLine()) != null) {
        outData.add(line);
      }
      return outData;
    }
    finally {
      // close the io streams
      br.close();
    }
  }

/**
 * Every entry gets one more "\n" on top of any it already ends with, so the save path in
 * manageUserConfigData produces blank lines, which the load path skips.
 */
private static void writeEncrypted(File file, List<String> outData, String algorithm, String transformation, String seed) throws Exception {
    int myDebugLevel = 3;
    // Generate a key! The algorithm and the transformation gotta match the ones given while reading.
    Key key = new SecretKeySpec(seed.getBytes(),algorithm);

    // initialize the cipher
    cipher = Cipher.getInstance(transformation);
    cipher.init(Cipher.ENCRYPT_MODE, key);

    // Closing this stream in the finally block flushes the buffer and lets CipherOutputStream
    // finish the last cipher block; without the close, the file would be cut short.
    OutputStream outputStream = new BufferedOutputStream(new CipherOutputStream(new FileOutputStream(file), cipher));
    try
    {
      // At level 3 these dumps print the plaintext values, but only when debug is on and
      // debugLevel is at least 3.
      Dump(myDebugLevel,"\toutData.size()",String.valueOf(outData.size()));
      for(int i=0;i<outData.size();i++) {
        Dump(myDebugLevel,"\toutData[" + i + "]",outData.get(i));
        outputStream.write((outData.get(i) + "\n").getBytes());
      }
    }
    finally
    {
      outputStream.close();
    }
  }

// Loads or saves the encrypted user config file (<myName>.cfg, else <userName>.cfg, in the home dir).
// The file holds [section] lines followed by lines of the form
//     varName="xxx"
// which are kept in the map as section.varName

public static void manageUserConfigData(String action, Map<String,String> dataHash) throws Exception 
{
  int myDebugLevel = 3;
  //--- figure out the config file name
  configFile = homeDir + File.separator + debugPrefix + ".cfg";
  // The name built from debugPrefix is tried first, then one built from userName. If neither
  // exists, an empty file with the userName-based name is created, so both load and save always
  // have a file to work with.
  File f = new File(configFile);
  if(!f.isFile()) {
    configFile = homeDir + File.separator + userName + ".cfg";
    f = new File(configFile);
    if(!f.isFile()) {
      Path newFilePath = Paths.get(configFile);
      Files.createFile(newFilePath);
    }
  }
  toolsUtils.Dump(myDebugLevel,"configFile",configFile);
  if (configFile != null) {
    // Any action other than "load" saves the map.
    if (action.equals("load")) {
      //--- Read the file 
      List<String> configData = readEncrypted(f, algorithm, transformation, seed);
      if(debug && debugLevel >= myDebugLevel) {
        System.out.println("configData.size() = '" + configData.size());
        for(int i=0;i<configData.size();i++) 
            System.out.println("unencrypted data = '" + configData.get(i) + "'");
      }
      // The map is cleared first, so a load replaces earlier entries instead of merging with them.
      dataHash.clear();
      String dataLine = "";
      String section = "";
      String tmpStr = "";
      for(int i=0;i<configData.size();i++)  {
        dataLine = configData.get(i);
        // Empty lines and lines starting with "##" are skipped.
        if(!dataLine.equals("") && !dataLine.startsWith("##")) {
          if(dataLine.startsWith("[")) {
            // Every bracket is removed, so "[passwords]" becomes the section "passwords" for the
            // lines that follow.
            section = dataLine.replace("[","");
            section = section.replace("]","");
            Dump(myDebugLevel,"section",section);
          } else {
            Dump(myDebugLevel,"\tdataLine",dataLine);
            // Splitting at the first '=' only keeps any later '=' inside the value. For example, a
            // tab followed by host1.pw="abc" gives a name of a tab plus host1.pw and a value of
            // "abc" in quotes; the quotes are stripped, the tab is removed, and under section
            // "passwords" the key becomes "passwords.host1.pw" with value abc.
            String[] tmpArray = dataLine.split("\\=", 2);
            if(tmpArray.length > 1) {
              tmpStr = tmpArray[1].replaceAll("^\"+", "");
              tmpStr = tmpStr.replaceAll("\"+$", "");
              Dump(myDebugLevel,"\t\tsection + \".\" + tmpArray[0]",section + "." + tmpArray[0].replace("\t", ""));
              Dump(myDebugLevel,"\t\ttmpStr",tmpStr);
              dataHash.put(section + "." + tmpArray[0].replace("\t", ""), tmpStr);
            } else {
              // A line without '=' is stored with an empty value.
              dataHash.put(section + "." + tmpArray[0].replace("\t", ""), "");
            }
          } // starts with [
        }
      }
    }
    else { //save config to the file
      List<String> outData = new ArrayList<String>();
      String prevSection = "";
      // Entries are written in the map's iteration order, and a header is emitted whenever the
      // section changes. Entries of one section should therefore be adjacent; otherwise the header
      // repeats, and a load simply switches back to that section.
      for (Map.Entry<String, String> entry : dataHash.entrySet()) {
        String key = entry.getKey();
        // Every key must contain a dot, or indexOf returns -1 and substring throws. The key is
        // split at the first dot, so "passwords.host1.pw" becomes section "passwords" and variable
        // "host1.pw", which a load turns back into the same key.
        String section = key.substring(0, key.indexOf("."));
        if(!section.equals(prevSection)) {
            prevSection = section;
            // The newlines around the header, plus the one writeEncrypted adds, leave blank lines,
            // which the load path skips.
            outData.add("\n[" + section + "]\n");
        }
        String varName = key.substring(key.indexOf(".")+1);
        outData.add("\t" + varName + "=\"" + entry.getValue() + "\"\n");
      }
      writeEncrypted(f,outData, algorithm, transformation, seed);
    }
  }
}  //manageUserConfigData

//==================================================================================================
// Parse the defaults variables into a hashmap for use by this library
//==================================================================================================
public static void  loadDefaultsDataHash(Map<String,String> defaultsDataHash)  {
  // Tracing in this method appears only when debugLevel is at least 4.
  int myDebugLevel = 4;
  // Three fixed file names are read under defaultsDir, and each file's name becomes the prefix of
  // its keys, as in "common.NAME"; these files have no [section] lines.
  String [] defaultFiles = { "common","build7","mojave"};
    
  defaultsDataHash.clear();
  for(String file : defaultFiles) {
    String defaultsFile = toolsUtils.defaultsDir + file;
    toolsUtils.Dump(myDebugLevel,"defaultsFile",defaultsFile);
    try(BufferedReader br = new BufferedReader(new FileReader(defaultsFile))) {
      String dataLine = "";
      String tmpStr = "";
      while((dataLine = br.readLine()) != null) {
        // Every double quote is removed before parsing, so values can never hold quotes and the
        // quote stripping below finds none. $TOOLSPATH is replaced with the OS-specific toolsPath.
        dataLine = dataLine.replace("\"","");
        dataLine = dataLine.replace("$TOOLSPATH", toolsPath);
        if(!dataLine.equals("") && !dataLine.startsWith("##")) {
          Dump(myDebugLevel,"\tloadDefaultsDataHash: dataline",dataLine);
          String[] tmpArray = dataLine.split("\\=", 2);
          if(tmpArray.length > 1) {
            Dump(myDebugLevel,"\t\tvarName",tmpArray[0]);
            tmpStr = tmpArray[1].replaceAll("^\"+", "");
            tmpStr = tmpStr.replaceAll("\"+$", "");
            Dump(myDebugLevel,"\t\tvarValue",tmpStr);
            defaultsDataHash.put(file + "." + tmpArray[0], tmpStr);
          } else {
            defaultsDataHash.put(file + "." + tmpArray[0], "");
          }
        }
      }
    } catch (IOException e) {
        System.out.println(e);
        // Any missing or unreadable defaults file prints the exception and ends the whole process
        // with status -1.
        System.exit(-1);
    }
  }
}  // loadDefaultsDataHash

 //****************************************************************************************************
 // Subroutine to launch the file browser
 //****************************************************************************************************
public static void startDirectoryBrowser(String dir) {
  // Nothing happens when the desktop API is unsupported, and a failure to open the folder only
  // prints a stack trace.
  if(Desktop.isDesktopSupported()) {
    try {
        Desktop.getDesktop().open(new File(dir));
    } catch (IOException e1) {
        e1.printStackTrace();
    }
  }
}

//****************************************************************************************************
// Logger that passes JSch messages to stderr when debugging
//****************************************************************************************************
public static class JschLogger implements Logger {
    /**
     * Maps JSch's level constants to the prefixes printed before each message.
     */
    static Hashtable name=new Hashtable();
        static {
      name.put(DEBUG, "DEBUG: "); 
      name.put(INFO, "INFO: "); 
      name.put(WARN, "WARN: "); 
      name.put(ERROR, "ERROR: "); 
      name.put(FATAL, "FATAL: ");
    }
    /**
     * Every level reports as enabled, so filtering happens in log, which prints only while debug
     * is on.
     */
    public boolean isEnabled(int level){ 
      return true; 
    }
    public void log(int level, String message){
        if(debug) {
           System.err.print(name.get(level));
           System.err.println(message);      
        }
      } 
        
          }
public static List<String> runRemoteCommand(String host, String pw, String knowHostsFile, String command) throws IOException
{
  List<String> cmdOutput = new ArrayList<String>();
  JSch jsch = new JSch();
  Session session = null;

  try {
    // The logger is installed on JSch globally, and only when debug is on at the time of the call.
    if(debug) JSch.setLogger(new JschLogger());
    jsch.setKnownHosts(knowHostsFile);
    // The session logs in as the local userName on port 22, at the given host with a fixed domain
    // suffix appended.
    session = jsch.getSession(userName, host + ".corp.example", 22);
    session.setConfig("HashKnownHosts", "yes");     
    
    File f = new File(knowHostsFile);
    // When the known-hosts file does not exist, strict host key checking is turned off so the
    // connection goes ahead without a stored key.
    if(!f.isFile()) {
      session.setConfig("StrictHostKeyChecking", "no");
    }
    session.setPassword(pw);
    session.connect();

    // SSH Channel
    ChannelExec channelExec = (ChannelExec)session.openChannel("exec");
    channelExec.setCommand(command);
    channelExec.connect();

    // Get the output
    InputStream in = channelExec.getInputStream();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    String line;
    // Stdout lines are collected until the remote side closes the stream; stderr is not read.
    while ((line = reader.readLine()) != null)
      cmdOutput.add(line);

    // Only a positive exit status is reported, and the collected output is returned either way.
    int exitStatus = channelExec.getExitStatus();
    if(exitStatus > 0) System.out.println("Remote script exec error! " + exitStatus);
    //Disconnect the session
    session.disconnect();
    return cmdOutput;
  } catch (JSchException e) {
    // A JSchException is printed, and the lines collected so far, possibly none, are returned at
    // the end. IOExceptions from reading propagate to the caller.
    System.out.println(e);
  } finally {
    // Disconnecting in the finally block also covers the paths where an exception is thrown.
    if(session != null) session.disconnect();
  }
  return cmdOutput;
}
 //===================================================================================================
// Run a shell command via putty
//===================================================================================================
public static void RunCommandViaPutty(String cmdString, String clientCode, String envCode, String scriptOptions, String host, Map<String,String> configDataHash) throws IOException 
{
  int myDebugLevel = 3;
  toolsUtils.Debug(myDebugLevel,"*** In RunCommandViaPutty...");
 
  // Build the tmpFile that will hold the associated commands for putty
  String tmpFileName = toolsUtils.homeDir + File.separator + "RunCommandViaPutty.tmp";
  File tmpFile = null;
  String unixCommand = "";
  
  toolsUtils.Dump(myDebugLevel,"\tcmdString",cmdString);
  // With a null or empty command, no script file is written and no -m flag is added, which gives a
  // plain interactive session.
  if(cmdString != null && !cmdString.isEmpty()) {
    String[] tmpArray = cmdString.split(" ", 2);
    // For example, "unix ls -l" splits into "unix" and "ls -l", and the script echoes the command,
    // runs it, then waits for Enter. "unix" with nothing after it has no second element, so
    // tmpArray[1] throws ArrayIndexOutOfBoundsException.
    if (tmpArray[0].equals("unix")) {
      unixCommand = "echo; echo '" + tmpArray[1] + "'; echo;" 
                  + tmpArray[1] 
                  + "; echo; echo '*** Press Enter to close this window ***'; read";
    } else {
      // Any other command goes to the dispatcher script, with clientCode, envCode and
      // scriptOptions appended in that order.
      unixCommand = "/srv/shared/docs/tools/dispatcher.sh " + cmdString + " --useLocal --pauseAtexit " + clientCode + " -srcEnv " + envCode + " " + scriptOptions;
    }
    
    toolsUtils.Dump(myDebugLevel,"\tunixCommand",unixCommand);
    tmpFile = new File(tmpFileName);
    if(!tmpFile.exists()) tmpFile.createNewFile();
    // FileWriter truncates the file, so each call replaces the previous script at the same fixed
    // path in the home directory.
    FileWriter fw = new FileWriter(tmpFile);
    BufferedWriter bw = new BufferedWriter(fw);
    
    try {
      bw.write(unixCommand);
    } finally {
     bw.close(); 
    }
  }
  String puttyCommandStr = "putty -ssh " + host + ".corp.example -l " + toolsUtils.userName;
  // The key "passwords.<host>.pw" matches what a load produces from a "<host>.pw=..." line under
  // the [passwords] section.
  String pw = configDataHash.get("passwords." + host + ".pw");
  if(pw != null && !pw.isEmpty())
    puttyCommandStr += " -pw " + pw;
  if(cmdString != null && !cmdString.isEmpty())
    puttyCommandStr += " -m " + tmpFileName;
  
  // The lookup key has no dot between the host and PuttyProfile, so for host1 the config needs the
  // variable host1PuttyProfile under the [scripts] section.
  String profile = configDataHash.get("scripts." + host + "PuttyProfile");
  if(profile != null && !profile.isEmpty())
    puttyCommandStr += " -load " + profile;
  puttyCommandStr += " -t";
  
  // Keep the password out of the debug output
  String logCommandStr = puttyCommandStr;
  if(pw != null && !pw.isEmpty())
    logCommandStr = logCommandStr.replace(" -pw " + pw, " -pw ****");
  toolsUtils.Dump(myDebugLevel,"\tputtyCommandStr",logCommandStr);
  // Runtime.exec(String) splits the command on whitespace, so a password or profile containing
  // spaces would become separate arguments. PuTTY is started without waiting, and its exit status
  // is never checked.
  Runtime.getRuntime().exec(puttyCommandStr);
} // RunCommandViaPutty
    
//==================================================================================================
// passed: full path of the file to be processed
// returns number of lines in the file
//==================================================================================================
public static int countLines(String filename) throws IOException {
    // The file is read in 1024-byte chunks, and the method counts '\n' bytes rather than decoded
    // lines.
    InputStream is = new BufferedInputStream(new FileInputStream(filename));
    try {
        byte[] c = new byte[1024];
        int count = 0;
        int readChars = 0;
        boolean empty = true;
        while ((readChars = is.read(c)) != -1) {
            empty = false;
            for (int i = 0; i < readChars; ++i) {
                if (c[i] == '\n') {
                    ++count;
                }
            }
        }
        // A non-empty file with no newline counts as 1, and an empty file as 0. A final line
        // without a newline is not counted, so "a\nb" gives 1 while "a\nb\n" gives 2.
        return (count == 0 && !empty) ? 1 : count;
    } finally {
        is.close();
    }
}

}  // toolsUtils
