/*
 * Builds one CardData from the SAX events of a card file: the card element creates it, and the
 * image, text and audio elements each copy their data attribute into it.
 */
package com.jaldetec.babycard_free.io;

import com.jaldetec.babycard_free.CurrentCard;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Parser extends DefaultHandler {
    private StringBuilder mBuilder = new StringBuilder();
    private CurrentCard.CardData mCardData = null;
    public CurrentCard.CardData getCardData() {
        return mCardData;
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        // Matched by local name, which Loader's namespace-aware setup fills in; a repeated card
        // element keeps the existing object.
        if (localName.equals("card")) {
            if (mCardData == null) {
                mCardData = new CurrentCard.CardData();
            }
        } else if (localName.equals("image")) {
            // A missing data attribute is stored as an empty string and a repeated element
            // overwrites the earlier value; these setters need a card element to have opened
            // first.
            String imagePath = atts.getValue("data");
            if (imagePath == null) {
                imagePath = "";
            }
            mCardData.setImagePath(imagePath);
        } else if (localName.equals("text")) {
            String text = atts.getValue("data");
            if (text == null) {
                text = "";
            }
            mCardData.setText(text);
        } else if (localName.equals("audio")) {
            String audioPath = atts.getValue("data");
            if (audioPath == null) {
                audioPath = "";
            }
            mCardData.setAudioPath(audioPath);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Text between tags is collected in mBuilder and cleared at every closing tag; the card's
        // values come only from attributes.
        mBuilder.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mBuilder.append(ch, start, length);
    }
}
