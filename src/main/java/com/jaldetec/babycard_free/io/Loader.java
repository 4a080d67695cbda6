/*
 * Reads a card from babycard.xml inside the given folder by running a SAX parse with Parser as the
 * content handler and returning the CardData it built. A missing file, a stream that won't open or
 * a parser that can't be created yields null. A parse that fails midway still returns whatever
 * Parser had gathered.
 */
package com.jaldetec.babycard_free.io;

import com.jaldetec.babycard_free.CurrentCard;
import com.jaldetec.babycard_free.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Loader {
    private static final String TAG = "Loader";
    private static final String XML_FILE_NAME = "babycard.xml";
    private String mLoadPath = "";

    public CurrentCard.CardData load(String contentPath) {
        // The file name is appended directly, so contentPath must end with a separator; unlike
        // Saver.save, no root prefix is added, so callers pass the full folder.
        mLoadPath = contentPath + XML_FILE_NAME;
        Utils.log(TAG, "load path:" + mLoadPath);
        File f = new File(mLoadPath);
        if (f.exists() && f.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Parser matches elements by local name, which only a namespace-aware parser fills in.
            spf.setNamespaceAware(true);
            Parser parser = null;
            try {
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // Do not resolve external entities; ignore readers that lack these features
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                }
                parser = new Parser();
                xr.setContentHandler(parser);
                xr.parse(new InputSource(fis)); // 开始解析
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The stream is closed whether or not the parse succeeded.
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // parser is null only when no parser could be created; otherwise its data is returned
            // even after a parse error, and that data is null if no card element was seen.
            return (parser != null) ? parser.getCardData() : null;
        } else {
            Utils.log(TAG, "load path does not exist:" + mLoadPath);
            return null;
        }
    }
}
