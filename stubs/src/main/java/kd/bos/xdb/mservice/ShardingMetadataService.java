// Stand-in for the host platform's ShardingMetadataService.
package kd.bos.xdb.mservice;

public class ShardingMetadataService {
}
