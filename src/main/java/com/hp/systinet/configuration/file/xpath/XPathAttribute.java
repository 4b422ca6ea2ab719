package com.hp.systinet.configuration.file.xpath;

/**
 * Representation of an xpath attribute with its value, rendered as {@code @name='value'}.
 */
public class XPathAttribute extends XPathNode {

    private String value;

    public XPathAttribute(String name, String value) {
        super(name);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return '@' + getName() + "='" + value + "'";
    }
}
