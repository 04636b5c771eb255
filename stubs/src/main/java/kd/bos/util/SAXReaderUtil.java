// Stand-in for the host platform: parses XML text into a dom4j document.
package kd.bos.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class SAXReaderUtil {

    public static Document parseText(String text) throws DocumentException {
        return DocumentHelper.parseText(text);
    }
}
