package com.quataro.projects.fuse_light.flash_xml;

import com.quataro.Log;
import com.quataro.Pulsing;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * ScriptableBot is a chat bot that answers chat messages using
 * sayings from its properties file and runs scripts.
 */

public class ScriptableBot implements Pulsing {

  private static long SUBSCRIPT = 2, MAINSCRIPT = 3;

  /** Canonical name (user name) of the bot */
  String name;

  private Vector comments = new Vector(10);

  /** time in millis at which the main script last started */
  private long timest;

  private long lastRandomQuestion = 0;

  private long counter = 0;


  private BotScript mainScript = null;
  private BotScript subScript = null;
  private String nextChatMessage = null;
  private String nextWhisperMessage = null;

  public SimpleDateFormat sdf=new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss");

  /**
   * Cached sayings by label, and the bot's properties.
   */
  private Hashtable sayings = new Hashtable(100);
  private Properties props;
  private String propsFile;


  /** location of the bot */
  private int x;
  private int y;


  /** time in millis of the last reply */
  private long chatTime = System.currentTimeMillis();
  private long lastModified;
  private Random randomGen;

  /** link to the world in which this bot is active */
  XmlProtoWorld world;


  /**
   * Create a Bot that executes scripts.
   *
   */
  public ScriptableBot(
      XmlProtoWorld world,
      String propertiesFile) {
    this.propsFile = propertiesFile;

    randomGen = new Random (System.currentTimeMillis()+1);

    loadProperties();

    name = props.getProperty("name");
    this.world = world;

    Log.status ("Bot "+name+" initialized");

    try {
      world.getPulse().register(this);

      load();
    } catch (Exception e) { Log.error(e); }
  }


void load() {
}

public void setLoc(int x, int y) {
  this.x=x;
  this.y=y;
}


  public synchronized void doScript(String filename) {
    if (subScript == null) {
      subScript = new BotScript (filename, this);
    } else {
      Log.status ("Script going on");
    }
  }


  /**
   * Reload the properties and sayings after the properties file
   * changed, and stop the main script, which then starts again.
   */

  public void fileModified(java.io.File f) {
    loadProperties();
    sayings = new Hashtable(100);
    load();
    Log.status("ScriptableBot: reloaded");
    if (mainScript !=null) {
      mainScript.die();
      mainScript = null;
    }
    timest = 0; // the reloaded main script starts again
  }

  public String getDonotGiveSecond () {
    return getSaying("if_has_drink");
  }

  public String getOrderask () {
    return getSaying("order_ask");
  }


  /**
   * Find a reply to a chat message using the properties whose keys
   * start with 'say.special.pattern'.
   *
   * A pattern starting with '*' must equal the whole message,
   * ignoring case.  Otherwise the pattern is split at '/' into
   * groups of ':'-separated alternatives, and each group needs
   * at least one alternative contained in the message.
   *
   * On a match, a '&lt;key&gt;.&lt;by&gt;.reply_id' entry gives the reply.
   * Otherwise a '&lt;key&gt;.script' entry starts a script and, unless
   * doNotGive is set, the '&lt;key&gt;.reply_id' entry gives the reply.
   *
   * @return the reply text, or null if no pattern gave one
   */
  protected String getReply(
      String by,
      String what,
      boolean doNotGive) {
    String s; // temp holder for statements
    String key; // property key being checked
    boolean match = true;
    what = what.toLowerCase();

    String pp = "say.special.pattern"; // pattern property prefix
    String token; // parts of the pattern
    StringTokenizer st, st2; // st for the groups, st2 for the alternatives
    for (Enumeration e = props.keys();
        e.hasMoreElements(); /* not incrementing, loop increments after key test */) {
      key = (String) e.nextElement();

      if (key.startsWith(pp)) {
        match = true;

        s = props.getProperty(key);
        if (!s.startsWith("*")) {
          for (st = new StringTokenizer(s, "/");
              st.hasMoreTokens() && match; /* match exit */) {
            // every group must match; stop at the first that doesn't
            match = false;
            token = st.nextToken();
            st2 = new StringTokenizer(token, ":");
            while (st2.hasMoreTokens()) {
              if (what.indexOf(st2.nextToken()) >= 0) {
                match = true; // found a match in the group
                break;
              } // if the message contains the substring token...
            } // while there are more tokens within the group...
          } // for each group
        } else {
          match = what.equalsIgnoreCase(s.substring(1)); // skip *
        }

        if (match) {
          if ((s = props.getProperty(key+"."+by+".reply_id")) != null) {
            return getSaying(props.getProperty(key+"."+by+".reply_id"));

          } else {
            if ((s = props.getProperty(key+".script")) != null) {
              doScript(props.getProperty(key+".script"));
            }
            if (!doNotGive) {
              if ((s = props.getProperty(key+".reply_id")) != null) {
                return getSaying(props.getProperty(key+".reply_id"));
              } else {
                Log.error(
                  "Bartender: cannot find property '"+key+".reply_id"+"'");
              }
            } // if doNotGive is off -- this prevents the display of a reply
          } // if there's a generic reply_id property...
        } // if the message matches the pattern...
      } // if this is a pattern-string property ("say.special.pattern")...
    } // for each property...

    return null;
  }


