package com.quataro.projects.fuse_light.flash_xml;

/**
 * FTimedChatEntry allows a message to be chatted at
 * a pre-determined time in the future.  This is used to
 * simulate a conversation when you know that time spans
 * will occur between messages.
 */
class FTimedChatEntry extends Thread {
  /** Absolute time of future chat */
  long time;
  int type;

  /** String to display in chat window */
  String msg;
  /** Who said the chat string */
  String source;
  /** Whose client window should get chat */
  String dest;

  /** World context in which chat will appear */
  XmlProtoWorld world;

  /**
   * Construct and start a timed chat entry.
   *
   * Set the time as
   * <code>new FTimedChatEntry (..., System.currentTimeMillis()+5000)</code>
   * for code that displays text 5 seconds from now.
   *
   * @param world the chat session in which the chat lines
   * will appear.
   * @param source who the message should appear to be from.
   * @param msg the text of the message
   * @param dest recipient of the message
   * @param inTime the absolute time in milliseconds when the message
   * should appear.
   */
  public FTimedChatEntry (
      XmlProtoWorld world,
      String source,
      String msg,
      String dest,
      long inTime) {
    this.time = inTime;
    this.msg = msg;
    this.source = source;
    this.dest = dest;
    this.world = world;
    start();
  }

  /**
   * Send the chat at the requested time, and dispose the thread.
   */
  public void run() {
    try {
      long thisTime = time-System.currentTimeMillis();
      Thread.sleep(thisTime > 0 ? thisTime : 1);
    } catch (InterruptedException e) {}

    world.chat(source, msg);
  } // run()

} // class FTimedChatEntry
