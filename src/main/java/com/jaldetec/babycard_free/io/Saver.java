/*
 * Writes a CardData to babycard.xml under Utils.ROOT_PATH plus the given folder. The file holds a
 * card element with image, text and audio elements, whose data attributes carry the three values
 * in the shape Parser reads back.
 */
package com.jaldetec.babycard_free.io;

import android.util.Xml;

import com.jaldetec.babycard_free.CurrentCard;
import com.jaldetec.babycard_free.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class Saver {
    private static final String TAG = "Saver";
    private static final String XML_FILE_NAME = "babycard.xml";
    private String mSavePath = "";

    public void save(String path, CurrentCard.CardData cardData) {
        // path is placed as is between the root and the file name, so it must end with a
        // separator; a null card is only logged and leaves any existing file untouched.
        mSavePath = Utils.ROOT_PATH + path + XML_FILE_NAME;
        Utils.log(TAG, "save path:" + mSavePath);
        if (cardData == null) {
            Utils.log(TAG, "card data is null");
        } else {
            writeDataToFile(cardData);
        }
    }

    private void writeDataToFile(CurrentCard.CardData data) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String xmlString = null;
        File f = new File(mSavePath);
        // The old file is removed before serializing, so a failure further down leaves none of the
        // earlier card data behind.
        if (f.exists()) {
            f.delete();
        }
        try {
            // The whole document is built in memory first and written to disk only afterwards.
            serializer.setOutput(writer);
            serializer.startDocument("iso-8859-1", true);
            // The newline text nodes only lay out the file; Parser reads the data attributes and
            // ignores element text.
            serializer.text("\n");
            serializer.startTag("", "card");
            serializer.text("\n");
            serializer.startTag("", "image");
            serializer.attribute("", "data", data.getImagePath());
            serializer.text("\n");
            serializer.endTag("", "image");
            serializer.text("\n");
            serializer.startTag("", "text");
            serializer.attribute("", "data", data.getText());
            serializer.text("\n");
            serializer.endTag("", "text");
            serializer.text("\n");
            serializer.startTag("", "audio");
            serializer.attribute("", "data", data.getAudioPath());
            serializer.text("\n");
            serializer.endTag("", "audio");
            serializer.text("\n");
            serializer.endTag("", "card");
            serializer.flush();
            xmlString = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FileOutputStream fos = new FileOutputStream(f);
            OutputStreamWriter ow = new OutputStreamWriter(fos);
            ow.write(xmlString);
            ow.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
