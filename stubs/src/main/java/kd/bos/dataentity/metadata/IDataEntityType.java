// Stand-in for the host platform: an entity type (named set of properties).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    String getDBRouteKey();

    IDataEntityType getParent();
}
