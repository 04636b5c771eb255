/*
 * Wraps dom4j for a parse, edit and serialize cycle on XML text. parseString builds a Document,
 * updateNodeValue sets the text of each element an XPath selects, and xmlToString writes the
 * edited Document back out as compact UTF-8 text.
 */
package kd.fi.bd.business.service.metadata.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.util.SAXReaderUtil;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 *  dom4j xml工具
 */
public class XMLUtil {

    /**
     * 解析xml字符串
     */
    public static Document parseString(final String content) throws DocumentException {
        return SAXReaderUtil.parseText(content);
    }

    /**
     * 更新节点值
     */
    public static void updateNodeValue(final Document doc, final String xPatchExpr, final String value) {
        // A null value clears the text of matched elements rather than failing.
        String value0 = null == value ? "" : value;
        List<?> nodes = doc.selectNodes(xPatchExpr);
        // Non-element matches, such as attributes, are left unchanged. An XPath that matches
        // nothing changes nothing.
        for (Object node : nodes) {
            if (node instanceof Element) {
                Element e = (Element) node;
                e.setText(value0);
            }
        }
    }

    /**
     * Arguments are applied in list order, so when two XPaths hit the same element, the later
     * value wins.
     */
    public static void updateNodeValue(final Document doc, final List<? extends XMLModifyArg> args) {
        for (XMLModifyArg arg : args) {
            updateNodeValue(doc, arg.getXpath(), arg.getValue());
        }
    }

    /**
     * 转为xml字符串
     */
    public static String xmlToString(final Document doc) throws IOException {
        try (Writer writer = new StringWriter()) {
            OutputFormat outputFormat = OutputFormat.createCompactFormat();
            outputFormat.setEncoding(StandardCharsets.UTF_8.toString());
            // Turning trimming off keeps leading and trailing whitespace in element text as
            // written.
            outputFormat.setTrimText(false);
            XMLWriter xmlWriter = null;
            try {
                xmlWriter = new XMLWriter(writer, outputFormat);
                xmlWriter.write(doc);
                xmlWriter.flush();
                return writer.toString();
            } finally {
                if (xmlWriter != null) {
                    xmlWriter.close();
                }
            }
        }
    }

}
