package com.hp.systinet.configuration.file.xpath;

import java.util.ArrayList;

/**
 * Representation of the xpath via list. Each xpath element is stored in the list
 */
public class XPath extends ArrayList<XPathElement> {
}
