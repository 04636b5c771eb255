// Stand-in for the host platform: common view of a named metadata element.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IMetadata {

    String getName();

    String getAlias();

    LocaleString getDisplayName();
}
