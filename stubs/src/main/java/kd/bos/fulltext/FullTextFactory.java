// Stand-in for the host platform: creates the in-memory full-text query/updater for a main index.
package kd.bos.fulltext;

import kd.bos.fulltext.impl.FullTextQueryImpl;
import kd.bos.fulltext.impl.FullTextUpdaterImpl;

public class FullTextFactory {

    public static FullTextUpdater getFullTextUpdater(String mainIndex) {
        return new FullTextUpdaterImpl(mainIndex);
    }

    public static FullTextQuery getFullTextQuery(String mainIndex) {
        return new FullTextQueryImpl(mainIndex);
    }
}
