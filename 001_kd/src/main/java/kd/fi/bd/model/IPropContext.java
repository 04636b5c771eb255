/*
 * Contract for a key-value context that stores and reads values by Prop or by plain string key.
 * The register methods return the context so calls can be chained.
 */
package kd.fi.bd.model;

import kd.fi.bd.model.schema.property.Prop;

public interface IPropContext {

    IPropContext registerContext(Prop prop, Object value);

    IPropContext registerContext(String prop, Object value);

    Object query(Prop prop);

    Object query(String prop);

}
