/*
 * Runs one bot script file line by line on its own thread, which the constructor starts. Lines
 * starting with #PAUSE, #OUT, #MOVE or #SAY act on the bot, and any other line is chatted as the
 * bot's words. The script ends at end of file, after die(), or when reading fails. It then closes
 * the file and calls bot.scriptEnd.
 */
package com.quataro.projects.fuse_light.flash_xml;

import com.quataro.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

class BotScript extends Thread {
  BufferedReader commandStream;
  String script;
  ScriptableBot bot;

  boolean tryingPlace = false;
  int[] placeToTry = null;

  boolean die = false;

  BotScript (String script, ScriptableBot bot) {
    try {
      commandStream = new BufferedReader(new InputStreamReader(new FileInputStream(new File(script))));
    } catch (IOException e) {
      Log.error(e);
      // With die set, run skips the loop and never reads the null stream.
      die = true; // the thread only ends the script, so that the bot can run others
    }
    this.bot = bot;
    this.script = script;
    // The thread starts only after bot and script are set, since run uses both.
    start();
  }

  public void die() {
    die = true;
  }

  public void run() {
    String command;

    Log.status("Starting script:"+script);
    try {
      while (!die && (command=commandStream.readLine())!=null) {
        try {
          if (command.startsWith("#PAUSE")) {
            try {
              // The number follows "#PAUSE ", so "#PAUSE 5" sleeps 5000 ms.
              int secs = Integer.parseInt(command.substring(7));
              Log.debug("ScriptBot: pausing "+secs);
              Thread.sleep(secs*1000);
            } catch (InterruptedException e) {}
          } else if (command.startsWith("#OUT")) {
            bot.goOut ();
          } else if (command.startsWith("#MOVE")) {
            // "#MOVE 10 20" sets the bot to (10,20), then broadcasts its new location.
            StringTokenizer st = new StringTokenizer(command, " ");
            st.nextToken(); // skip the command itself
            int x = Integer.parseInt(st.nextToken());
            int y = Integer.parseInt(st.nextToken());
            bot.setLoc(x,y);
            bot.world.setBotLoc(bot);
          } else if (command.startsWith("#SAY")) {
            // The text after #SAY is a sayings label, and a random saying for it is chatted.
            String msg=command.substring(4).trim();
            bot.world.chat(bot.name, bot.getSaying (msg));
          } else {
            Log.debug("ScriptBot: chat = "+command);
            bot.world.chat(bot.name, command);
            // Waits 80 ms per character, so a 25-character line pauses 2000 ms.
            try { Thread.sleep(command.length() * 80); } catch (InterruptedException e) {}
          }
        } catch (Exception e) { Log.error(e); }
      }
    } catch (IOException e) { Log.error(e); }
    try { if (commandStream != null) commandStream.close(); } catch (IOException e) { Log.error(e); }

    Log.status("Script: "+script+" dying");
    // Clears the bot's reference to this script so that another can start.
    bot.scriptEnd (this);
  }
}
