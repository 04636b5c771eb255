// Stand-in for the host platform's MetadataServiceHelper.
package kd.bos.servicehelper;

public class MetadataServiceHelper {
}
