/*
 * Contract for one XML change: where to apply it (an xpath) and the replacement value.
 */
package kd.fi.bd.business.service.metadata.utils;

/**
 * <p> xml节点修改项：xpath 定位的节点及其新值
 */
public interface XMLModifyArg {

    String getXpath();

    String getValue();
}
