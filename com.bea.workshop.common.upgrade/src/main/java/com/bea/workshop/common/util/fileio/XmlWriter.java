/*
 * Streams XML elements to a Writer as they are started and ended, keeping a stack of open element
 * names so endElement needs no name and indentation follows depth. A start tag stays unclosed
 * until the next child or the end, so attributes can still be added and a childless element
 * collapses to a self-closing tag. Output is flushed whenever the outermost element ends.
 */
package com.bea.workshop.common.util.fileio;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes well-formed XML, one element at a time, indenting nested elements.
 */
public final class XmlWriter {

    private final Writer out;
    /**
     * The top of the stack is the innermost open element; its size is the current nesting depth.
     */
    private final Deque<String> openElements = new ArrayDeque<String>();
    /**
     * True while the last start tag still lacks its closing bracket; only then are attributes
     * allowed.
     */
    private boolean startTagOpen = false;

    public XmlWriter(Writer out) {
        this.out = out;
    }

    public void startElement(String name) throws IOException {
        // Starting a child closes the parent's pending start tag.
        if (this.startTagOpen) {
            this.out.write('>');
        }
        // The root starts on the current line; each nested element goes on a new line indented two
        // spaces per enclosing element, e.g. a grandchild gets four.
        if (!this.openElements.isEmpty()) {
            newLine(this.openElements.size());
        }
        this.out.write('<');
        this.out.write(name);
        this.openElements.push(name);
        this.startTagOpen = true;
    }

    /**
     * Adds an attribute to the element just started; the value is escaped.
     */
    public void addAttribute(String name, String value) throws IOException {
        // Once a child or end tag has been written, the element can take no more attributes.
        if (!this.startTagOpen) {
            throw new IllegalStateException();
        }
        this.out.write(' ');
        this.out.write(name);
        this.out.write("=\""); //$NON-NLS-1$
        // Newline, carriage return and tab become character references, since XML parsers would
        // otherwise normalize them to spaces in attribute values.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '<': this.out.write("&lt;"); break; //$NON-NLS-1$
                case '>': this.out.write("&gt;"); break; //$NON-NLS-1$
                case '&': this.out.write("&amp;"); break; //$NON-NLS-1$
                case '"': this.out.write("&quot;"); break; //$NON-NLS-1$
                case '\n': this.out.write("&#10;"); break; //$NON-NLS-1$
                case '\r': this.out.write("&#13;"); break; //$NON-NLS-1$
                case '\t': this.out.write("&#9;"); break; //$NON-NLS-1$
                default: this.out.write(c);
            }
        }
        this.out.write('"');
    }

    public void endElement() throws IOException {
        // Popping an empty stack throws NoSuchElementException, so every endElement must match an
        // earlier startElement.
        String name = this.openElements.pop();
        if (this.startTagOpen) {
            // An element with nothing inside, such as a with no children, is written as <a/>
            // instead of <a></a>.
            this.out.write("/>"); //$NON-NLS-1$
            this.startTagOpen = false;
        } else {
            // The end tag is indented at the popped element's own depth, so it lines up with its
            // start tag.
            newLine(this.openElements.size());
            this.out.write("</"); //$NON-NLS-1$
            this.out.write(name);
            this.out.write('>');
        }
        if (this.openElements.isEmpty()) {
            this.out.write('\n');
            this.out.flush();
        }
    }

    private void newLine(int depth) throws IOException {
        this.out.write('\n');
        for (int i = 0; i < depth; i++) {
            this.out.write("  "); //$NON-NLS-1$
        }
    }
}
