// Stand-in for the host platform's ResManager.
package kd.bos.dataentity.resource;

public class ResManager {
}
