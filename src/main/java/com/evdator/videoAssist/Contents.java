/*
 * Holds an ordered list of Content items laid out on a canvas of a given width and height, plus a
 * private clipboard of copies used by cut, copy and paste. Items are addressed by list index. find
 * hit-tests a point against each item's rect in list order, and move, paste and cut reorder or
 * edit that same list. save writes the canvas size and every item's fields as an XML document of
 * value-carrying elements. open clears the list and rebuilds it from such a file, matching
 * elements by tag name, so the tag names in save and open must stay identical for a file to
 * round-trip.
 */
package com.evdator.videoAssist;

import android.graphics.Rect;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class Contents implements Serializable {

    /**
     * Display and hit-test order: index 0 is checked first by find and is where paste puts new
     * items.
     */
    private final List<Content> contents;
    /**
     * Holds new Content objects filled by copyFrom rather than the list's own objects; save does
     * not write it and open does not clear it.
     */
    private final List<Content> clipboard;
    /**
     * Canvas size stored in the file's root element; stays 0 when built with the no-argument
     * constructor until open reads a file.
     */
    private int width;
    private int height;

    public Contents() {
        contents = new ArrayList<>();
        clipboard = new ArrayList<>();
    }

    public Contents(int width, int height) {
        this.width = width;
        this.height = height;
        contents = new ArrayList<>();
        clipboard = new ArrayList<>();
    }

    public void add(Content content) {
        contents.add(content);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..size()-1, as get and set do.
     */
    public void remove(int idx) {
        contents.remove(idx);
    }

    public Content get(int idx) {
        return contents.get(idx);
    }

    public void set(int idx, Content content) {
        contents.set(idx, content);
    }

    public int size() {
        return contents.size();
    }

    public void clear() {
        contents.clear();
    }

    /**
     * Returns the index of the first item in list order whose rect contains the point, or -1 when
     * none does or the list is empty. Android's Rect.contains counts left and top as inside and
     * right and bottom as outside, so for a rect (10,10,20,20) the point (20,15) misses.
     */
    public int find(int x, int y) {
        for (int idx = 0; idx < contents.size(); idx++)
            if (contents.get(idx).getRect().contains(x, y)) return idx;
        return -1;
    }

    /**
     * Writes the whole list to filepath and returns true, or returns false on any exception. The
     * file is opened for overwrite first, so a failure part way leaves a partial file. Each field
     * goes in its own child element under content, with the value in a value attribute, except
     * rect, whose four edges are separate attributes.
     */
    public boolean save(String filepath) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(filepath)) {
            FastXmlSerializer xmlSerializer = new FastXmlSerializer();
            xmlSerializer.setOutput(fileOutputStream, "utf-8");
            xmlSerializer.startDocument(null, true);
            // Requests indented output from the serializer; it is set after startDocument and
            // before the first tag.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // The root element carries the canvas size that open reads back; open falls back to
            // 1280 by 720 if it is unreadable.
            xmlSerializer.startTag(null, "contents");
            xmlSerializer.attribute(null, "width", String.valueOf(width));
            xmlSerializer.attribute(null, "height", String.valueOf(height));

            for (Content content : contents) {
                xmlSerializer.startTag(null, "content");

                xmlSerializer.startTag(null, "rect");
                xmlSerializer.attribute(null, "left", String.valueOf(content.getRect().left));
                xmlSerializer.attribute(null, "top", String.valueOf(content.getRect().top));
                xmlSerializer.attribute(null, "right", String.valueOf(content.getRect().right));
                xmlSerializer.attribute(null, "bottom", String.valueOf(content.getRect().bottom));
                xmlSerializer.endTag(null, "rect");

                xmlSerializer.startTag(null, "fgColor");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getFgColor()));
                xmlSerializer.endTag(null, "fgColor");

                xmlSerializer.startTag(null, "bgColor");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getBgColor()));
                xmlSerializer.endTag(null, "bgColor");

                xmlSerializer.startTag(null, "fillMode");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getFillMode()));
                xmlSerializer.endTag(null, "fillMode");

                xmlSerializer.startTag(null, "typeFace");
                // The element name is typeFace with a capital F, and open matches it exactly.
                xmlSerializer.attribute(null, "value", String.valueOf(content.getTypeface()));
                xmlSerializer.endTag(null, "typeFace");

                xmlSerializer.startTag(null, "textHeight");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getTextHeight()));
                xmlSerializer.endTag(null, "textHeight");

                xmlSerializer.startTag(null, "leftMargin");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getLeftMargin()));
                xmlSerializer.endTag(null, "leftMargin");

                xmlSerializer.startTag(null, "rightMargin");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getRightMargin()));
                xmlSerializer.endTag(null, "rightMargin");

                xmlSerializer.startTag(null, "topMargin");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getTopMargin()));
                xmlSerializer.endTag(null, "topMargin");

                xmlSerializer.startTag(null, "bottomMargin");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getBottomMargin()));
                xmlSerializer.endTag(null, "bottomMargin");

                xmlSerializer.startTag(null, "leftBorder");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getLeftBorder()));
                xmlSerializer.endTag(null, "leftBorder");

                xmlSerializer.startTag(null, "rightBorder");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getRightBorder()));
                xmlSerializer.endTag(null, "rightBorder");

                xmlSerializer.startTag(null, "topBorder");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getTopBorder()));
                xmlSerializer.endTag(null, "topBorder");

                xmlSerializer.startTag(null, "bottomBorder");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getBottomBorder()));
                xmlSerializer.endTag(null, "bottomBorder");

                xmlSerializer.startTag(null, "horizontalAlignMode");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getHorizontalAlignMode()));
                xmlSerializer.endTag(null, "horizontalAlignMode");

                xmlSerializer.startTag(null, "verticalAlignMode");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getVerticalAlignMode()));
                xmlSerializer.endTag(null, "verticalAlignMode");

                xmlSerializer.startTag(null, "textStyle");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getTextStyle()));
                xmlSerializer.endTag(null, "textStyle");

                xmlSerializer.startTag(null, "text");
                // Text and name are written directly rather than through String.valueOf, and open
                // reads them back as strings.
                xmlSerializer.attribute(null, "value", content.getText());
                xmlSerializer.endTag(null, "text");

                xmlSerializer.startTag(null, "name");
                xmlSerializer.attribute(null, "value", content.getName());
                xmlSerializer.endTag(null, "name");

                // Stored under the tag suppressIfBlank although it holds the hide-if-blank flag;
                // open maps the same tag back to setHideIfBlank.
                xmlSerializer.startTag(null, "suppressIfBlank");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getHideIfBlank()));
                xmlSerializer.endTag(null, "suppressIfBlank");

                xmlSerializer.startTag(null, "lock");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getLock()));
                xmlSerializer.endTag(null, "lock");

                xmlSerializer.startTag(null, "cameraOptions");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getCameraOptions()));
                xmlSerializer.endTag(null, "cameraOptions");

                xmlSerializer.startTag(null, "audioOptions");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getAudioOptions()));
                xmlSerializer.endTag(null, "audioOptions");

                xmlSerializer.startTag(null, "audioLevel");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getAudioLevel()));
                xmlSerializer.endTag(null, "audioLevel");

                xmlSerializer.startTag(null, "loop");
                xmlSerializer.attribute(null, "value", String.valueOf(content.getLoop()));
                xmlSerializer.endTag(null, "loop");

                xmlSerializer.endTag(null, "content");
            }

            xmlSerializer.endTag(null, "contents");
            // Completes the document before try-with-resources closes the stream.
            xmlSerializer.endDocument();

            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Replaces the list with the items in the XML file and returns true, or returns false on any
     * exception, such as a missing file, malformed XML or a non-numeric value. The list is cleared
     * before parsing, so on failure it holds only the items built before the error. The clipboard
     * is left untouched.
     */
    public boolean open(String filepath) {
        FileInputStream fileInputStream = null;
        try {
            // remove anything in the existing collection
            clear();

            XmlPullParser xmlPullParser = Xml.newPullParser();
            fileInputStream = new FileInputStream(filepath);
            // A null encoding lets the parser detect the encoding from the document itself.
            xmlPullParser.setInput(fileInputStream, null);
            // Field elements are applied to the most recently started content element.
            Content newContent = null;
            int eventType = xmlPullParser.getEventType();
            String tagName;
            // Walks every parse event until the end of the document. Unknown tag names are
            // ignored, so the order of field elements inside a content element does not matter.
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xmlPullParser.getName();
                    if (tagName.equals("contents")) {
                        try {
                            // If either attribute is missing or not a number, both fall back to
                            // 1280 by 720, even when width alone parsed.
                            width = Integer.parseInt(xmlPullParser.getAttributeValue(null, "width"));
                            height = Integer.parseInt(xmlPullParser.getAttributeValue(null, "height"));
                        } catch (Exception exception) {
                            width = 1280;
                            height = 720;
                        }
                    } else if (tagName.equals("content")) {
                        // Added to the list at its start tag, so an item appears even if it has no
                        // field elements, keeping what Content's constructor gives it.
                        newContent = new Content();
                        contents.add(newContent);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = xmlPullParser.getName();

                    // Fields are applied at each element's end tag, reading that element's
                    // attributes.
                    if (tagName.equals("rect")) {
                        Rect rect = new Rect();
                        rect.left = Integer.parseInt(xmlPullParser.getAttributeValue(null, "left"));
                        rect.top = Integer.parseInt(xmlPullParser.getAttributeValue(null, "top"));
                        rect.right = Integer.parseInt(xmlPullParser.getAttributeValue(null, "right"));
                        rect.bottom = Integer.parseInt(xmlPullParser.getAttributeValue(null, "bottom"));
                        newContent.setRect(rect);
                    } else if (tagName.equals("fgColor")) {
                        newContent.setFgColor(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("bgColor")) {
                        newContent.setBgColor(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("fillMode")) {
                        newContent.setFillMode(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("typeFace")) {
                        newContent.setTypeface(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("textHeight")) {
                        newContent.setTextHeight(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("leftMargin")) {
                        newContent.setLeftMargin(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("rightMargin")) {
                        newContent.setRightMargin(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("topMargin")) {
                        newContent.setTopMargin(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("bottomMargin")) {
                        newContent.setBottomMargin(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("horizontalAlignMode")) {
                        newContent.setHorizontalAlignMode(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("leftBorder")) {
                        newContent.setLeftBorder(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("rightBorder")) {
                        newContent.setRightBorder(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("topBorder")) {
                        newContent.setTopBorder(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("bottomBorder")) {
                        newContent.setBottomBorder(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("verticalAlignMode")) {
                        newContent.setVerticalAlignMode(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("textStyle")) {
                        newContent.setTextStyle(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("text")) {
                        newContent.setText(xmlPullParser.getAttributeValue(null, "value"));
                    } else if (tagName.equals("name")) {
                        newContent.setName(xmlPullParser.getAttributeValue(null, "value"));
                    } else if (tagName.equals("suppressIfBlank")) {
                        // Boolean.valueOf gives true only for the text true in any letter case, so
                        // a missing or other value becomes false. The numeric fields differ: there
                        // Integer.parseInt throws and open fails.
                        newContent.setHideIfBlank(Boolean.valueOf(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("lock")) {
                        newContent.setLock(Boolean.valueOf(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("cameraOptions")) {
                        newContent.setCameraOptions(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("audioOptions")) {
                        newContent.setAudioOptions(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("audioLevel")) {
                        newContent.setAudioLevel(Integer.parseInt(xmlPullParser.getAttributeValue(null, "value")));
                    } else if (tagName.equals("loop")) {
                        newContent.setLoop(Boolean.valueOf(xmlPullParser.getAttributeValue(null, "value")));
                    }
                }
                eventType = xmlPullParser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);

            return true;
        } catch (
                Exception exception) {
            return false;
        } finally {
            // Runs on both success and failure; closeQuietly accepts the null stream left when
            // opening the file failed.
            IOUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * Moves the item at fromIdx to toIdx by swapping it with each neighbour in turn, shifting the
     * items between them by one place. Example: [A,B,C,D] with move(0,2) becomes [B,A,C,D] and
     * then [B,C,A,D]. Equal indices do nothing, and an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public void move(int fromIdx, int toIdx) {
        Content temp;
        if (fromIdx < toIdx) {
            while (fromIdx != toIdx) {
                temp = contents.get(fromIdx);
                contents.set(fromIdx, contents.get(fromIdx + 1));
                contents.set(fromIdx + 1, temp);
                fromIdx += 1;
            }
        } else {
            while (fromIdx != toIdx) {
                temp = contents.get(fromIdx);
                contents.set(fromIdx, contents.get(fromIdx - 1));
                contents.set(fromIdx - 1, temp);
                fromIdx -= 1;
            }
        }
    }

    /**
     * Counts items whose selected flag is set, locked or not, so it can exceed the number that cut
     * or copy act on.
     */
    public int countSelected() {
        int count = 0;
        for (Content content : contents)
            if (content.getSelected()) count++;
        return count;
    }

    /**
     * Removes every selected, unlocked item. With copyToClipboard the clipboard is first emptied
     * and then gets a copy of each removed item; otherwise it is left as is.
     */
    public void cut(boolean copyToClipboard) {
        if (copyToClipboard) clipboard.clear();
        // Iterates from the end so a removal does not shift the indices still to be visited. As a
        // result the clipboard receives the items in reverse list order, which paste reverses
        // again.
        for (int idx = contents.size() - 1; idx >= 0; idx--)
            if (contents.get(idx).getSelected() && !contents.get(idx).getLock()) {
                if (copyToClipboard) {
                    Content content = new Content();
                    content.copyFrom(contents.get(idx));
                    clipboard.add(content);
                }
                contents.remove(idx);
            }
    }

    /**
     * Replaces the clipboard with copies of the selected, unlocked items in list order; the list
     * itself is not changed.
     */
    public void copy() {
        clipboard.clear();
        for (int idx = 0; idx < contents.size(); idx++)
            if (contents.get(idx).getSelected() && !contents.get(idx).getLock()) {
                Content content = new Content();
                content.copyFrom(contents.get(idx));
                clipboard.add(content);
            }
    }

    /**
     * Inserts a new copy of each clipboard item at index 0, leaving the clipboard intact so it can
     * be pasted again. Because each item goes to the front in turn, the pasted block ends up in
     * reverse clipboard order: clipboard [X,Y] onto [A] gives [Y,X,A]. After cut, whose clipboard
     * is reversed, this restores the original order; after copy, the block comes out reversed.
     */
    public void paste() {
        for (int idx = 0; idx < clipboard.size(); idx++) {
            Content content = new Content();
            content.copyFrom(clipboard.get(idx));
            contents.add(content);
            // Appending and then moving from the end costs one swap per existing item for each
            // pasted item.
            move(contents.size() - 1, 0);
        }
    }

}
