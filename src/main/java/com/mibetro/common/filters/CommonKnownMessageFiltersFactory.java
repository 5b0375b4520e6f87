/*
 * Builds a parent-server-id filter that writes a nonzero id into the shared "id" attribute.
 */
package com.mibetro.common.filters;

public class CommonKnownMessageFiltersFactory {
    public static String ID_XML_ATTRIBUTE = "id";

    public static MessageFilter createFilterByServerId(int id) {
        return new FilterByParentServerId(ID_XML_ATTRIBUTE, id);
    }
}
