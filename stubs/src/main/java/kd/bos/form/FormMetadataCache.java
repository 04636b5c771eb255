// Stand-in for the host platform's FormMetadataCache.
package kd.bos.form;

public class FormMetadataCache {
}
