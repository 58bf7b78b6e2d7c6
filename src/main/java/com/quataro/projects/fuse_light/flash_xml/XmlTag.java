/*
 * A parsed element with its name and attribute table, where "_text" holds any inner text.
 */
package com.quataro.projects.fuse_light.flash_xml;

import java.util.Hashtable;

class XmlTag {
  Hashtable h;
  String tag;

  XmlTag(String tag, Hashtable h) {
    this.tag = tag;
    this.h = h;
  }
}
