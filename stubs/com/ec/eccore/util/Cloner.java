/* Stand-in for the EC framework's deep copier of documents. */
package com.ec.eccore.util;

import org.dom4j.Node;

public class Cloner {
    public Object clone(Object o) {
        return o instanceof Node ? ((Node) o).clone() : o;
    }
}
