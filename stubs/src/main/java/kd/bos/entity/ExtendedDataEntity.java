// Stand-in for the host platform's ExtendedDataEntity.
package kd.bos.entity;

public class ExtendedDataEntity {
}
