// Stand-in for the host platform's DcJsonSerializer.
package kd.bos.dataentity.serialization;

public class DcJsonSerializer {
}
