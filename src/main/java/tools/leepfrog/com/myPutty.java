/*
 * Entry point that opens an interactive PuTTY session to the server given by the required
 * -s/--server option. It sets the debug state first, loads the user's encrypted config map, then
 * hands that map to RunCommandViaPutty so the session can pick up a stored password and profile.
 */
package tools.leepfrog.com;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class myPutty {
  
public static void main(String[] args) throws Exception {
  // This must run before manageUserConfigData, because the name set here becomes debugPrefix,
  // which is the base name of the config file.
  toolsUtils.SetDebug("myName",Constants.myName);
  toolsUtils.SetDebug("debug",String.valueOf(false));
  toolsUtils.SetDebug("debugLevel",String.valueOf(1));
  
  // Setup options
  Options options = new Options();
  Option serverOption = Option.builder("s").longOpt("server").numberOfArgs(1)
                              .required(true).type(String.class)
                              .desc("Debug Level").build();
  options.addOption(serverOption);
  
  // Load the options data
  CommandLineParser parser = new DefaultParser();
  // Because the server option is required, parse throws when it is absent, so the hasOption check
  // below only ever sees it present.
  CommandLine cmdLine = parser.parse(options, args);
  
  // Pull the server name from the options
  String server = "";
  if(cmdLine.hasOption("server")) 
      server = cmdLine.getOptionValue("server");
  // Dump some stuff
  toolsUtils.Dump(0,"server",server);
  
  //Load the config data
  Map<String,String> configDataHash = new LinkedHashMap<String,String>();
  
  toolsUtils.manageUserConfigData("load",configDataHash);
  
  // The empty command string means no script file is written and no -m flag is added, so PuTTY
  // opens a plain interactive session.
  toolsUtils.RunCommandViaPutty("","","","",server,configDataHash);
 }  
}
