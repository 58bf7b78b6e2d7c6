package com.quataro.projects.fuse_light.flash_xml;

import com.quataro.Log;
import com.quataro.net.FUSEConnectionManager;
import com.quataro.projects.fuse_light.net.FUSELightConnection;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * FlashXMLConnection is an XML implementation of a FUSE-Light
 * connection (FUSELightConnection) for clients of the shared
 * chat world.
 */
public class FlashXMLConnection extends FUSELightConnection {
  protected static final String FUSECMD_QUERYSQL = "QUERYSQL";

  protected boolean dead = false;
  protected String userName;

  protected static XmlProtoWorld world = null;


  /**
   * Create a project-specific XML connection handler
   *
   * @param fcm the connection manager that serves
   * as the factory for this connection
   */
  public FlashXMLConnection(FUSEConnectionManager fcm) {
    super(fcm);

    // initialize the singleton world on initial entry
    if (world == null) {
      world = new XmlProtoWorld (fcm);
    }

    setName("FlashXMLConnection id = "+id);
  }

  public FUSEConnectionManager getFCM() { return fcm; }

  /**
   * Get the shared world of user activity.
   */
  public static XmlProtoWorld getWorld() { return world; }

  /**
   * Handle a client message.
   *
   * @param xmlMessage the text from the client side.
   */
  public void handleClientMessage (String xmlMessage) {
    try {
      Vector v = simpleXmlParse (xmlMessage);
      System.out.println(v);

      XmlTag tag = (XmlTag) v.firstElement();
      if (tag.tag.equals ("LOGIN")) {
        this.userName = (String) tag.h.get("_text");

        getWorld().login (userName, this);
      }
      if (tag.tag.equals("CHAT")) {
        String msg = (String) tag.h.get("_text");
        getWorld().chat(userName, msg);
      }
      if (tag.tag.equals("MOVE")) {
        StringTokenizer st = new StringTokenizer((String) tag.h.get("_text"), " ");
        getWorld().setLoc(st.nextToken(),Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
      }
    } catch (Exception e) { Log.error(e); }

  } // handleClientMessage()

  /**
   * Send a message to the client, wrapped in an element named
   * after the message type and terminated by a null character.
   *
   * @param objectName the message type, used as the element name
   * @param xmlMessage the content of the element
   */
  public void processFuseMessage(String objectName, String xmlMessage) {
    try {
      StringBuffer sb = new StringBuffer(1024);
      sb.append("<");
      sb.append(objectName);
      sb.append(">");
      sb.append(xmlMessage);
      sb.append("</");
      sb.append(objectName);
      sb.append(">");
      sb.append('\0');

      System.out.println(sb.toString());
      out.write(sb.toString());
      out.flush();
    } catch (Exception e) { Log.error(e); } // the reading thread ends a broken connection
  } // processFuseMessage()

  /**
   * No project-specific commands are handled here; client
   * messages go through handleClientMessage.
   */
  protected boolean projectSpecificCommand (String inputLine, String command)
    throws Exception {
    return false;
  }

  /**
   * Read null-terminated messages from the client until the
   * connection dies, then log the user out.
   */
  public void run() {
    try {
      Log.status("Connection open! "+client.getInetAddress().getHostAddress());

      while (!dead) {
        StringBuffer inputLine = new StringBuffer(128);
        int inChar = -1;
        while (!dead && inChar != 0) {                 // null character ends a message
          inChar=in.read();
          System.out.print(inChar);
          if (inChar > 0) {
            inputLine.append((char)inChar);
          }
          if (inChar == -1) {                // flag as dead if client logged off
            dead = true; // unexpected shutdown, probably from the client
          }
        } // while (!finished) if there is input...

        String xmlMessage = inputLine.toString();
        System.out.println("S: "+xmlMessage);

        if (!dead) { // a message cut off by the end of the stream is not handled
          lastMessage = System.currentTimeMillis();
          handleClientMessage(xmlMessage);
        } // if not expecting input or got input...
      } // while (!dead)
    } catch (Exception e) { Log.error(e); dead = true;
    } finally {
      getWorld().logout(userName);
      release();
    }
  } // run()

  public Vector simpleXmlParse (String s) throws Exception {

    // A minimal parser: each tag's inner text is stored
    // under "_text" in its attribute table.

    int spos = 0, epos;
    String closingTag, tagText;
    Hashtable attr;
    boolean finished = false;
    Vector tags = new Vector();

    while (!finished) {
      // formats acceptable: <A s=b>v</A> or <A s=b/>
      // Want to get start tag, <A s=b> in this case
      while (s.charAt(spos++) != '<'); // move past the < symbols
      epos = s.indexOf(">", spos);
      System.out.println(epos+","+spos+":"+s);

      tagText = s.substring(spos, epos);
      attr = new Hashtable(5);

      // get the tag name, put the attributes into attr
      StringTokenizer st = new StringTokenizer (tagText, " ");
      String tagName = st.nextToken();
      System.out.println(tagName+","+tagText);
      while (st.hasMoreTokens()) {
        String nText = st.nextToken();
        int epos2 = nText.indexOf("=");
        if (epos2 >= 1) {
          attr.put(nText.substring(0,epos2), nText.substring(epos2+1));
        }
      } // while there is more text to get properties from...

      // closing tag to look for
      closingTag = "</"+tagName+">";
      int endPos = s.indexOf(closingTag, spos);
      if (endPos > 0) {
        // sub-tags will be treated as text
        attr.put("_text", s.substring(epos+1, endPos));
        spos = endPos + tagName.length() + 3;
      } else {
        // no closing tag: skip past the tag text
        System.out.println("Empty tag");
        spos += tagText.length();
      }

      tags.addElement (new XmlTag(tagName, attr));

      // is this the last tag?
      if (spos > s.length()-3) { // token length check
        finished = true;
      } // if at end of string...
    } // while not finished

    return (tags);
  } // simpleXmlParse()

} // class FlashXMLConnection
