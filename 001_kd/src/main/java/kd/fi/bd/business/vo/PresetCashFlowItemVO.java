/*
 * Maps the header row of t_gl_presetcashflowitem and carries its entry rows as a collection
 * property of PresetCashFlowItemEntryVO. The cash-flow item is linked through the FGROUPID column.
 * The CashFlowItemVO object itself has no annotation and is filled through its setter.
 */
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "t_gl_presetcashflowitem", dbRouteKey = "gl")
public class PresetCashFlowItemVO implements Serializable {
    private static final long serialVersionUID = -1L;
    private Long id;
    private Long cashFlowItemId;
    private CashFlowItemVO cashFlowItemVO;
    private Long createOrgId;
    /**
     * Created up front with capacity 16, so the getter returns an empty list, not null, until the
     * setter replaces it.
     */
    private List<PresetCashFlowItemEntryVO> presetCashFlowItemEntryVOS = new ArrayList<>(16);

    @SimplePropertyAttribute(alias = "FID", isPrimaryKey = true, dbType = Types.BIGINT)
    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    /**
     * The FGROUPID column fills cashFlowItemId under the name "group_id".
     */
    @SimplePropertyAttribute(alias = "FGROUPID", name = "group_id", dbType = Types.BIGINT)
    public Long getCashFlowItemId() {
        return cashFlowItemId;
    }

    public void setCashFlowItemId(final Long cashFlowItemId) {
        this.cashFlowItemId = cashFlowItemId;
    }

    /**
     * Unannotated, so it stays null until setCashFlowItemVO runs.
     */
    public CashFlowItemVO getCashFlowItemVO() {
        return cashFlowItemVO;
    }

    public void setCashFlowItemVO(final CashFlowItemVO cashFlowItemVO) {
        this.cashFlowItemVO = cashFlowItemVO;
    }

    @SimplePropertyAttribute(alias = "FCREATEORGID", dbType = Types.BIGINT)
    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(final Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    /**
     * Declares the element type so the collection can be bound to entry rows.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = PresetCashFlowItemEntryVO.class)
    public List<PresetCashFlowItemEntryVO> getPresetCashFlowItemEntryVOS() {
        return presetCashFlowItemEntryVOS;
    }

    /**
     * Replaces the list reference; passing null makes the getter return null.
     */
    public void setPresetCashFlowItemEntryVOS(final List<PresetCashFlowItemEntryVO> presetCashFlowItemEntryVOS) {
        this.presetCashFlowItemEntryVOS = presetCashFlowItemEntryVOS;
    }
}
