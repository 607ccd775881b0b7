/*
 * Static helpers that read an element's character content and build a bean getter name from a
 * property name. The private constructor keeps the class from being instantiated.
 */
package com.selnolia.accessPolicy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utility {

  private static final Logger log = LogManager.getLogger(Utility.class);


  private Utility() {
  }

  /**
   * Only direct text, CDATA and entity-reference children are joined, so nested elements are
   * skipped, and the result is trimmed. For example, "  a<b/>c " yields "ac".
   */
  static String getText(Element el) {
    StringBuffer buf = new StringBuffer();
    NodeList childNodes = el.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node node = childNodes.item(i);
      switch (node.getNodeType()) {
        case Node.CDATA_SECTION_NODE:
        case Node.ENTITY_REFERENCE_NODE:
        case Node.TEXT_NODE:
          buf.append(node.getNodeValue());
          break;
        default:
          break;
      }
    }
    return buf.toString().trim();
  }

  /**
   * Only the first character is upper-cased, so "name" becomes "getName". An empty name gives just
   * "get".
   */
  public static String formGetterMethodName(String propertyName) {
    StringBuffer buf = new StringBuffer("get");
    if (propertyName.length() > 0) {
      buf.append(propertyName.substring(0, 1).toUpperCase());
      if (propertyName.length() > 1) {
        buf.append(propertyName.substring(1));
      }
    }
    return buf.toString();
  }
}
