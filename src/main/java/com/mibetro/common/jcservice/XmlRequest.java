/*
 * Builds an outgoing request as a DOM document through a streaming-style API: startTag pushes a
 * new element onto a stack of open tags, attribute and text calls write to the innermost open
 * element, and endTag pops it. The first element started becomes the root, and setSequenceNumber
 * writes its attributes there later. addChild grafts another request's root in as a child. getXml
 * serializes the tree without an XML declaration. getXmlForLogging replaces the values of
 * attributes registered through setSecuredAttributes with a hash. The binary payload is kept
 * beside the XML and is not written into it by any method here.
 */
package com.mibetro.common.jcservice;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.queue.RequestMode;
import com.mibetro.common.utils.tools.JCServiceTools;
import com.mibetro.data.Operation;

import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlRequest
{
    private static final String TAG = "XmlRequest";

    public static final String REQUEST_VERSION_ATTRIBUTE = "zzv";    
    private static final String SEQUENCE_NUMBER_PREFIX = "z";   

    private final Document _document;

    /**
     * Stack of open elements with the innermost at the head: startTag pushes with addFirst, endTag
     * pops with removeFirst, and writers use peek. It must be empty again before endDocument is
     * called.
     */
    private final LinkedList<Element> _elements;

    // The root tag of the entire request.
    private Element _rootTag;

    private byte[] _binary;

    /**
     * Attribute names whose values getXmlForLogging replaces with a hash; null means the XML is
     * logged as is.
     */
    protected String[] _secureAttributes;

    public XmlRequest()
    {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try
        {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            _document = documentBuilder.newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new RuntimeException(e);
        }

        _elements = new LinkedList<Element>();
    }

    /**
     * Turns each byte into two lowercase hex digits. Masking with 0xff stops negative bytes from
     * sign-extending, so byte -1 gives "ff" rather than "ffffffff". Single-digit results are
     * left-padded, so 10 gives "0a". An empty array yields an empty string.
     */
    public static String byteArrayToHexString(byte[] in)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : in)
        {
            int half = b & 0xff;
            String hexNumber = Integer.toHexString(half);
            if (hexNumber.length() == 1)
                sb.append('0');
            sb.append(hexNumber);
        }
        return sb.toString();
    }

    private Document getDocument()
    {
        return _document;
    }

    /**
     * Produces a short marker for logs. The SHA-256 digest of the UTF-8 bytes is rendered as 64
     * hex characters, then reduced to that string's Java hashCode and printed as a decimal that
     * may be negative. If the digest step throws, the plain hashCode of s is used instead. Equal
     * inputs give equal markers, so masked values can still be compared across log lines.
     */
    public static String hashForLog(String s)
    {
        String hash;
        try
        {
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
        	byte[] msgDigestArr       = msgDigest.digest( s.getBytes( "UTF-8" ) );    
            String strDigestHexadecimal = byteArrayToHexString(msgDigestArr);
            hash = String.valueOf(strDigestHexadecimal.hashCode());

		}
		catch (Exception e)
		{
		    Log.e(TAG, "SHA1 failed", e);
		    hash = String.valueOf(s.hashCode());
		}
        return hash;
    }
    
    /**
     * Besides the rule noted below, tab, LF and CR are also dropped because they are under 0x20.
     * 0xFFFE and 0xFFFF are dropped too. Characters outside the BMP disappear entirely, since both
     * of their surrogate halves are removed. A null val throws from val.length().
     */
    public static String sanitizeXmlText(String val)
    {
    	StringBuilder sb = new StringBuilder(val.length() + 100);
    	for (int i = 0; i<val.length(); i++)
    	{
    		char ch = val.charAt(i);
    		// Keep only characters allowed in XML text, drop control characters and surrogates
    		if (((ch >= 0x20) && (ch <= 0xD7FF)) ||
    				((ch >= 0xE000) && (ch <= 0xFFFD)) )
    			sb.append(ch);
    		else
    			Log.e(TAG, "Skip char '" + ch + "' #" + (int)ch);
    	}
    	return sb.toString();
    }

    /**
     * Moves the root node of another request's document under the innermost open tag of this one.
     * adoptNode takes the node out of the source document, so the source request's document no
     * longer holds it afterwards.
     */
    public void addChild(XmlRequest xmlRequest)
    {
        if (_elements.isEmpty())
            throw new IllegalStateException("Can't add child request. Request document is empty.");

        Node importedNode = _document.adoptNode(xmlRequest.getDocument().getFirstChild());
        _elements.peek().appendChild(importedNode);
    }

    public void addRm(RequestMode requestMode)
    {
        attribute("rm", requestMode.getXmlModeChar());
    }
    
    public void addRs(Operation operation)
    {
        attribute("rs", operation.getServerCode());
    }
    

    public void attribute(String name, long val)
    {
        attribute(name, Long.toString(val));
    }

    public void attributeLocalTime(String name, long val)
    {
        attribute(name, JCServiceTools.formatJCServiceDateTime(val));
    }

    public void attributeRequestVersion(int jcservicePipelineVersion)
    {
        attribute(REQUEST_VERSION_ATTRIBUTE, jcservicePipelineVersion);
    }

    public void attributeServerTime(String name, long val)
    {
        // A char plus a String concatenates rather than adding numerically, so the value is the
        // letter s followed by the formatted date-time.
        attribute(name, 's' + JCServiceTools.formatJCServiceDateTime(val));
    }

    public void attributeUTCTime(String name, long val)
    {
        attribute(name, JCServiceTools.formatJCServiceUTCDateTime(val));
    }

    /**
     * Only verifies that every started tag was closed; it neither finalizes nor serializes
     * anything.
     */
    public void endDocument()
    {
        if (!_elements.isEmpty())
            throw new IllegalStateException("There are not closed tags.");
    }

    /**
     * The argument is not compared with anything; whichever tag was opened last is the one closed.
     */
    public void endTag(String name)
    {
        if (_elements.isEmpty())
            throw new IllegalStateException("All tags are closed.");

        _elements.removeFirst();
    }

    public byte[] getBinary()
    {
        return _binary;
    }

    /**
     * Serializes the whole document with an identity transformer and omits the <?xml ...?>
     * declaration. It works even while tags are still open, since the DOM already holds them.
     */
    public String getXml()
    {
        DOMSource domSource = new DOMSource(getDocument());
        StringWriter w = new StringWriter();
        StreamResult result = new StreamResult(w);
        Transformer transformer;
        try
        {
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(domSource, result);
            return w.getBuffer().toString();
        }
        catch (TransformerException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one alternation regex from the secured names. For example, {"pw","pin"} gives ( pw|
     * pin)="([^"]*)", so a name only matches when a space precedes it and a double-quoted value
     * follows. Each match is rewritten as the original space and name plus ="*(hash)", where hash
     * comes from hashForLog on the old value. When nothing matches, the XML is returned unchanged.
     */
    public String getXmlForLogging()
    {
    	String requestXml = getXml();
    	if (_secureAttributes != null)
    	{
    		StringBuilder regex = new StringBuilder("( ");
    		boolean first = true;
    		for(String attr: _secureAttributes)
    		{
    			if (first)
    				first = false;
    			else
    				regex.append("| ");
    			regex.append(attr);
    		}
    		regex.append(")=\"([^\"]*)\"");

    		final Pattern pattern = Pattern.compile(regex.toString());
			Matcher matcher = pattern.matcher(requestXml);
    		if (matcher.find())
    		{
    			StringBuffer sb = new StringBuffer();
	    		do
				{
					String password = matcher.group(2);
					// An empty replacement copies only the text before the match. Group 1 and the
					// hash are then appended directly, so no $ or backslash in them is read as
					// replacement syntax. appendTail later copies the rest.
					matcher.appendReplacement(sb, "");
					sb.append(matcher.group(1));
					sb.append("=\"*(").append(hashForLog(password)).append(")\"");
				} while (matcher.find());
    			matcher.appendTail(sb);
        		return sb.toString();
    		}
    	}
        return requestXml;
    }

    public boolean hasBinary()
    {
        return _binary != null;
    }

    public void setBinary(byte[] binary)
    {
        this._binary = binary;
    }
    
    public void setSecuredAttributes(String ...attributes)
    {
    	_secureAttributes = attributes;
    }    

    /**
     * Writes the attribute z followed by the sequence's id on the root, wherever the current open
     * tag is; for example, an id of 3 and a number of 42 give z3="42". Some tag must have been
     * started, and NoSequence is rejected.
     */
    public void setSequenceNumber(RequestsSequence requestsSequence, int sequenceNumber)
    {
        if (_rootTag == null)
            throw new IllegalStateException("Can't set request number. Request document is empty.");
        if (RequestsSequence.NoSequence == requestsSequence)
            throw new IllegalArgumentException("RequestsSequence.NoSequence is not allowed");
            
        _rootTag.setAttribute(SEQUENCE_NUMBER_PREFIX + requestsSequence.getSequenceId(), String.valueOf(sequenceNumber));
    }

    /**
     * The first tag on an empty stack is appended to the document itself and remembered as the
     * root; later tags nest under the innermost open tag. Either way the new tag becomes the
     * innermost, so the attribute and text calls that follow target it.
     */
    public void startTag(String name)
    {
        Element tag = _document.createElement(name);
        if (_elements.isEmpty())
        {
            _document.appendChild(tag);
            _rootTag = tag;
        }
        else
            _elements.peek().appendChild(tag);
        _elements.addFirst(tag);
    }

    public void text(String val)
    {
        if (_elements.isEmpty())
            throw new IllegalStateException("Can't set text. All tags are closed.");
        _elements.peek().appendChild(_document.createTextNode(sanitizeXmlText(val)));
    }

    public void attribute(String name, int val)
    {
        attribute(name, Integer.toString(val));
    }

    public void attribute(String name, char val)
    {
        attribute(name, Character.toString(val));
    }

    public void attribute(String name, double val)
    {
        attribute(name, Double.toString(val));
    }

    /**
     * Booleans are written as 1 and 0.
     */
    public void attribute(String name, boolean val)
    {
        attribute(name, val ? "1" : "0");
    }

    /**
     * Every typed overload ends here. Setting the same name twice on one element overwrites the
     * earlier value, as DOM setAttribute does.
     */
    public void attribute(String name, String val)
    {
        if (_elements.isEmpty())
            throw new IllegalStateException("Can't add attribute. All tags are closed.");
        _elements.peek().setAttribute(name, Tools.nvl(val));
    }

}
