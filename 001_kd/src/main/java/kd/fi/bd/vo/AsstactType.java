/*
 * Serializable description of one accounting item type: its value type, its name, the chosen
 * source for base-data or assistant-data types, the assistant data type id, the numeric precision
 * and the display format. It only stores values; which fields apply depends on the value type, as
 * the field notes say.
 */
package kd.fi.bd.vo;

import java.io.Serializable;

/**
 * 《核算项模型》单据模型
 * classname:AsstactType
 */
public class AsstactType implements Serializable {

    private static final long serialVersionUID = -4016704754205906647L;
    private String valueType; //核算项类型
    private String flexName; //核算项名
    private String valuesourceID; //核算项类型为基础资料/辅助资料类型的，选择的值
    /**
     * Starts at 0L, and precision at 0, so both getters return a value before any setter runs;
     * showformat likewise starts non-null.
     */
    private Long assistanttypeID = 0L;//辅助资料类型id
    private int percision = 0; //核算项类型为数值类型的，精度
    private String showformat = "";//核算项类型为辅助资料/基础资料类型的，显示格式


    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getFlexName() {
        return flexName;
    }

    public void setFlexName(String flexName) {
        this.flexName = flexName;
    }

    public String getValuesourceID() {
        return valuesourceID;
    }

    public void setValuesourceID(String valuesourceID) {
        this.valuesourceID = valuesourceID;
    }

    public Long getAssistanttypeID() {
        return assistanttypeID;
    }

    public void setAssistanttypeID(Long assistanttypeID) {
        this.assistanttypeID = assistanttypeID;
    }

    public int getPercision() {
        return percision;
    }

    public void setPercision(int percision) {
        this.percision = percision;
    }

    public String getShowformat() {
        return showformat;
    }

    public void setShowformat(String showformat) {
        this.showformat = showformat;
    }
}
