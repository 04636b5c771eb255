package kd.fi.bd.interfaces.service.voucher;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bd.business.vo.MechanismVDirtyProperties;
import kd.fi.bd.business.vo.MechanismVUnmodifiableConfig;
import kd.fi.bd.business.vo.VoucherEditConfigDTO;
import kd.fi.bd.business.vo.VoucherParamDTO;

/**
 * Decides which voucher fields stay editable, which never are, and which are outside control, and
 * detects changes against the stored bill.
 */
public interface IMechanismVFieldControlService {
    /**
     * 不受控字段
     * @return 不受控字段名称
     */
    Set<String> getUncontrolledFields();

    /**
     * 始终不可修改字段
     * @return 始终不可修改字段名称
     */
    Set<String> getForceUnmodifiableFields();

    /**
     * 所有可修改字段
     * @return 可修改字段名称
     */
    Set<String> getAllModifiableFields();

    /**
     * 查找所有可修改字段属性
     * @return 可修改字段属性
     */
    List<IDataEntityProperty> getAllModifiableProperties();

    /**
     * 获取凭证不可修改列配置
     * @param config 凭证全局不可修改配置
     * @return 不受控列配置（不可修改列配置）
     */
    MechanismVUnmodifiableConfig getMechanismVUnmodifiableConfig(VoucherEditConfigDTO config);

    /**
     * 对比脏属性
     * @param dbBill 原单据
     * @return 脏属性名称
     */
    MechanismVDirtyProperties getDirtyProperties(DynamicObject dbBill);

    /**
     * 在操作中忽略不可修改不可控控制项
     * @param operateOption 操作选项
     * @return 是否忽略（true：忽略）
     */
    boolean isIgnoreControlInOperation(OperateOption operateOption);

    /**
     * Builds one control parameter per voucher, which feeds getFieldControlConfig.
     */
    List<VoucherParamDTO> buildControlParams(Collection<DynamicObject> vouchers);

    /**
     * Returns the field control config for each parameter, keyed by a Long id.
     */
    Map<Long, VoucherEditConfigDTO> getFieldControlConfig(List<VoucherParamDTO> controlParams);
}
