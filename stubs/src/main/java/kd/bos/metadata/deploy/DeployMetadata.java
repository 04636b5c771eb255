// Stand-in for the host platform's DeployMetadata.
package kd.bos.metadata.deploy;

public class DeployMetadata {
}
