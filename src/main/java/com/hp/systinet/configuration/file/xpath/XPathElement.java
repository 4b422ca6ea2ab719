package com.hp.systinet.configuration.file.xpath;

/**
 * Representation of the xpath element. The element has a name and an optional attribute.
 */
public class XPathElement extends XPathNode {

    private XPathAttribute attr;

    public XPathElement(String name, XPathAttribute attr) {
        super(name);
        this.attr = attr;
    }

    public XPathAttribute getAttr() {
        return attr;
    }

    @Override
    public String toString() {
        // Renders the name, followed by the attribute in square brackets when attr is not null.
        StringBuilder sb = new StringBuilder();
        sb.append(getName());
        if (attr != null) {
            sb.append('[').append(attr.toString()).append(']');
        }
        return sb.toString();
    }
}
