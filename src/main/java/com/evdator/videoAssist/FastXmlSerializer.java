/*
 * Serializes XML by appending everything to a StringBuilder and only writes to the Writer in
 * flush(), which endDocument() calls. A start tag stays open until a child, text or flush closes
 * it with ">", or until endTag finds it empty and writes " />". depth counts open elements for
 * indentation. afterText stops a line break from being added before an end tag that follows text,
 * so indentation never adds whitespace to element content. setOutput must be called before the
 * first flush.
 */
package com.evdator.videoAssist;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * An XmlSerializer that builds the document in memory and writes it to the output on flush() and
 * endDocument(). Namespaces are not supported (callers pass null); with the indent-output
 * feature, tags go on their own lines, indented by depth, but never inside text.
 */
public class FastXmlSerializer implements XmlSerializer {

    private static final String INDENT_FEATURE = "http://xmlpull.org/v1/doc/features.html#indent-output";

    private final StringBuilder buffer = new StringBuilder();
    private Writer writer;
    private boolean indent = false;
    private int depth = 0;
    /** A start tag is waiting for its ">" or "/>". */
    private boolean inTag = false;
    /** The last thing written was text, so no line break may follow before the end tag. */
    private boolean afterText = false;

    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        // A null encoding falls back to UTF-8, the same default startDocument writes into the
        // declaration.
        setOutput(new OutputStreamWriter(os, encoding == null ? "utf-8" : encoding));
    }

    @Override
    public void setOutput(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void setFeature(String name, boolean state) {
        // Any feature other than indent-output is refused with UnsupportedOperationException.
        if (!INDENT_FEATURE.equals(name)) throw new UnsupportedOperationException(name);
        indent = state;
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) {
        // E.g. startDocument(null, true) gives <?xml version='1.0' encoding='utf-8'
        // standalone='yes' ?> and a line break.
        buffer.append("<?xml version='1.0' encoding='").append(encoding == null ? "utf-8" : encoding).append('\'');
        if (standalone != null) buffer.append(" standalone='").append(standalone ? "yes" : "no").append('\'');
        buffer.append(" ?>\n");
    }

    @Override
    public void endDocument() throws IOException {
        flush();
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) {
        closeStartTag();
        // The root element gets no leading break; a child at depth 1 starts a new line indented
        // two spaces.
        if (indent && depth > 0) newLine(depth);
        buffer.append('<').append(name);
        inTag = true;
        afterText = false;
        // Raised after the indent is written, so children of this element are indented one level
        // further.
        depth++;
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) {
        buffer.append(' ').append(name).append("=\"");
        escape(value, true);
        buffer.append('"');
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) {
        // Lowered first, so the end tag lines up with its own start tag.
        depth--;
        // An element that got no child or text is still open and ends as self-closing, e.g. <a
        // x="1" />.
        if (inTag) {
            buffer.append(" />");
            inTag = false;
        } else {
            // After text the end tag follows on the same line, so the text gains no trailing
            // whitespace; after a child element it goes on its own indented line.
            if (indent && !afterText) newLine(depth);
            buffer.append("</").append(name).append('>');
        }
        // Reset so that the parent's end tag, which comes next, goes on its own line.
        afterText = false;
        return this;
    }

    @Override
    public XmlSerializer text(String text) {
        // Closes any pending start tag first, since the text belongs inside that element.
        closeStartTag();
        escape(text, false);
        afterText = true;
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) {
        return text(new String(buf, start, len));
    }

    @Override
    public void flush() throws IOException {
        // Closing an open start tag here means an element flushed before it has content is later
        // ended with a full end tag instead of " />".
        closeStartTag();
        writer.write(buffer.toString());
        writer.flush();
        // Emptied so that a later flush never writes the same content twice.
        buffer.setLength(0);
    }

    private void closeStartTag() {
        if (inTag) {
            buffer.append('>');
            inTag = false;
        }
    }

    private void newLine(int level) {
        buffer.append('\n');
        for (int i = 0; i < level; i++) buffer.append("  ");
    }

    /** Escapes markup characters; in attributes also line breaks and tabs, so they read back. */
    private void escape(String s, boolean attribute) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                // Quotes need escaping only inside attribute values, which attribute() always
                // wraps in double quotes.
                case '"': buffer.append(attribute ? "&quot;" : "\""); break;
                case '\n': case '\r': case '\t':
                    // E.g. a newline in an attribute becomes &#10; and a tab &#9;, which an XML
                    // parser reads back as is instead of normalising them to spaces.
                    if (attribute) buffer.append("&#").append((int) c).append(';');
                    else buffer.append(c);
                    break;
                default: buffer.append(c);
            }
        }
    }

    // Not used by this app.

    @Override
    public boolean getFeature(String name) { throw new UnsupportedOperationException(); }

    @Override
    public void setProperty(String name, Object value) { throw new UnsupportedOperationException(); }

    @Override
    public Object getProperty(String name) { throw new UnsupportedOperationException(); }

    @Override
    public void setPrefix(String prefix, String namespace) { throw new UnsupportedOperationException(); }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) { throw new UnsupportedOperationException(); }

    @Override
    public int getDepth() { throw new UnsupportedOperationException(); }

    @Override
    public String getNamespace() { throw new UnsupportedOperationException(); }

    @Override
    public String getName() { throw new UnsupportedOperationException(); }

    /**
     * Comments, CDATA, entity references, processing instructions and doctypes cannot be produced;
     * each of these calls throws.
     */
    @Override
    public void cdsect(String text) { throw new UnsupportedOperationException(); }

    @Override
    public void entityRef(String text) { throw new UnsupportedOperationException(); }

    @Override
    public void processingInstruction(String text) { throw new UnsupportedOperationException(); }

    @Override
    public void comment(String text) { throw new UnsupportedOperationException(); }

    @Override
    public void docdecl(String text) { throw new UnsupportedOperationException(); }

    @Override
    public void ignorableWhitespace(String text) { throw new UnsupportedOperationException(); }
}
