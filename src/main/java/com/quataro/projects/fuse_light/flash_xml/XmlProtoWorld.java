/*
 * Keeps the shared chat world: logged-in users by name, plus the bots. It relays chat, logins,
 * logouts and moves to every client through broadcastToAll. Each chat line is broadcast and then
 * handed to every bot, which may reply. One ScriptableBot is created, using the file named by the
 * scriptableBot.properties environment property.
 */
package com.quataro.projects.fuse_light.flash_xml;

import com.quataro.FUSEEnvironment;
import com.quataro.FUSEPulse;
import com.quataro.Pulsing;
import com.quataro.net.FUSEConnectionManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class XmlProtoWorld implements Pulsing {

  Hashtable users = new Hashtable();
  Random rand = new Random();
  FUSEPulse pulse;
  FUSEConnectionManager fcm;
  Vector bots = new Vector();

  public XmlProtoWorld(FUSEConnectionManager fcm) {
    this.fcm = fcm;
    pulse = new FUSEPulse(500,1500);
    pulse.register(this);

    // The pulse must exist first, since the bot's constructor registers itself through getPulse().
    bots.addElement(new ScriptableBot(this, FUSEEnvironment.getProperty("scriptableBot.properties")));
  }

  public void chat(String username, String chat) {
    fcm.broadcastToAll("CHAT", username+" "+chat);

    for(int i=0;i<bots.size();i++) {
      ((ScriptableBot) bots.elementAt(i)).processChatMessage(username, chat);
    }
  }

  public FUSEPulse getPulse() {
    return pulse;
  }

  public void login(String username, FlashXMLConnection c) {
    // A name already logged in is ignored, and nothing is sent.
    if (users.get(username) == null) {
      FUserStatus user = new FUserStatus(c,username);

      // Replaces the default location with a random one, x in 0..799 and y in 0..499.
      user.loc = new int[] {(Math.abs(rand.nextInt()))%800,(Math.abs(rand.nextInt()))%500};

      users.put(username, user);

      fcm.broadcastToAll("USER", user.toString());

      // send the existing users to the new connection
      for(Enumeration e = users.elements();e.hasMoreElements();) {
        FUserStatus tempUser = (FUserStatus) e.nextElement();
        // Skips the new user itself.
        if (user != tempUser) {
          c.processFuseMessage("USER", tempUser.toString());
        }
      }

      // send the bots to the new connection
      for(int i=0;i<bots.size();i++) {
        c.processFuseMessage("USER", ((ScriptableBot) bots.elementAt(i)).toString());
      }

    }
  }

  public void logout(String username) {
    // a connection may close before its user logged in
    if (username != null && users.get(username) != null) {
     // user cleanup
     users.remove(username);
     // The LOGOUT message carries only the user name.
     fcm.broadcastToAll("LOGOUT", username);
    }
  }

  public void pulse() {
  }

  public void setBotLoc(ScriptableBot bot) {
    fcm.broadcastToAll("LOC",bot.toString());
  }

  public void setLoc(String username, int x, int y) {
    FUserStatus user = (FUserStatus) users.get(username);
    // A new array replaces the location, then "name x y" is broadcast as LOC.
    user.loc = new int[] {x,y};
    fcm.broadcastToAll("LOC",user.toString());
  }

}
