// Stand-in for the host platform's SAXReaderUtil.
package kd.bos.util;

public class SAXReaderUtil {
}
