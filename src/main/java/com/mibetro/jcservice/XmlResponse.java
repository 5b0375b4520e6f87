/*
 * Wraps an XML pull parser over one response string so callers can walk the document forward and
 * read typed attributes of the element the parser currently stands on. The constructor moves past
 * the document start; callers then step with nextTag, nextText or findNextClosingTag and check
 * position with requireStartTag or requireEndTag. Every attribute getter reads from the current
 * position, so the order of calls decides which element is read. Checked parser and I/O exceptions
 * are rethrown as RuntimeException.
 */
package com.mibetro.jcservice;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XsCode;
import com.mibetro.common.queue.RequestMode;
import com.mibetro.common.utils.tools.JCServiceTools;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlResponse {
    /**
     * Parser event codes exposed here so callers can compare nextTag and getEventType results
     * without importing XmlPullParser.
     */
    public static final int END_TAG = XmlPullParser.END_TAG;
    public static final int START_TAG = XmlPullParser.START_TAG;
    public static final int END_DOCUMENT = XmlPullParser.END_DOCUMENT;

    private final XmlPullParser parser;
    /**
     * Extra payload attached from outside through setBinary; nothing in this class fills it from
     * the XML.
     */
    private byte[] binary;

    /**
     * The null namespace makes the check match on event type and element name only, and a mismatch
     * surfaces as a RuntimeException wrapping the parser's exception.
     */
    private void require(int type, String name) {
        try {
            parser.require(type, null, name);
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Xml parsing failure", e);
        } catch (IOException e) {
            throw new RuntimeException("I/O failure", e);
        }
    }

    public XmlResponse(String data) {
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(data));
            // We have to call next() because only next() provokes event 'getEventType()' to return 'START_TAG'
            parser.next();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void findNextClosingTag(String name) {
        try {
            // Steps forward one event at a time until the parser stands on the end tag with this
            // name, skipping nested elements and text; if it is already there, nothing moves.
            while (!(name.equals(parser.getName()) && parser.getEventType() == END_TAG)) {
                parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Xml parsing failure", e);
        } catch (IOException e) {
            throw new RuntimeException("I/O failure", e);
        }

    }

    public String getAttribute(String name) {
        // The null namespace matches plain attribute names, and a missing attribute yields null.
        return parser.getAttributeValue(null, name);
    }

    public RequestMode getRm() {
        return RequestMode.parseFromXmlString(getAttribute("rm"));
    }

    public byte[] getBinary() {
        return binary;
    }

    /**
     * Returns attribute value which is assumed to contain jcservice boolean value.
     *
     * @param name attribute name
     * @return attribute value
     */
    public boolean getBoolAttribute(String name) {
        return JCServiceTools.parseJCServiceBool(getAttribute(name));
    }

    /**
     * Returns attribute value which is assumed to contain jcservice datetime value.
     *
     * @param name attribute name
     * @return attribute value
     */
    public long getDateAttribute(String name) {
        return JCServiceTools.parseJCServiceDateTime(getAttribute(name));
    }

    /**
     * Strict variant: an empty value is rejected, and a non-numeric one fails inside BigDecimal,
     * e.g. "12.50" gives 12.50 while "abc" throws NumberFormatException.
     */
    public BigDecimal getDecimalAttribute(String name) {
        String attrValue = getAttribute(name);
        if (Tools.isEmpty(attrValue)) {
            throw new IllegalArgumentException("xml attribute '" + name + "' is empty");
        } else {
            return new BigDecimal(attrValue);
        }
    }

    /**
     * Falls back to defaultValue only when the value is empty, so a malformed value still throws.
     */
    public BigDecimal getDecimalAttribute(String name, BigDecimal defaultValue) {
        String attrValue = getAttribute(name);
        return !Tools.isEmpty(attrValue) ? new BigDecimal(attrValue) : defaultValue;
    }

    public int getEventType() {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }

    public int getIntAttribute(String name) {
        String attrValue = getAttribute(name);
        if (Tools.isEmpty(attrValue)) {
            throw new IllegalArgumentException("xml attribute '" + name + "' is empty");
        } else {
            return Integer.parseInt(attrValue);
        }
    }

    public int getIntAttribute(String name, int defaultValue) {
        String attrValue = getAttribute(name);
        return !Tools.isEmpty(attrValue) ? Integer.parseInt(attrValue) : defaultValue;
    }

    public String getName() {
        return parser.getName();
    }

    /**
     * Without an xs attribute, an element named b counts as success and any other element is
     * rejected; otherwise the value is parsed as an integer and mapped through XsCode.valueOf.
     */
    public XsCode getXsResult() {
        String xsValue = parser.getAttributeValue(null, "xs");
        if (xsValue == null) {
            if (!parser.getName().equals("b")) {
                throw new IllegalArgumentException("JCService response doesn't contain @xs attribute");
            } else {
                return XsCode.SUCCESS;
            }
        }
        try {
            return XsCode.valueOf(Integer.parseInt(xsValue));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("@xs attribute is not valid");
        }
    }

    /**
     * Skips whitespace-only text and stops on the next start or end tag, returning its event code;
     * other content in between makes the parser throw.
     */
    public int nextTag() {
        try {
            return parser.nextTag();
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Xml parsing failure", e);
        } catch (IOException e) {
            throw new RuntimeException("I/O failure", e);
        }
    }

    public String nextText() {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Xml parsing failure", e);
        } catch (IOException e) {
            throw new RuntimeException("I/O failure", e);
        }
    }

    public void requireEndTag(String name) {
        require(END_TAG, name);
    }

    public void requireStartTag(String name) {
        require(START_TAG, name);
    }

    public void setBinary(byte[] binary) {
        this.binary = binary;
    }
}
