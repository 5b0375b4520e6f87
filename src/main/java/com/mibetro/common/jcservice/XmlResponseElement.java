/*
 * Wraps a pull parser positioned on a start tag so a response can be read as a tree of elements
 * that share one forward-only parser. Each element remembers the parser depth at which it was
 * created. It refuses attribute or text access once the parser has left that start tag, whether by
 * descending into children or because its owning iterator has advanced. Children are visited
 * through a single iterator per element, built by getChildren and backed by
 * XmlResponseElementIterator, which skips the rest of each child before moving to the next
 * sibling. Typed getters parse attribute strings into numbers, booleans, dates, request modes and
 * result codes.
 */
package com.mibetro.common.jcservice;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.messages.OnlineListDataObject;
import com.mibetro.common.queue.RequestMode;
import com.mibetro.common.utils.tools.JCServiceTools;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlResponseElement
{
    private static final String TAG = XmlResponseElement.class.getName();

    private final String _name;

    /**
     * Shared with the parent element and every child, so any read that moves it moves it for all
     * of them.
     */
    private final XmlPullParser _parser;

    /**
     * Parser depth of this element's start tag; assertNotMovedFromTag compares against it.
     */
    private final int _depth;

    /**
     * Guards against a second child iterator, since both would drive the same parser.
     */
    private boolean _childIteratorWasCreated = false;

    /**
     * The iterator that produced this element, or null for a root; once it advances, this
     * element's attributes are no longer under the parser.
     */
    private final XmlResponseElementIterator _ownerIterator;
    
    public static class XmlResponseParseException extends Exception
    {
        public XmlResponseParseException(String message)
        {
            super(message);
        }
        public XmlResponseParseException(String message, Throwable cause)
        {
            super(message, cause);
        }
        public XmlResponseParseException(Throwable cause)
        {
            super(cause);
        }
    }    

    /**
     * 
     * Использовать только в том уровен, когда xml содержит root tag текущей операции. 
     * @param parser
     */
    public XmlResponseElement(XmlPullParser parser)
    {
        this(parser, null);
    }

    /**
     * Any failure is logged with the full text and rethrown unchecked, whereas createFromString
     * throws the checked XmlResponseParseException.
     */
    public static XmlResponseElement createFromSafeString(String xmlString)
    {
        try
        {
            return createFromStringImpl(xmlString);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to create XML from 'safe' string\r\n'" + xmlString + "'");
            throw new RuntimeException(e);
        }        
    }

    public static XmlResponseElement createFromString(String xmlString) throws XmlResponseParseException
    {
        try
        {
            return createFromStringImpl(xmlString);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to create XML from string\r\n'" + xmlString + "'");
            throw new XmlResponseParseException(e);
        }
    }
    
    /**
     * nextTag skips whitespace to the first start tag, which the constructor then requires, so the
     * resulting element sits at depth 1.
     */
    private static XmlResponseElement createFromStringImpl(String xmlString) throws XmlPullParserException, IOException
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlParser = factory.newPullParser();
        xmlParser.setInput(new StringReader(xmlString));
        xmlParser.nextTag();
        return new XmlResponseElement(xmlParser);
    }    
    

    /**
     * Steps with next() until a start or end tag, skipping text, comments and other events, so
     * text content cannot be read through this method. Parser and I/O errors are rethrown
     * unchecked.
     */
    public static void findNextTagSafe(XmlPullParser xmlParser)
    {
        try
        {
            int tagType;
            do
            {
                tagType = xmlParser.next();
            }
            while (XmlPullParser.END_TAG != tagType && XmlPullParser.START_TAG != tagType);
        }
        catch (XmlPullParserException e)
        {
            throw new RuntimeException("Xml parsing failure", e);
        }
        catch (IOException e)
        {
            throw new RuntimeException("I/O failure", e);
        }
    }

    /**
     * The namespace is passed as null, so it is not checked; a null name likewise accepts any name
     * and leaves only the event type checked.
     */
    public static void require(XmlPullParser xmlParser, int tagType, String name)
    {
        try
        {
            xmlParser.require(tagType, null, name);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void requireStartElement(XmlPullParser xmlParser, String name)
    {
        require(xmlParser, XmlPullParser.START_TAG, name);
    }

    /**
     * Each check covers a separate case. The depth check catches a parser that descended into
     * children. The owner check catches a sibling advance that came back to the same depth. The
     * event check catches the parser sitting on this element's end tag at the same depth, for
     * example after nextText.
     */
    public void assertNotMovedFromTag()
    {
        if (_depth != _parser.getDepth())
            throw new IllegalStateException("Parser has already been moved to some child element " + _parser.getPositionDescription());

        if (_ownerIterator != null && _ownerIterator.hasMoved())
            throw new IllegalStateException("Owner iterator has already been moved to some other element " + _parser.getPositionDescription());

        try
        {
            if (XmlPullParser.START_TAG != _parser.getEventType())
                throw new IllegalStateException("Parser has already been moved to some other element " + _parser.getPositionDescription());
        }
        catch (XmlPullParserException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * 
     * @param ownerIterator Может быть пустым для корневого xml.
     */
    public XmlResponseElement(XmlPullParser parser, XmlResponseElementIterator ownerIterator)
    {
        if (null == parser)
            throw new IllegalArgumentException("Parser is null");

        // Only a start tag, of any name, is accepted, so the name and depth captured below
        // describe this element.
        requireStartElement(parser, null);
        this._parser = parser;
        this._ownerIterator = ownerIterator;
        this._name = parser.getName();
        this._depth = parser.getDepth();
    }

    public String getAttributeValue(String name)
    {
        assertNotMovedFromTag();

        // Attributes are read live from the parser, which is why the position check must pass
        // first.
        return _parser.getAttributeValue(null, name);
    }

    public boolean getBoolAttribute(String name)
    {
        return JCServiceTools.parseJCServiceBool(getAttributeValue(name));
    }

    /**
     * The default applies when the value is missing or empty according to Tools.isEmpty.
     */
    public boolean getBoolAttribute(String name, boolean defaultValue)
    {
        boolean result = defaultValue;
        String value = getAttributeValue(name);
        if (!Tools.isEmpty(value))
            result = JCServiceTools.parseJCServiceBool(value);
        
        return result;
    }    

    public Iterable<XmlResponseElement> getChildren()
    {
        return getChildren(null);
    }

    /**
     * When requiredName is not null, each child's start tag is checked against it, and a child
     * with a different name throws instead of being skipped. The flag is set before returning, so
     * even an iterable that is never used blocks a second call.
     */
    public Iterable<XmlResponseElement> getChildren(String requiredName)
    {
        assertNotMovedFromTag();

        if (_childIteratorWasCreated)
            throw new IllegalStateException("Xml Child iterator has already been created");
        _childIteratorWasCreated = true;
        return new XmlElementIterable(requiredName);
    }

    public long getDateAttribute(String name)
    {
        return JCServiceTools.parseJCServiceDateTime(getAttributeValue(name));
    }

    /**
     * A missing or empty value throws, and a non-numeric one makes the BigDecimal constructor
     * throw NumberFormatException.
     */
    public BigDecimal getDecimalAttribute(String name)
    {
        String value = getAttributeValue(name);
        if (Tools.isEmpty(value))
            throw new IllegalStateException("xml attribute '" + name + "' is empty");
        return new BigDecimal(value);
    }

    public BigDecimal getDecimalAttribute(String name, BigDecimal defaultValue)
    {
        String value = getAttributeValue(name);
        return Tools.isEmpty(value) ? defaultValue : new BigDecimal(value);
    }    
    
    public double getDoubleAttribute(String name)
    {
        String value = getAttributeValue(name);
        if (Tools.isEmpty(value))
            throw new IllegalArgumentException("xml attribute '" + name + "' is empty");
        return Double.parseDouble(value);
    }    
    
    public double getDoubleAttribute(String name, double defaultValue)
    {
        String value = getAttributeValue(name);
        return Tools.isEmpty(value) ? defaultValue : Double.parseDouble(value);
    }    

    public int getIntAttribute(String name)
    {
        String value = getAttributeValue(name);
        if (Tools.isEmpty(value))
            throw new IllegalArgumentException("xml attribute '" + name + "' is empty");
        return Integer.parseInt(value);
    }        

    /**
     * The default covers only a missing or empty value; a non-empty value that is not an integer
     * still throws NumberFormatException.
     */
    public int getIntAttribute(String name, int defaultValue)
    {
        String value = getAttributeValue(name);
        return Tools.isEmpty(value) ? defaultValue : Integer.parseInt(value);
    }    

    public String getName()
    {
        return _name;
    }

    public RequestMode getRm()
    {
        return RequestMode.parseFromXmlString(getAttributeValue("rm"));
    }

    public XsCode getXsResult()
    {
        final String XS_TAG_NAME = "xs";
        // Integer.MIN_VALUE marks the attribute as absent, so an xs attribute that literally holds
        // that number is treated as missing. A number with no XsCode constant makes XsCode.valueOf
        // throw IllegalArgumentException.
        int xsCode = getIntAttribute(XS_TAG_NAME, Integer.MIN_VALUE);
        if (xsCode != Integer.MIN_VALUE)
        {
            try
            {
                return XsCode.valueOf(xsCode);
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("@" + XS_TAG_NAME + " attribute is not valid");
            }
        }

        // A response with root tag "b" may come without @xs and is treated as success
        if (getName().equals("b"))
        {
            return XsCode.SUCCESS;
        }

        throw new IllegalArgumentException("JCService response doesn't contain @" + XS_TAG_NAME + " attribute");
    }

    /**
     * The parser's nextText reads a text-only element and leaves the parser on its end tag, so
     * attributes must be read first; afterwards the position check fails for this element.
     */
    public String nextText()
    {
        assertNotMovedFromTag();

        try
        {
            return _parser.nextText();
        }
        catch (XmlPullParserException e)
        {
            throw new RuntimeException("Xml parsing failure", e);
        }
        catch (IOException e)
        {
            throw new RuntimeException("I/O failure", e);
        }
    }

    /**
     * Creates one object per child through Tools.newInstance and lets it read itself from that
     * child. It uses this element's only child iterator, so it cannot be combined with
     * getChildren.
     */
    public <T extends OnlineListDataObject> ArrayList<T> parseList(String tagName, Class<? extends T> clazz)
    {
        ArrayList<T> list = new ArrayList<T>();
        for (XmlResponseElement responseElement : getChildren(tagName))
        {
            T instance = Tools.newInstance(clazz);
            instance.parseFromXml(responseElement);
            list.add(instance);
        }
        return list;
    }

    /**
     * Checks the parser's current event, not this element's saved name, so it fails once the
     * parser has moved.
     */
    public void requireStartTag(String expectedTagName)
    {
        require(_parser, XmlPullParser.START_TAG, expectedTagName);
    }



    public class XmlElementIterable implements Iterable<XmlResponseElement>
    {
        private final String _expectedTag;

        private final int _expectedDepth;

        public XmlElementIterable(String expectedTag)
        {
            _expectedTag = expectedTag;
            // One more than the current depth, which equals this element's depth because
            // getChildren verified the position first. Each iterator() call creates a new iterator
            // over the same parser, so a second pass continues from where the parser is rather
            // than restarting.
            _expectedDepth = _parser.getDepth() + 1;
        }

        @Override
        public Iterator<XmlResponseElement> iterator()
        {
            return new XmlResponseElementIterator(_parser, _expectedTag, _expectedDepth);
        }
    }
}
