/*
 * Serializable ORM bean for table T_GL_CASHFLOWITEM on the "gl" route, one instance per row, with
 * each getter declaring its column alias and JDBC type. Scalars use boxed types, so null marks a
 * field that was never loaded or set. The boolean flags map to CHAR columns, the two dates to
 * TIMESTAMP and the level to INTEGER. Child rows are kept as a list of AssistEntryVO that is
 * declared to the ORM as a collection property.
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "T_GL_CASHFLOWITEM", dbRouteKey = "gl")
public class CashFlowItemVO implements Serializable {

    /**
     * Declared explicitly so the serialization id stays the same when fields are added; changing
     * it makes streams written earlier fail to deserialize.
     */
    private static final long serialVersionUID = -1;

    /**
     * ID
     */
    private Long id;
    private Long masterId; //主版本
    /**
     * 代码
     */
    private String number;

    /**
     * 编码
     */
    private String longNumber;
    /**
     * 名称
     */
    private String name;
    /**
     * 全名
     */
    private String fullName;
    /**
     * 父级
     */
    private Long parentId;
    /**
     * 类别
     */
    private String type;
    /**
     * 方向
     */
    private String direction;
    /**
     * 是否交易性活动
     */
    private Boolean dealActivity; // 交易性活动
    /**
     * 是否损益
     */
    private Boolean profit; // 汇兑损益
    /**
     * 是否汇率变动影响
     */
    private Boolean exchangeRate; // 汇率变动影响
    /**
     * 是否现金流量项目
     */
    private Boolean scheduleItem; // 现金流量项目
    /**
     * 是否通知
     */
    private Boolean notice;
    /**
     * 生效日期
     */
    private Date startDate;

    /**
     * 失效日期
     */
    private Date endDate;
    /**
     * 是否末级
     */
    private Boolean leaf;
    /**
     * 层次
     */
    private Integer level;
    /**
     * 有效性
     */
    private Boolean enable;
    /**
     * 多值核算项目
     */
    private List<AssistEntryVO> assistEntryVOS = new ArrayList<>();

    /**
     * Leaves every scalar field null; only the entry list is initialized.
     */
    public CashFlowItemVO() {
    }

    /**
     * FID is the only column marked as primary key.
     */
    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true, dbType = Types.BIGINT)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * masterId is a separate BIGINT column from FID, and nothing here keeps the two in step.
     */
    @SimplePropertyAttribute(alias = "FMASTERID", dbType = Types.BIGINT)
    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    /**
     * number and longNumber map to separate columns, FNUMBER and FLONGNUMBER; toString prints only
     * longNumber.
     */
    @SimplePropertyAttribute(alias = "FNUMBER", dbType = Types.VARCHAR)
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SimplePropertyAttribute(alias = "FLONGNUMBER", dbType = Types.VARCHAR)
    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /**
     * Declared dbType is VARCHAR, matching the String property.
     */
    @SimplePropertyAttribute(alias = "fname", dbType = Types.VARCHAR)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @SimplePropertyAttribute(alias = "ffullname", dbType = Types.VARCHAR)
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * The parent is stored as its id only; no parent object is loaded here.
     */
    @SimplePropertyAttribute(alias = "fparentid", dbType = Types.BIGINT)
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @SimplePropertyAttribute(alias = "FTYPE", dbType = Types.VARCHAR)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @SimplePropertyAttribute(alias = "FDIRECTION", dbType = Types.VARCHAR)
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * These Boolean getters can return null, so a caller that unboxes them directly in a condition
     * risks a NullPointerException; Boolean.TRUE.equals avoids that.
     */
    @SimplePropertyAttribute(alias = "FISDEALACTIVITY", dbType = Types.CHAR)
    public Boolean getDealActivity() {
        return dealActivity;
    }

    public void setDealActivity(Boolean dealActivity) {
        this.dealActivity = dealActivity;
    }

    @SimplePropertyAttribute(alias = "FISPROFIT", dbType = Types.CHAR)
    public Boolean getProfit() {
        return profit;
    }

    /**
     * The parameter is named prefit but is assigned to profit.
     */
    public void setProfit(Boolean prefit) {
        this.profit = prefit;
    }

    @SimplePropertyAttribute(alias = "FISEXCHANGE", dbType = Types.CHAR)
    public Boolean getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(Boolean exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    @SimplePropertyAttribute(alias = "fisscheduleitem", dbType = Types.CHAR)
    public Boolean getScheduleItem() {
        return scheduleItem;
    }

    public void setScheduleItem(Boolean scheduleItem) {
        this.scheduleItem = scheduleItem;
    }

    @SimplePropertyAttribute(alias = "fnotice", dbType = Types.CHAR)
    public Boolean getNotice() {
        return notice;
    }

    public void setNotice(Boolean notice) {
        this.notice = notice;
    }

    /**
     * startDate and endDate are stored as given, with no check that the start comes before the
     * end.
     */
    @SimplePropertyAttribute(alias = "fstartdate", dbType = Types.TIMESTAMP)
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @SimplePropertyAttribute(alias = "fenddate", dbType = Types.TIMESTAMP)
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @SimplePropertyAttribute(alias = "fisleaf", dbType = Types.CHAR)
    public Boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * level is an INTEGER column and, like the flags, stays null until set.
     */
    @SimplePropertyAttribute(alias = "FLEVEL", dbType = Types.INTEGER)
    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    @SimplePropertyAttribute(alias = "FENABLE", dbType = Types.CHAR)
    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    /**
     * The list starts empty rather than null, so callers can add entries without a null check
     * unless setAssistEntryVOS has replaced it with null.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = AssistEntryVO.class)
    public List<AssistEntryVO> getAssistEntryVOS() {
        return assistEntryVOS;
    }

    /**
     * Replaces the list reference without copying, so the caller's list becomes this object's
     * list.
     */
    public void setAssistEntryVOS(List<AssistEntryVO> assistEntryVOS) {
        this.assistEntryVOS = assistEntryVOS;
    }

    @Override
    public String toString() {
        // Prints only id and longNumber; all other fields, including the assist entries, are left
        // out.
        return "CashFlowItemVO{" +
                "id=" + id +
                ", longNumber='" + longNumber + '\'' +
                '}';
    }
}
