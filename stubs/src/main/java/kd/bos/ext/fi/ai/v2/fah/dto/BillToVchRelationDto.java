// Stand-in for the host platform's BillToVchRelationDto.
package kd.bos.ext.fi.ai.v2.fah.dto;

public class BillToVchRelationDto {
}
