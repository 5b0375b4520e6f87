// Part of the stand-in that replaces the company server (stubs/server): a small XML element model.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One XML element: a name, ordered attributes, child elements and text. Requests, answers, the
 * seed file and the server's records all use it. Attributes whose name starts with "_" are the
 * server's own bookkeeping and are never written to the wire.
 */
public class El {
    public final String name;
    public final Map<String, String> attrs = new LinkedHashMap<>();
    public final List<El> children = new ArrayList<>();
    public String text = "";

    public El(String name) {
        this.name = name;
    }

    public static El parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        return fromDom(document.getDocumentElement());
    }

    public static El parse(File file) throws Exception {
        return parse(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    private static El fromDom(Element element) {
        El result = new El(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int index = 0; index < attributes.getLength(); index++) {
            Node attribute = attributes.item(index);
            result.attrs.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int index = 0; index < nodes.getLength(); index++) {
            Node node = nodes.item(index);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.children.add(fromDom((Element) node));
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        result.text = result.children.isEmpty() ? text.toString() : text.toString().trim();
        return result;
    }

    public String get(String key) {
        return attrs.get(key);
    }

    public String get(String key, String defaultValue) {
        String value = attrs.get(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue) {
        String value = attrs.get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBool(String key) {
        String value = attrs.get(key);
        return value != null && value.startsWith("1");
    }

    public boolean has(String key) {
        String value = attrs.get(key);
        return value != null && !value.isEmpty();
    }

    public El set(String key, Object value) {
        attrs.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    public El add(El child) {
        children.add(child);
        return child;
    }

    public El child(String childName) {
        for (El child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public List<El> all(String childName) {
        List<El> result = new ArrayList<>();
        for (El child : children) {
            if (child.name.equals(childName)) {
                result.add(child);
            }
        }
        return result;
    }

    /** A copy of this element with the same name, without bookkeeping attributes and children. */
    public El wire() {
        return wireAs(name);
    }

    public El wireAs(String newName) {
        El copy = new El(newName);
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                copy.attrs.put(entry.getKey(), entry.getValue());
            }
        }
        return copy;
    }

    public String toXml() {
        StringBuilder builder = new StringBuilder();
        write(builder);
        return builder.toString();
    }

    public byte[] toBytes() {
        return toXml().getBytes(StandardCharsets.UTF_8);
    }

    private void write(StringBuilder builder) {
        builder.append('<').append(name);
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            if (entry.getKey().startsWith("_")) {
                continue;
            }
            builder.append(' ').append(entry.getKey()).append("=\"");
            escape(builder, entry.getValue(), true);
            builder.append('"');
        }
        if (children.isEmpty() && text.isEmpty()) {
            builder.append("/>");
            return;
        }
        builder.append('>');
        escape(builder, text, false);
        for (El child : children) {
            child.write(builder);
        }
        builder.append("</").append(name).append('>');
    }

    private static void escape(StringBuilder builder, String value, boolean attribute) {
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            switch (ch) {
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '&': builder.append("&amp;"); break;
                case '"': builder.append(attribute ? "&quot;" : "\""); break;
                case '\n': builder.append(attribute ? "&#10;" : "\n"); break;
                case '\r': builder.append(attribute ? "&#13;" : "\r"); break;
                case '\t': builder.append(attribute ? "&#9;" : "\t"); break;
                default:
                    if (ch >= 0x20 || ch == '\n') {
                        builder.append(ch);
                    }
            }
        }
    }

    @Override
    public String toString() {
        return toXml();
    }
}
