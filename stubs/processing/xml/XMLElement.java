/*
 * Stand-in for processing.xml.XMLElement, the XML class of Processing 1.x. Processing 2 dropped it
 * and no registry serves it. It holds only the members the sketch calls and hands the parsing to
 * processing.data.XML of Processing core 2.2.1.
 */
package processing.xml;

import processing.core.PApplet;
import processing.data.XML;

public class XMLElement {
  XML xml;

  public XMLElement(PApplet parent, String url) {
    this(parent.loadXML(url));
  }

  XMLElement(XML xml) {
    this.xml = xml;
  }

  public XMLElement[] getChildren(String name) {
    XML[] children = xml.getChildren(name);
    XMLElement[] elements = new XMLElement[children.length];
    for (int i = 0; i < children.length; i++) {
      elements[i] = new XMLElement(children[i]);
    }
    return elements;
  }

  public XMLElement getChild(String name) {
    XML child = xml.getChild(name);
    if (child == null) return null;
    return new XMLElement(child);
  }

  public String getContent() {
    return xml.getContent();
  }
}
