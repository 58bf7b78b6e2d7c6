/*
 * Holds a user's connection, name and location, with toString giving the "name x y" text sent to
 * clients.
 */
package com.quataro.projects.fuse_light.flash_xml;

class FUserStatus {
  FlashXMLConnection  connection;
  String userName;
  int[] loc = {3,3};

  FUserStatus (FlashXMLConnection connection, String userName) {
    this.userName = userName;
    this.connection = connection;
  }

  public String toString() {
    return userName+" "+loc[0]+" "+loc[1];
  }
}
