/*
 * List message that needs no subclass: it parses every child element with the given tag into
 * objects of the given class.
 */
package com.mibetro.common.messages;

import com.mibetro.common.jcservice.XmlResponseElement;

import java.util.ArrayList;

public class SimpleOnlineListMessage<T extends OnlineListDataObject> extends BaseOnlineListMessage<T> {
    private final Class<T> _clazz;
    private final String _childXmlTag;

    public SimpleOnlineListMessage(String tagName, Class<T> clazz, String childXmlTag) {
        super(tagName);
        _clazz = clazz;
        _childXmlTag = childXmlTag;
    }

    @Override
    public ArrayList<T> parseChildren(XmlResponseElement xml) {
        // Delegates to the XML element, which builds one T per child tagged _childXmlTag.
        return xml.parseList(_childXmlTag, _clazz);
    }
}
