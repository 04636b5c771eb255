// Stand-in for the host platform's CDCRecOperationTypeEnum.
package kd.sdk.fi.bd.service.cdc;

public enum CDCRecOperationTypeEnum {
    ;
}
