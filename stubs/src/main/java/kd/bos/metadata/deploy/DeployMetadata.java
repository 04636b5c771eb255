// Stand-in for the host platform: metadata to deploy; subclasses carry what they deploy.
package kd.bos.metadata.deploy;

public class DeployMetadata {
}
