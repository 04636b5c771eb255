/*
 * Form hooks for flex (accounting dimension) fields. beforeFlexItemF7 runs the base handling
 * first. Then, for a field whose base entity is bos_org, it passes the flex property's org
 * function number to the F7 form as the custom parameter orgFuncId. createFlexControlMetas acts
 * only on the gl_voucher entity and its descassgrp field. It reads the descflexes_id of the
 * current "entries" row, loads that bd_desc_flexes record, and marks each configured dimension's
 * control required or optional according to its isrequire flag.
 */
package kd.bos.ext.fi.flex;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核算维度F7页面
 */
public class FlexDescriptionAsstactTypeServiceImpl extends AbstractFlexBasedataService {

    private static final Log log = LogFactory.getLog(FlexDescriptionAsstactTypeServiceImpl.class);

    //是否为科目为银行账号实际值的核算维度
    protected boolean isBankAccount(String entity) {
        // Delegates the check to FlexFilterUtil, so subclasses can override it.
        return FlexFilterUtil.isBankAccount(entity);
    }

    //界面挂载实现
    @Override
    public void beforeFlexItemF7(BeforeF7SelectEvent e) {
        super.beforeFlexItemF7(e);
        String entityId = "";
        IDataModel model = null;
        IFormView view = null;
        BasedataEdit edit = (BasedataEdit) e.getSource();
        view = edit.getView();
        entityId = view.getEntityId();
        model = view.getModel();
        // Without a data model nothing further is done beyond the base handling.
        if (model == null)
            return;
        BasedataProp prop = (BasedataProp)e.getProperty();
        String basedataId = prop.getBaseEntityId();
        EntityMetadataCache.getDataEntityType(basedataId);
        prop.getName();
        String flexfield = prop.getAlias();
        String orgFunc = null;
        if ((Object) prop instanceof OrgProp)
            orgFunc = ((OrgProp) (Object) prop).getOrgFunc();
        // The org function parameter applies only to org selection. It is set only when the flex
        // property exists and has a non-blank org function number.
        if ("bos_org".equals(basedataId)) {
            FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexfield);
            if (null != flexProperty && StringUtils.isNotBlank(flexProperty.getOrgFuncNumber()))
                e.getFormShowParameter().setCustomParam("orgFuncId", flexProperty.getOrgFuncNumber());
        }

    }

    /*1.描述型核算维度单据界面配置*/
    @Override
    public void createFlexControlMetas(FlexControlMetaEvent e) {
        /*后段处理必录，描述型核算维度应该配置为非必录*/
        super.createFlexControlMetas(e);
        FlexEdit source = (FlexEdit) e.getSource();
        IFormView formView = source.getView();
        String entityId = formView.getEntityId();
        // Any other entity keeps the control settings produced by the base class.
        switch (entityId){
            case "gl_voucher":
                String key = source.getFieldKey();
                if ("descassgrp".equals(key)){/*描述型核算维度分录组别*/
                    // The group id is read from the entry row currently selected, so the required
                    // flags follow that row.
                    int currentRowIndex = formView.getModel().getEntryCurrentRowIndex("entries");
                    long descassgroupId = (Long) formView.getModel().getValue("descflexes_id", currentRowIndex);/*解释型核算维度组别Id*/
                    // An id of 0 means no group is chosen on the row, so required flags are left
                    // as the base class set them.
                    if (descassgroupId == 0L) {
                        break;
                    }
                    Map<Boolean, List<String>> mustInput = getMustInput_DescAssGrp(descassgroupId, key);
                    // Optional controls are set before required ones, and each key has its own
                    // list of control keys.
                    if (mustInput.containsKey(Boolean.FALSE)) {/*设置非必录，描述型核算维度设置为不必录*/
                        e.setMustInput(false, mustInput.get(Boolean.FALSE));
                    }
                    if (mustInput.containsKey(Boolean.TRUE)) {/*设置必录*/
                        e.setMustInput(true, mustInput.get(Boolean.TRUE));
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Loads the group from cache and groups its entry rows by isrequire. A Boolean key appears in
     * the map only if at least one row has that value. Each control key is "$$" + flexkey + "__" +
     * the dimension's flexfield. For example, flexkey "descassgrp" with flexfield "f0001" gives
     * "$$descassgrp__f0001".
     */
    private Map<Boolean, List<String>> getMustInput_DescAssGrp(long descassgroupId, String flexkey) {
        DynamicObject descAssGrp = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(descassgroupId), "bd_desc_flexes");
        DynamicObjectCollection descAssGrpEntry = descAssGrp.getDynamicObjectCollection("entry");
        return descAssGrpEntry.stream()
                .collect(Collectors.groupingBy(x -> x.getBoolean("isrequire"),
                        Collectors.mapping(x -> "$$" + flexkey + "__" + x.getString("descasstype.flexfield"), Collectors.toList())));
    }

}
