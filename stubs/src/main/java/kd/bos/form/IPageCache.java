// Stand-in for the host platform's IPageCache.
package kd.bos.form;

public class IPageCache {
}
