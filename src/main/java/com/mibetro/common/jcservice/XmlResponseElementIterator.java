/*
 * Walks the children of one element over a shared forward-only pull parser and yields an
 * XmlResponseElement for each child start tag at the expected depth. A small state machine records
 * whether the next child has been located, whether the child last handed out still has to be
 * skipped to its end tag, or whether the parent's end tag has been reached. hasNext and next both
 * go through calculateNextState, so repeated hasNext calls do not advance the parser again.
 * Elements that were handed out ask hasMoved to learn that they are stale.
 */
package com.mibetro.common.jcservice;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class XmlResponseElementIterator implements Iterator<XmlResponseElement>
{
    private XmlPullParser _parser;

    private final int _expectedDepth;

    private final String _expectedTag;

    /**
     * NotStarted means the parser is still on the parent's start tag. StartedNeedCheck means a
     * child was returned and the parser may be anywhere inside it. HasMore means the parser sits
     * on the next child's start tag. End means the parser is on the parent's end tag.
     */
    private XmlNextChildState _nextChildState = XmlNextChildState.NotStarted;
    public enum XmlNextChildState
    {
        NotStarted, StartedNeedCheck, HasMore, End
    }    


    public XmlResponseElementIterator(XmlPullParser parser, String expectedTag, int expectedDepth)
    {
        this._parser = parser;
        this._expectedTag = expectedTag;
        this._expectedDepth = expectedDepth;
    }


    // Calculates the end of the current tag, so we can be sure child or sibling
    // exists.
    private boolean calculateNextState()
    {
        if (XmlNextChildState.HasMore == _nextChildState)
        {
            return true;
        }
        if (XmlNextChildState.End == _nextChildState)
        {
            return false;
        }
        if (XmlNextChildState.StartedNeedCheck == _nextChildState)
            findNextClosingTag(_expectedDepth, _expectedTag);

        boolean hasMore;
        try
        {
            XmlResponseElement.findNextTagSafe(_parser);
            hasMore = XmlPullParser.START_TAG == _parser.getEventType();
            _nextChildState = hasMore ? XmlNextChildState.HasMore : XmlNextChildState.End;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return hasMore;
    }
    

    public void assertAtLeastExpectedDepth(int expectedDepth)
    {
        if (expectedDepth > _parser.getDepth())
            throw new IllegalStateException("Parser has already been moved to some parent element " + _parser.getPositionDescription());
    }

    public void assertAtLeastExpectedDepthOrEndTag(int expectedDepth)
    {
        if (expectedDepth <= _parser.getDepth())
            return; //it is needed to find closing tag
        
        throw new IllegalStateException("Parser has already been moved to some parent element " + _parser.getPositionDescription());
    }    

    
    /**
     * Advances until the parser is on an end tag exactly at depth, passing over any deeper
     * content. For example, with depth 2 and the parser in a grandchild at depth 3, it steps until
     * the depth-2 end tag. If nextText already left the parser on that end tag, the loop does
     * nothing. When expectedTag is set, that end tag must carry that name.
     */
    public void findNextClosingTag(int depth, String expectedTag)
    {
        assertAtLeastExpectedDepthOrEndTag(depth);
        try
        {
            while (
            	_parser.getDepth() > depth || 
            	(_parser.getDepth() == depth && _parser.getEventType() != XmlPullParser.END_TAG)
            	)
            {
                XmlResponseElement.findNextTagSafe(_parser);
            }
            assertAtLeastExpectedDepthOrEndTag(depth);
        }
        catch (XmlPullParserException e)
        {
            throw new RuntimeException("Xml parsing failure", e);
        }

        if (expectedTag != null)
            XmlResponseElement.require(_parser, XmlPullParser.END_TAG, expectedTag);
    }

    /**
     * True once the iterator has looked past the child last handed out, so that child's attributes
     * are no longer under the parser.
     */
    public boolean hasMoved()
    {
        switch (_nextChildState)
        {
        case HasMore:
        case End:
            return true;
        default:
            return false;
        }
    }

    public boolean hasNext()
    {
        return calculateNextState();
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    public XmlResponseElement next()
    {
        if (XmlNextChildState.End == _nextChildState)
            throw new NoSuchElementException();

        // calculateNextState runs only when hasNext has not already positioned the parser. The
        // state then becomes StartedNeedCheck, so the following step skips this child's remainder
        // first.
        if (XmlNextChildState.HasMore != _nextChildState)
        if (!calculateNextState())
                throw new NoSuchElementException();

        assertAtLeastExpectedDepth(_expectedDepth);
        XmlResponseElement.requireStartElement(_parser, _expectedTag);
        XmlResponseElement nextChildElement = new XmlResponseElement(_parser, this);
        _nextChildState = XmlNextChildState.StartedNeedCheck;
        return nextChildElement;
    }    
}
