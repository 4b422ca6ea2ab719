package com.hp.systinet.configuration.file.xpath;

/**
 * Represents one node in the xpath expression
 */
public class XPathNode {

    /**
     * Set once in the constructor and never changed.
     */
    private String name;

    public XPathNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