  /**
   * Get a particular saying from the label name.  It will return
   * a random single entry from all options retrieved from the
   * properties file.
   *
   * @param label the name of the property that starts a string of
   * properties for things to say.
   */
  protected String getSaying (String label) {
    Vector saying = (Vector) sayings.get(label);

    if (saying == null) {
      saying = loadSayings(label);
      sayings.put(label, saying);
    } // if no cached data for this saying...

    if (saying.size() == 0)
      return "";
    else
      return (String) saying.elementAt(
        Math.abs(randomGen.nextInt()) % saying.size());
  } // getSaying()




  /**
   * Leave the world as a user does: every client gets LOGOUT.
   */
  public void goOut() {
    world.bots.removeElement(this);
    world.fcm.broadcastToAll("LOGOUT", name);
  }

  /**
   * Load the bot's properties file.
   */
  void loadProperties() {
    try {
      props = new Properties();
      try (FileInputStream in = new FileInputStream(propsFile)) { props.load(in); }
    } catch (Exception e) { Log.error(e); }
  } // loadProperties()

  /**
   * Load groups of texts from the properties file.  This function is
   * used internally to create a vector or set of sayings that is cached
   * in a hashtable for future code execution.
   *
   * @param label code for the set of sayings
   */
  protected Vector loadSayings (String label) {
    Vector retVal = new Vector();

    label = "say."+label;

    String s;

    for (Enumeration e = props.keys();
        e.hasMoreElements();
        ) {
      s = (String) e.nextElement();
      if (s.startsWith(label)) {
        retVal.addElement(props.getProperty(s));
      } // if the key matches...
    } // for each property...

    return retVal;
  } // loadSayings()

  public void processChatMessage(String username, String s) {
    if (username.equals(name)) {
      return;
    }

    counter += Math.abs(randomGen.nextInt() % 10);
    String reply;
    s = s.toLowerCase().trim();

    if ((reply = getReply (username, s, false)) != null) {
      chatTime = System.currentTimeMillis();
      new FTimedChatEntry(
          world, name,
          reply, username,
          System.currentTimeMillis()+1000);
    } // send a message...
  } // processChatMessage()


  public void pulse() {
    if (new File(propsFile).lastModified() > lastModified) {
      fileModified(new File(propsFile));
      lastModified = System.currentTimeMillis();
    }

    if (mainScript != null) {
      if (System.currentTimeMillis() - lastRandomQuestion > 48000 &&
          randomGen.nextInt() % 18 == 0) {
        world.chat (name, getSaying ("question"));
        lastRandomQuestion = System.currentTimeMillis();
      }
      return;
    }

    try {
      String startingTime = props.getProperty("script.starting.time");
      DateFormat df=new SimpleDateFormat ("dd.MM.yyyy HH:mm");
      Date now=new Date ();
      Date startTime=df.parse (sdf.format(now).substring(0, 11)+startingTime); // today at that time
      if (now.getTime()>=startTime.getTime() && timest<startTime.getTime()) { // once a day
        Log.status("START SCRIPT");
        timest = now.getTime();
        synchronized (this) { mainScript = new BotScript (props.getProperty("script.file"), this); }
      }
    } catch (Exception e) {
        Log.error("Please set script.starting.time!");
        Log.error(e);
    }
  }

  public synchronized void scriptEnd (BotScript script) {
    if (mainScript == script) {
      mainScript = null;
    }
    if (subScript == script) {
      subScript = null;
    }
  }

  public String toString() {
    return name+" "+x+" "+y;
  }

} // class ScriptableBot
