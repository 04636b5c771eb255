/*
 * Narrows the F7 selection lists and sets required and visible flags for flexible
 * accounting-dimension fields on general-ledger forms. beforeFlexItemF7 switches on the form's
 * entity id, reads the org, book, account, currency or cash-flow item fields that form keeps, and
 * appends QFilters to the event's list show parameter: leaf-only or parent-allowed tree filters,
 * organization filters, bank-account filters tied to currency, org and book type, and filters
 * derived from the account's dimension setup. Whether a dimension must be picked at leaf level
 * comes from the isdetail flag on the account's checkitementry rows or the cash-flow item's
 * assistentry rows, matched to the dimension by flexfield. createFlexControlMetas and
 * afterGridBindData use the isrequire flag of the same rows to mark dimension fields required, and
 * on two initial-balance forms also hide dimensions whose enaccheck flag is off.
 */
package kd.bos.ext.fi.flex;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.flex.AbstractFlexBasedataService;
import kd.bos.form.flex.event.FlexControlMetaEvent;
import kd.bos.form.flex.event.GridFlexBindDataEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.QFBuilder;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 核算维度基础资料过滤实现
 */
public class FlexBasedataServiceImpl extends AbstractFlexBasedataService {
	/**
	 * Class logger; the only write to it is in setOrgFilter, when the control-organization
	 * application parameter comes back null.
	 */
	private static final Log log = LogFactory.getLog(FlexBasedataServiceImpl.class);


	/**
	 * 判断是否银行账号
	 * @param otherEntityId
	 * @return
	 */
	protected boolean isBankAccount(String otherEntityId) {
		// Delegates to FlexFilterUtil; every bank filter in this class is gated by this check, and
		// being protected it can be overridden by a subclass to change which entities count as
		// bank accounts.
		return FlexFilterUtil.isBankAccount(otherEntityId);
	}

	/**
	 * 核算基础资料过滤
	 */
	@Override
	public void beforeFlexItemF7(BeforeF7SelectEvent e) {
		// The parent handler runs first, so every filter added below comes after its handling of
		// the event.
		super.beforeFlexItemF7(e);
		String entityId = "";
		IDataModel model = null;
		IFormView view = null;
		// The F7 event comes from a basedata field control, so the view, entity id and model are
		// all taken from that control.
		BasedataEdit edit = (BasedataEdit) e.getSource();//基础资料字段
		view = edit.getView();
		entityId = view.getEntityId();
		model = view.getModel();
		// Without a data model no org, book or account value can be read, so no filter is added.
		if (model == null) {
			return;
		}
		// The property name carries the flex prefix and the dimension key, for example
		// "$$assgrp__dept", which later code splits on "__"; the alias is the bare flexfield key
		// used to look up the dimension type.
		BasedataProp prop = (BasedataProp) e.getProperty();
		// 主数据类型
		String basedataId = prop.getBaseEntityId();
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(basedataId);
		// 核算维度表字段编码
		String name = prop.getName();
		// 分录上的字段编码
		String flexfield = prop.getAlias();
		// 可控制组织视图
		String orgFunc = null;
		// Only organization properties carry an org function; it later picks the org view for the
		// leaf-org query in setOrgFilter, and stays null for every other property type.
		if (prop instanceof OrgProp) {
			OrgProp orgtProp = (OrgProp) prop;
			orgFunc = orgtProp.getOrgFunc();
		}
		// For organization basedata the flex property's org function number is passed to the F7
		// form as the custom parameter orgFuncId, but only when it is not blank.
		if ("bos_org".equals(basedataId)) {
			// 组织视图
			FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexfield);
			if (null != flexProperty && StringUtils.isNotBlank(flexProperty.getOrgFuncNumber())) {
				e.getFormShowParameter().setCustomParam("orgFuncId", flexProperty.getOrgFuncNumber());
			}
		}
		// Each case names the model fields that hold org, book, account and entry for that form;
		// forms not listed get no extra filter beyond the parent's.
		switch (entityId) {
		case "gl_accdesignate_assgrp":
			// Cash-flow designation form: bank accounts are limited to the currencies of the
			// vouchers passed in, then leaf selection is decided by the header's main cash-flow
			// item.
			setDesignateFilterWithCur(e, model, basedataId, entityId);
			if(basedataId.equals("bos_org") || basedataId.equals("bos_adminorg")) {
				DynamicObject maincf = (DynamicObject) model.getValue("maincf");
				// Leaf-only selection applies only when a main cash-flow item is set and its
				// assistentry row for this dimension has isdetail on; otherwise isLeaf stays
				// false.
				boolean isLeaf = maincf != null && isCFSetLeaf(maincf, name);
				long orgId = (long) model.getValue("org_id");
				setOrgFilter(e, orgId, basedataId, isLeaf, orgFunc);
			} else {
				// Tree filtering applies only to non-organization basedata that is a tree, having
				// a parent field and an isleaf field with a non-empty alias, and never to
				// bd_admindivision.
				if (!basedataId.equals("bd_admindivision") && mainType.getFields().containsKey("parent")
						&& mainType.getFields().containsKey("isleaf")
						&& StringUtils
								.isNotEmpty(mainType.getFields().get("isleaf").getAlias())) {
				    DynamicObject maincf = (DynamicObject) model.getValue("maincf");
				    boolean isLeaf=maincf != null && isCFSetLeaf(maincf, name);
					setTreeBasedataFilter(e, isLeaf);
				}
			}
		    break;
		case "gl_voucher":
		case "fah_subledger_tmp":
		case "gl_voucher_ajust":
        case "gl_voucher_cashflowedit":
			// The subledger template keeps its rows in entryentity with the book in
			// accountbook_id; the three voucher forms use entries and book_id.
			String entryEntity = "fah_subledger_tmp".equals(entityId) ? "entryentity" : "entries";
			String bookField = "fah_subledger_tmp".equals(entityId) ? "accountbook_id" : "book_id";
            assgrpEntryFilter(e, model, basedataId, mainType, name, entryEntity, "org_id", orgFunc);
            setFilterWithCur(e, model, basedataId, entityId);
            // The account-based dimension filter needs the current row's account, so it runs only
            // for properties under the three flex prefixes; other properties get only the leaf and
            // bank filters above.
            if (name.startsWith("$$assgrp") || name.startsWith("$$mcfassgrp") || name.startsWith("$$maincfassgrp")) {
                int row = model.getEntryCurrentRowIndex(entryEntity);
                filterByAssgrpFilter(e, model, row, true, flexfield, mainType, 
                		"org_id", "book", bookField, "account_id");
            }
			break;
		case "gl_presetcashflowitem":
			// The basedata control filter is based on the preset's creating organization and is
			// added only when the helper returns one.
			QFilter filter = BaseDataServiceHelper.getBaseDataFilter(basedataId,
					(Long) model.getValue("createorg_id"));
			if (filter != null) {
				ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
				list.getListFilterParameter().getQFilters().add(filter);
			}
			assgrpEntryFilter(e, model, basedataId, mainType, name, "entryentity", "createorg_id", orgFunc);
			break;
		case "gl_initcashflowassgrp":
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(basedataId, (Long) model.getValue("org_id"));
            if (orgFilter != null) {
                ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
                list.getListFilterParameter().getQFilters().add(orgFilter);
            }
			setFilterWithCur(e, model, basedataId, entityId);
			// Only $$assgrp properties are looked up; the dimension type is found by matching its
			// flexfield to this property's alias, and a missing type ends the case with just the
			// org and currency filters.
			if(name.startsWith("$$assgrp")) {
				QFilter fil = new QFilter("flexfield","=",flexfield);
				DynamicObject assgrp = BusinessDataServiceHelper.loadSingle("bd_asstacttype", "id", fil.toArray());
				if(assgrp == null) {
					break;
				}else {
					Long assgrpid = assgrp.getLong("id");
					if(assgrpid>0) {
						// An empty cash-flow item is queried with id 0, so no leaf restriction applies.
						Object cfitem = model.getValue("cfitem") == null ? 0L : ((DynamicObject)model.getValue("cfitem")).getPkValue();
						// The query yields one row per assistentry line of the cash-flow item;
						// isLeaf becomes true if any line has this dimension type with isdetail
						// set.
						DynamicObjectCollection collection = QueryServiceHelper.query("gl_cashflowitem", "assistentry.asstypeid, assistentry.isdetail", new QFilter[] {new QFilter("id","=",cfitem)});
						boolean isLeaf = false;
						for(DynamicObject dyn:collection) {
							if((long)assgrpid==dyn.getLong("assistentry.asstypeid") && dyn.getBoolean("assistentry.isdetail")) {
								isLeaf = true;
							}
						}
						// When isLeaf is false nothing is added here, so any isleaf condition
						// already on the list is left in place.
						if(isLeaf) {
							if(basedataId.equals("bos_org") || basedataId.equals("bos_adminorg")) {
								long orgId = (long) model.getValue("org_id");
								setOrgFilter(e, orgId, basedataId, isLeaf, orgFunc);
							}else{
								if (!basedataId.equals("bd_admindivision") && mainType.getFields().containsKey("parent")
										&& mainType.getFields().containsKey("isleaf")
										&& StringUtils
										.isNotEmpty(mainType.getFields().get("isleaf").getAlias())) {
									setTreeBasedataFilter(e, true);
								}
							}
						}
						//增加创建组织过滤
						if("bos_assistantdata_detail".equals(basedataId)) {
							ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
							ListFilterParameter listFilterParameter = list.getListFilterParameter();
							List<QFilter> qFilters = listFilterParameter.getQFilters();
							
							//获取到当前组织以及上级组织列表
							List<Long> superiorIds = BDUtil.getAllSuperiorOrgIds((Long) model.getValue("org_id"), true);
							
							// Restricts assistant data to items created by the current
							// organization or one of its superiors.
							QFilter qfilter = new QFilter("createorg.id", "in", superiorIds);
							qFilters.add(qfilter);
						}
					}
				}
			}
			break;
        case "gl_initbalance":
            // Initial balance works from header fields: leaf level comes from the header account,
            // and the account table for the dimension filter is read straight from
            // accounttable_id.
            setFilterForOrg(e, model, basedataId, "account", name, "org_id", mainType, "booktype_id", orgFunc);
            setFilterWithCur(e, model, basedataId, entityId);
            if (basedataId.equals("bd_accountbanks") || basedataId.equals("am_accountbank")) {

            }
			filterByAssgrpFilter(e, model, -1, false, flexfield, mainType,
					"org_id", "accounttable", "accounttable_id", "account_id");
            break;
        case "gl_transplprogram":
            // The year-end profit transfer uses yearprofitacct as its account; book_id holds a
            // book type here, which getAccountTableId turns into the org's book and then its
            // account table.
            assgrpFilterLikeVch(e, model, basedataId, "yearprofitacct", name, "org_id", mainType, "book_id", orgFunc);
			filterByAssgrpFilter(e, model, -1, false, flexfield, mainType,
					"org_id", "booktype", "book_id", "yearprofitacct_id");
            break;
        case "gl_adjustexchangerate":
            // Exchange-rate adjustment follows the same pattern, with placcountid as the account
            // and bookstype_id as the book type.
            assgrpFilterLikeVch(e, model, basedataId, "placcountid", name, "org_id", mainType, "bookstype_id", orgFunc);
			filterByAssgrpFilter(e, model, -1, false, flexfield, mainType,
					"org_id", "booktype", "bookstype_id", "placcountid_id");
            break;
        case "gl_templatevoucher":
            // Only the two entry-row flex prefixes are handled on template vouchers; the current
            // voucherentity row supplies account and currency.
            if (name.startsWith("$$assgrp") || name.startsWith("$$mcfassgrp")) {
                int rowIndex = model.getEntryCurrentRowIndex("voucherentity");
                assgrpEntryFilter(e, model, basedataId, mainType, name, "voucherentity", "org_id", orgFunc);
                addTemplateVoucherBankFilter(e, model, basedataId, entityId, rowIndex);
                filterByAssgrpFilter(e, model, rowIndex, true, flexfield, mainType, "org_id", "book", "book_id", "account_id");
            }
            break;
        case "gl_reciprocal_initlist":
			filterByAssgrpFilter(e, model, -1, false, flexfield, mainType,
					"org_id", "booktype", "booktype_id", "account_id");
			setFilterWithCur(e, model, basedataId, entityId);
            break;
        case "gl_initacccurrent":
			filterByAssgrpFilter(e, model, -1, false, flexfield, mainType,
					"org_id", "accounttable", "accounttable_id", "account_id");
			setFilterWithCur(e, model, basedataId, entityId);
            break;
        case "gl_autotrans_percent":
            // 如果有科目+辅助项情况
            assgrpEntryFilter(e, model, basedataId, mainType, name, "entryentity", "org_id", orgFunc);
            // Profit-percent transfer reads the account from the current entryentity row and
            // resolves the account table through the book in accountbook_id.
            int row = model.getEntryCurrentRowIndex("entryentity");
			filterByAssgrpFilter(e, model, row, true, flexfield, mainType,
					"org_id", "book", "accountbook_id", "account_id");
            break;
        default:
            break;
        }
    }

    /**
     * Resolves the account table id in one of three modes: booktype finds the org's book of that
     * type and takes its table, book loads the book by id, and accounttable reads the id directly.
     * Returns 0 for an unknown mode, a book that is not found, or a book id that is not positive;
     * for example mode book with a book id of 0 returns 0 without any query.
     */
    private Long getAccountTableId(String bywhat, Long orgid, String field, IDataModel model) {
        Long accounttableid = 0L;
        switch (bywhat) {
            case "booktype":
                Long bookstype = (Long) model.getValue(field);
                DynamicObject accountBookDyn = this.getAccountBookDyn(orgid, bookstype);
                if (accountBookDyn != null) {
                    accounttableid = accountBookDyn.getLong("accounttable.id");
                }
                break;
            case "book":
                Long bookid = (Long) model.getValue(field);
                // A book id of zero means no book is chosen yet, so the load is skipped and 0 is
                // returned.
                if (bookid > 0L) {
                    DynamicObject accountbook = BusinessDataServiceHelper.loadSingle(bookid, "gl_accountbook",
                        "accounttable");
                    if (accountbook != null) {
                        DynamicObject accounttable = accountbook.getDynamicObject("accounttable");
                        accounttableid = accounttable.getLong("id");
                    }
                }
                break;
            case "accounttable":
                accounttableid = (Long) model.getValue(field);
                break;
            default:
                break;
        }
        return accounttableid;
    }

    /**
     * 根据组织与帐簿类型获取唯一主帐簿，对于使用只需要调用本方法，具体的数据访问请见本方法
     *
     * @param orgId 组织
     * @param bookTypeId 帐簿类型
     * @return 唯一的主帐簿，若没有返回null
     */
    private DynamicObject getAccountBookDyn(long orgId, long bookTypeId) {
        // Both conditions go into one filter array, so the cached load returns the book that
        // matches org and book type together, or null.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("bookstype", "=", bookTypeId);
        return BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", qfBuilder.toArray());
    }

    /**
     * Adds the filter that FlexFilterUtil.getAssgrpFilter builds from org, account table, account
     * and dimension type. It returns without filtering when the org id is not positive, no main
     * type is given, the account is not positive, no dimension type has this flexfield, its id is
     * not positive, or the util returns null. isEntry chooses between the header account and the
     * account on the given row.
     */
    private void filterByAssgrpFilter(BeforeF7SelectEvent e, IDataModel model, int row, boolean isEntry,
        String flexField, MainEntityType mainType, String orgField, String bywhat, String bookField,
        String accountField) {
        Long orgid = (Long) model.getValue(orgField);
        if (orgid <= 0 || mainType == null) {
            return;
        }
        // The account table may be 0 when it cannot be resolved; it is still passed on, since only
        // org and account are checked here.
        Long accounttableid = getAccountTableId(bywhat, orgid, bookField, model);
        Long accountid = 0L;
        if (!isEntry) {
            accountid = (Long) model.getValue(accountField);
        } else {
            // A row of -1 means there is no current entry row; the account then stays 0 and the
            // method returns at the next check.
            if (row > -1) {
                accountid = (Long) model.getValue(accountField, row);
            }
        }
        if (accountid <= 0) {
            return;
        }
        QFilter fil = new QFilter("flexfield", "=", flexField);
        DynamicObject assgrp = BusinessDataServiceHelper.loadSingle("bd_asstacttype", "id", fil.toArray());
        if (assgrp == null) {
            return;
        }
        Long assgrpid = assgrp.getLong("id");
        if (assgrpid <= 0) {
            return;
        }
        QFilter assgrpFilter = FlexFilterUtil.getAssgrpFilter(orgid, accounttableid, accountid, assgrpid, mainType);
        if (assgrpFilter == null) {
            return;
        }
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
        qFilters.add(assgrpFilter);
    }

    /**
     * 按之前的分录字段的值作过滤
     *
     * @param e
     * @param prop
     * @param view
     * @param model
     */
    private void filterByRealtion(BeforeF7SelectEvent e, BasedataProp prop, IFormView view, IDataModel model) {
        // Collects the values already entered in the other dimensions of the same flex control and
        // adds the filters FlexRelationUtil derives from them for this dimension; nothing is added
        // when the header org is not positive.
        Long orgid = (Long) model.getValue("org_id");
        if (orgid <= 0) {
            return;
        }
        String propname = prop.getName();

        //核算字段名
        String assgrpKey;
        // Properties whose names contain mcfassgrp read the mcfassgrp flex control; all others
        // read the assgrp control.
        if (propname.contains("mcfassgrp")) {
            assgrpKey = "mcfassgrp";
        } else {
            assgrpKey = "assgrp";
        }

        FlexEdit edit = (FlexEdit) view.getControl(assgrpKey);
        IDataModel flexModel = edit.getFlexModel();
        DataEntityPropertyCollection properties = flexModel.getDataEntityType().getProperties();

        //真实属性名前缀
        String prefix = "$$" + assgrpKey + "__";
        //真实属性名后缀
        String suffix = "_id";
        // The dimension being selected is left out so that it does not filter on its own current
        // value.
        String fromFelxIdKey = propname + "_id";
        ///真实属性名-属性辅助属性的值
        Map<String, Object> toFlexToVal = new HashMap<>();
        for (IDataEntityProperty iDataEntityProperty : properties) {
            String name = iDataEntityProperty.getName();
            if (name.startsWith(prefix) && name.endsWith(suffix) && !name.equals(fromFelxIdKey)) {
                Object value = flexModel.getValue(name);
                if (!isValNull(value)) {
                    // Prefix and suffix are stripped to get the bare dimension key; for example
                    // "$$assgrp__dept_id" becomes "dept".
                    String key = name.replace(prefix, "").replace(suffix, "");
                    toFlexToVal.put(key, value);
                }
            }
        }

        //属性辅助属性
        String fromFlex = prop.getAlias();
        List<QFilter> filters = FlexRelationUtil.getFilterByRelationMap(fromFlex, toFlexToVal, orgid);
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
        qFilters.addAll(filters);
    }

    /**
     * Treats a value as unset when StringUtils.isBlank reports it blank or its string form is "0",
     * so zero ids from empty basedata fields are skipped.
     */
    private static boolean isValNull(Object obj) {
        return StringUtils.isBlank(obj) || "0".equals(String.valueOf(obj));
    }

    /**
     * Header-level variant of assgrpEntryFilter: leaf level comes from the header account named by
     * accountField, and a bank filter is added with org and book type but a null currency list.
     */
    private void assgrpFilterLikeVch(BeforeF7SelectEvent e, IDataModel model, String basedataId, String accountField,
        String name, String orgField, MainEntityType mainType, String bookField, String orgFunc) {
        DynamicObject account = (DynamicObject) model.getValue(accountField);
        if (basedataId.equals("bos_org") || basedataId.equals("bos_adminorg")) {
            boolean isLeaf = getIsLeafByAccount(name, account);
            long orgId = (long) model.getValue(orgField);
            setOrgFilter(e, orgId, basedataId, isLeaf, orgFunc);
        } else {
            if (!basedataId.equals("bd_admindivision") && mainType.getFields().containsKey("parent")
                && mainType.getFields().containsKey("isleaf")
                && StringUtils
                    .isNotEmpty(mainType.getFields().get("isleaf").getAlias())) {
                boolean isLeaf = getIsLeafByAccount(name, account);
                setTreeBasedataFilter(e, isLeaf);
            }

        }
        if (isBankAccount(basedataId)) {
            Long orgId = (Long) model.getValue(orgField);
            Long bookTypeId = (Long) model.getValue(bookField);
            setBankFilter(e, null, basedataId, orgId, bookTypeId);
        }
    }

	/**
	 * Same organization and tree handling as assgrpFilterLikeVch, without the bank filter.
	 */
	private void setFilterForOrg(BeforeF7SelectEvent e, IDataModel model, String basedataId, String accountField,
			String name, String orgField, MainEntityType mainType, String bookField, String orgFunc) {
		DynamicObject account = (DynamicObject) model.getValue(accountField);
		if (basedataId.equals("bos_org") || basedataId.equals("bos_adminorg")) {
			boolean isLeaf = getIsLeafByAccount(name, account);
			long orgId = (long) model.getValue(orgField);
			setOrgFilter(e, orgId, basedataId, isLeaf, orgFunc);
		} else {
			if (!basedataId.equals("bd_admindivision") && mainType.getFields().containsKey("parent")
					&& mainType.getFields().containsKey("isleaf")
					&& StringUtils.isNotEmpty(mainType.getFields().get("isleaf").getAlias())) {
				boolean isLeaf = getIsLeafByAccount(name, account);
				setTreeBasedataFilter(e, isLeaf);
			}

		}
	}
    
    /**
     * Thin wrapper that passes its arguments on in a different order; curIds is null when called
     * from assgrpFilterLikeVch and a list of currency ids otherwise.
     */
    private void setBankFilter(BeforeF7SelectEvent e, List<Long> curIds, String basedataId, Long orgId, Long bookTypeId) {
		FlexFilterUtil.getAccountbankFilter(basedataId, e, orgId, bookTypeId, curIds);
    }

    /**
     * Only $$assgrp names consult the account's dimension setup; any other prefix returns false,
     * so no leaf restriction is applied.
     */
    private boolean getIsLeafByAccount(String name, DynamicObject account) {
        boolean isLeaf = false;
        if (name.startsWith("$$assgrp")) {
            // 判断核算维度设置是否叶子节点
            isLeaf = isAcctSetLeaf(account, name);
        }
        return isLeaf;
    }

	/**
	 * Entry-row variant: leaf level comes from the account or main cash-flow item on the current
	 * row of entryKey, then either the organization filter or the tree filter is applied.
	 */
	private void assgrpEntryFilter(BeforeF7SelectEvent e, IDataModel model, String basedataId, MainEntityType mainType, String name, String entryKey, String orgField, String orgFunc) {
		if (basedataId.equals("bos_org") || basedataId.equals("bos_adminorg")) {
			boolean isLeaf = getIsLeaf(name, basedataId, model, entryKey);
			long orgId = (long) model.getValue(orgField);
			setOrgFilter(e, orgId, basedataId, isLeaf, orgFunc);
		} else {
			if (!basedataId.equals("bd_admindivision")
					&& mainType.getFields().containsKey("parent")
					&& mainType.getFields().containsKey("isleaf")
					&& StringUtils.isNotEmpty(mainType.getFields().get("isleaf").getAlias())) {
				boolean isLeaf = getIsLeaf(name, basedataId, model, entryKey);
				setTreeBasedataFilter(e, isLeaf);
			}
		}
	}

	/**
	 * $$assgrp names read the row's account and the two cash-flow prefixes read the row's
	 * maincfitem; since "$$mcfassgrp" does not start with "$$assgrp" the branch order does not
	 * matter, and any other name returns false.
	 */
	private boolean getIsLeaf(String assgrpname, String basedataId, IDataModel m, String entryKey) {
		boolean isLeaf = false;
		if (assgrpname.startsWith("$$assgrp")) {
			int index = m.getEntryCurrentRowIndex(entryKey);
			DynamicObject acct = (DynamicObject) m.getValue("account",index);
			// 判断核算维度设置是否叶子节点
			isLeaf = isAcctSetLeaf(acct, assgrpname);
		}else if(assgrpname.startsWith("$$mcfassgrp") || assgrpname.startsWith("$$maincfassgrp")) {
			int index = m.getEntryCurrentRowIndex(entryKey);
			DynamicObject maincf = (DynamicObject) m.getValue("maincfitem",index);
			isLeaf = isCFSetLeaf(maincf,assgrpname);
        }
		return isLeaf;
	}

	/**
	 * Adds a single-currency bank filter using the currency from getCurrencyId and the header
	 * org_id and booktype_id; for forms getCurrencyId does not list, the currency id is 0.
	 */
	private void setFilterWithCur(BeforeF7SelectEvent e, IDataModel model, String basedataId, String entityId) {
		if (isBankAccount(basedataId)) {
			Long curId = getCurrencyId(model, entityId);
			List<Long> curIds = new ArrayList<>(1);
			curIds.add(curId);

            Long orgId = (Long) model.getValue("org_id");
            Long bookTypeId = (Long) model.getValue("booktype_id");
			setBankFilter(e, curIds, basedataId, orgId, bookTypeId);
		}
	}

	@SuppressWarnings("unchecked")
	private void addTemplateVoucherBankFilter(BeforeF7SelectEvent e, IDataModel model, String basedataId, String entityId, int rowIndex) {
		if (isBankAccount(basedataId)) {
			// Template vouchers keep the currency on the entry row and the book type in
			// bookstype_id rather than booktype_id.
			Long curId = (Long) model.getValue("currency_id", rowIndex);
			List<Long> curIds = new ArrayList<>(1);
			curIds.add(curId);
			Long orgId = (Long) model.getValue("org_id");
			Long bookTypeId = (Long) model.getValue("bookstype_id");
			setBankFilter(e, curIds, basedataId, orgId, bookTypeId);
		}
	}

	/**
	 * Bank filter for the designation form: the voucher ids, optional account id, org and book
	 * type come from the form's custom parameters, which are read from the view looked up by the
	 * model's page id, so the model must be a FormDataModel. Currencies of every loaded voucher
	 * entry are collected, with repeats kept.
	 */
	private void setDesignateFilterWithCur(BeforeF7SelectEvent e, IDataModel model, String basedataId, String entityId) {
		if (isBankAccount(basedataId)) {
			List<QFilter> qFilterList = new ArrayList<>(2);
			IFormView view = SessionManager.getCurrent().getView(((FormDataModel) model).getPageId());
			FormShowParameter parameter = view.getFormShowParameter();
			JSONArray voucherId = (JSONArray) parameter.getCustomParam("voucherid");
			qFilterList.add(new QFilter("id", "in", voucherId));
			String acctid = (String) parameter.getCustomParam("acctid");
			if(null != acctid) {
				// acctid arrives as a string and is optional; when present it limits the vouchers
				// to those with an entry on that account.
				qFilterList.add(new QFilter("entries.account", "in", Long.parseLong(acctid)));	
			}
			DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher",
					"entries.currency", qFilterList.toArray(new QFilter[0]));
			List<Long> curIds = new ArrayList<>(10);
			for (DynamicObject voucher : vouchers) {
				DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
				for (DynamicObject entry : entries) {
					curIds.add((Long) entry.getDynamicObject("currency").getPkValue());
				}
			}
			// org and booktype are passed as strings and must be numeric, since Long.parseLong
			// throws on anything else.
			Long orgId = Long.parseLong((String) parameter.getCustomParam("org"));
			Long bookTypeId = Long.parseLong((String) parameter.getCustomParam("booktype"));
			setBankFilter(e, curIds, basedataId, orgId, bookTypeId);
		}
	}

	/**
	 * Header-level forms read currency_id from the header; voucher forms read it from the current
	 * entry row; any other form gets 0.
	 */
	private Long getCurrencyId(IDataModel model, String entityId) {
		Long curId = 0L;
		switch(entityId) {
			case "gl_initbalance":
			case "gl_initacccurrent":
			case "gl_reciprocal_initlist":
			case "gl_initcashflowassgrp":
				curId = (Long)model.getValue("currency_id");
				break;
			case "gl_voucher":
			case "fah_subledger_tmp":
            case "gl_voucher_ajust":
			case "gl_voucher_cashflowedit":
				String entryEntity = "fah_subledger_tmp".equals(entityId) ? "entryentity" : "entries";
                int index = model.getEntryCurrentRowIndex(entryEntity);
                curId = (Long)model.getValue("currency_id", index);
				break;
			default:
				break;
		}
		return curId;
	}

	@SuppressWarnings("unchecked")
	protected void setTreeBasedataFilter(BeforeF7SelectEvent e, boolean isLeaf) {
		ListFilterParameter filterParameter = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		if (isLeaf) { // 末级 设置只能选择叶子节点
			qFilters.add(new QFilter("isleaf", "=", Boolean.TRUE));
		} else {// 非末级 设置可以选择父节点
			QFilterBuilder qFilterBuilder = QFilterBuilder.removeQFilter(qFilters, "isleaf");
			filterParameter.setQFilters(qFilterBuilder.getFilters());
		}
	}

	/**
	 * 末级时只能选末级视图的组织
	 *
	 * @param orgFunc 该字段可控制组织视图
	 */
	private void setOrgFilter(BeforeF7SelectEvent e, long orgId, String basedataId, boolean isLeaf, String orgFunc) {
        // With leaf level, bos_org is limited to leaf orgs of the view given by the org function,
        // defaulting to "15" when it is null or empty, and any other type to leaf orgs of view
        // "01". Separately, for bos_adminorg in an org that has a default "01" view, the currorg
        // application parameter decides whether sub-organizations are added as a further filter;
        // both filters can end up on the list.
        if (isLeaf) {
            if (basedataId.equals("bos_org")) {
                String func = orgFunc == null || "".equals(orgFunc) ? "15" : orgFunc;
                List<Long> ids = getLeafOrgId(func);
                ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
                list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            } else {
                List<Long> ids = getLeafOrgId("01");
                ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
                list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            }
        }
        // 如果核算类型是组织，且当前组织存在管理视图，需要判断参数设置
        if (basedataId.equals("bos_adminorg") && isAdminOrg(orgId)) {
            AppParam param = new AppParam("83bfebc8000017ac", "10", orgId, 0L);
            Object result = SystemParamServiceHelper.loadAppParameterFromCache(param, "currorg");
            if (null == result) {
                log.info("###获取控制组织参数：" + result);
            }

            // A missing parameter is treated as true, so sub-organizations are included by
            // default.
            boolean isCurrAndSub = null == result ? true : (boolean) result;
            // 当参数设置包含下级组织时，将下级组织也加入到过滤范围
            if (isCurrAndSub) {
                List<Long> orgs = OrgServiceHelper.getOrgAllSubIds(orgId, "01", true);
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", orgs));
            }
        }

    }

	/**
	 * 现金流量项目设置的核算维度是否是叶子节点.
	 * @param basedata 现金流量项目信息
	 * @param assgrpname 核算类型名称
	 * @return
	 */
	private boolean isCFSetLeaf(DynamicObject basedata, String assgrpname) {
		// The dimension key is the part after "__"; for example "$$mcfassgrp__f01" gives "f01".
		// Each assistentry row's dimension type is loaded from cache and the isdetail flag of the
		// first row whose flexfield matches is returned; false when none matches.
		DynamicObjectCollection checkitementry = basedata.getDynamicObjectCollection("assistentry");
		String flexField = assgrpname.split("__")[1];
		DynamicObject asst;
		for (DynamicObject obj : checkitementry) {
			long asstId = obj.getLong("asstypeid_id");
			asst = BusinessDataServiceHelper.loadSingleFromCache(asstId, EntityMetadataCache.getDataEntityType("bd_asstacttype"));
			if (flexField.equals(asst.getString("flexfield"))) {
				return obj.getBoolean("isdetail");
			}
		}
		return false;
	}
	
	/**
	 * 判断核算维度设置是否叶子节点.
	 * @param basedata 科目信息
	 * @param assgrpname 核算类型名称
	 * @return
	 */
	private boolean isAcctSetLeaf(DynamicObject basedata, String assgrpname) {
		// Same lookup as isCFSetLeaf, but over the account's checkitementry rows using
		// asstactitem_id.
		DynamicObjectCollection checkitementry = basedata.getDynamicObjectCollection("checkitementry");
		String flexField = assgrpname.split("__")[1];
		DynamicObject asst;
		for (DynamicObject obj : checkitementry) {
			long asstId = obj.getLong("asstactitem_id");
			asst = BusinessDataServiceHelper.loadSingleFromCache(asstId, EntityMetadataCache.getDataEntityType("bd_asstacttype"));
			if (flexField.equals(asst.getString("flexfield"))) {
				return obj.getBoolean("isdetail");
			}
		}
		return false;
	}

	/**
	 * 存在管理视图的创建组织
	 *
	 * @param orgId
	 * @return
	 */
	private boolean isAdminOrg(long orgId) {
		// True when the organization appears in the default view of tree type "01" of the
		// organization structure.
		QFilter filterOrgId = new QFilter("org.id", "=", orgId);
		QFilter filterTreeType = new QFilter("view.treetype", "=", "01");
		QFilter filterDefault = new QFilter("view.isdefault", "=", "1");

		QFilter[] filters = new QFilter[] {filterOrgId, filterTreeType, filterDefault};
		return QueryServiceHelper.exists("bos_org_structure", filters);
	}

	/**
	 * 获取所有末级组织
	 * 
	 * @return
	 */
	private List<Long> getLeafOrgId(String orgViewType) {
		// Collects the ids of organizations that are leaves in the default view of the given type;
		// the dataset is closed by try-with-resources, and the list is empty when none match.
		List<Long> ids = new ArrayList<Long>();
		QFilter fviewType = new QFilter("view.treetype", "=", orgViewType);
		QFilter fisleaf = new QFilter("isleaf", "=", "1");
		QFilter filterDefault = new QFilter("view.isdefault", "=", "1");
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryLeftOrg", "bos_org_structure", "org",
				new QFilter[] {fviewType, fisleaf, filterDefault}, null);) {
			for (Row r : ds) {
				ids.add(r.getLong("org"));
			}
		}
		return ids;
	}
	
	@Override
	public void createFlexControlMetas(final FlexControlMetaEvent e) {
		// After the parent's handling, sets visibility and required flags on the flex control's
		// dimension fields depending on the form.
		super.createFlexControlMetas(e);
		FlexEdit source = (FlexEdit)e.getSource();
		IFormView formView = source.getView();
		String entityId = formView.getEntityId();
		switch (entityId) {
		case "gl_reciprocal_initlist":
        case "gl_initacccurrent":
			// These two forms take the account from the header and hide every dimension whose
			// enaccheck is off, naming each as "$$" plus the field key plus "__" plus its
			// flexfield.
			Long accountId = (Long) formView.getModel().getValue("account_id");
			DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId,"bd_accountview");
			if (account == null) {
				break;
			}
			String key = source.getFieldKey();
			List<String> accheckFlexField = new ArrayList<String>();
			DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
			for(DynamicObject assistRow:assistEntry) {
				Boolean enaccheck = assistRow.getBoolean("enaccheck");
				String flexField = assistRow.getString("asstactitem.flexfield");
				flexField = "$$" + key + "__" + flexField;
				if (!enaccheck) {
					accheckFlexField.add(flexField);
				}
			}
			// setVisable is called even when the list is empty.
			e.setVisable(false, accheckFlexField);
			// 设置必录辅助项
			Map<Boolean, List<String>> mustInputType = getMustInput_Acct(accountId, key);
			if (mustInputType.containsKey(Boolean.FALSE)) {
				e.setMustInput(false, mustInputType.get(Boolean.FALSE));
			}
			if (mustInputType.containsKey(Boolean.TRUE)) {
				e.setMustInput(true, mustInputType.get(Boolean.TRUE));
			}
			break;
		case "gl_initbalance":
		case "gl_voucher":
		case "fah_subledger_tmp":
		case "gl_voucher_ajust":
			key = source.getFieldKey();
			// mcfassgrp uses the header maincf_id and assgrp uses the account on the current entry
			// row; a zero id returns early and leaves the flags as the parent set them.
			if("mcfassgrp".equals(key)) {
				Long maincfId = (Long) formView.getModel().getValue("maincf_id");
				if (maincfId == 0) {
					return;
				}
				Map<Boolean, List<String>> mustInput = getMustInput_Maincf(maincfId, key);
				if (mustInput.containsKey(Boolean.FALSE)) {
					e.setMustInput(false, mustInput.get(Boolean.FALSE));
				}
				if (mustInput.containsKey(Boolean.TRUE)) {
					e.setMustInput(true, mustInput.get(Boolean.TRUE));
				}
			} else if("assgrp".equals(key)){
				String entryEntity = "fah_subledger_tmp".equals(entityId) ? "entryentity" : "entries";
                int entryCurrentRowIndex = formView.getModel().getEntryCurrentRowIndex(entryEntity);
				accountId = (Long) formView.getModel().getValue("account_id", entryCurrentRowIndex);
				if (accountId == 0) {
					return;
				}
				Map<Boolean, List<String>> mustInput = getMustInput_Acct(accountId, key);
				if (mustInput.containsKey(Boolean.FALSE)) {
					e.setMustInput(false, mustInput.get(Boolean.FALSE));
				}
				if (mustInput.containsKey(Boolean.TRUE)) {
					e.setMustInput(true, mustInput.get(Boolean.TRUE));
				}
			}
			break;
        case "gl_voucher_cashflowedit":
            key = source.getFieldKey();
            if ("maincfassgrp".equals(key)) {
                Long maincfId = (Long) formView.getModel().getValue("maincfitem_id");
                if (maincfId == 0) {
                    return;
                }
                Map<Boolean, List<String>> mustInput = getMustInput_Maincf(maincfId, key);
                if (mustInput.containsKey(Boolean.FALSE)) {
                    e.setMustInput(false, mustInput.get(Boolean.FALSE));
                }
                if (mustInput.containsKey(Boolean.TRUE)) {
                    e.setMustInput(true, mustInput.get(Boolean.TRUE));
                }
            }
            break;
		case "gl_accdesignate_assgrp":
			key = source.getFieldKey();
			// No zero check here; an id with no cash-flow item yields an empty map, so nothing is
			// set.
			long maincfId = (Long) formView.getModel().getValue("maincf_id");
			Map<Boolean, List<String>> mustInput = getMustInput_Maincf(maincfId, key);
			if (mustInput.containsKey(Boolean.FALSE)) {
				e.setMustInput(false, mustInput.get(Boolean.FALSE));
			}
			if (mustInput.containsKey(Boolean.TRUE)) {
				e.setMustInput(true, mustInput.get(Boolean.TRUE));
			}
			break;
		case "gl_initcashflowassgrp": // 期初现金流量项目
			// Reads the header cash-flow item from cfitem_id.
			setMustInput(e, "cfitem_id");
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * @param e
	 * @param keyAssgrp 主表中的核算维度字段
	 */
	private void setMustInput(FlexControlMetaEvent e, String keyAssgrp) {
		// Marks dimension fields required or optional from the cash-flow item whose id is in the
		// header field keyAssgrp.
		FlexEdit source = (FlexEdit)e.getSource();
		String key = source.getFieldKey();
		IFormView formView = source.getView();
		long maincfId = (Long) formView.getModel().getValue(keyAssgrp);
		Map<Boolean, List<String>> mustInput = getMustInput_Maincf(maincfId, key);
		if (mustInput.containsKey(Boolean.FALSE)) {
			e.setMustInput(false, mustInput.get(Boolean.FALSE));
		}
		if (mustInput.containsKey(Boolean.TRUE)) {
			e.setMustInput(true, mustInput.get(Boolean.TRUE));
		}
	}

	/**
	 * @param maincfId
	 * @param flexkey assgrp/mcfassgrp
	 * @return
	 */
	private Map<Boolean, List<String>> getMustInput_Maincf(final long maincfId, String flexkey) {
		// As in getMustInput_Acct, a missing cash-flow item gives an empty map.
		DynamicObject maincf = BusinessDataServiceHelper.loadSingleFromCache(maincfId, "gl_cashflowitem");
		if (maincf == null) {
			return Collections.emptyMap();
		}
		DynamicObjectCollection assistEntry = maincf.getDynamicObjectCollection("assistentry");
		// Groups the item's dimension rows by isrequire into full property names; for example
		// flexfields a (required) and b (optional) with flexkey mcfassgrp give {true:
		// ["$$mcfassgrp__a"], false: ["$$mcfassgrp__b"]}.
		return assistEntry.stream().collect(
				Collectors.groupingBy(x -> x.getBoolean("isrequire"), Collectors.mapping(x -> "$$" + flexkey + "__" + x.getString("asstypeid.flexfield"), Collectors.toList())));
	}
	
	/**
	 * @param acctId
	 * @param flexkey assgrp/mcfassgrp
	 * @return
	 */
	private Map<Boolean, List<String>> getMustInput_Acct(final long acctId, String flexkey) {
		DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(acctId,"bd_accountview");
		if (account == null) {
			return Collections.emptyMap();
		}
		DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
		// Same grouping as getMustInput_Maincf, over the account's checkitementry rows and their
		// asstactitem flexfield.
		return assistEntry.stream().collect(Collectors.groupingBy(x -> x.getBoolean("isrequire"),
				Collectors.mapping(x -> "$$" + flexkey + "__" + x.getString("asstactitem.flexfield"), Collectors.toList())));
	}
	
	@Override
	public void afterGridBindData(final GridFlexBindDataEvent e) {
		// After grid binding on voucher forms, marks each row's required dimensions from that
		// row's account; the form id comes from the show parameter, not the entity id.
		EntryGrid eg = (EntryGrid) e.getSource();
		String formId = eg.getView().getFormShowParameter().getFormId();
		switch (formId) {
		case "gl_voucher":
		case "fah_subledger_tmp":
		case "gl_voucher_ajust":
			String entryEntity = "fah_subledger_tmp".equals(formId) ? "entryentity" : "entries";
			DynamicObjectCollection col = eg.getView().getModel().getDataEntity(true).getDynamicObjectCollection(entryEntity);
			List<String> flexField = null;
			int row = 0;
			// The id-to-flexfield map is built once per call and reused for every row.
			Map<Long,String> map = resovleFlex();
			for (DynamicObject obj : col) {
				DynamicObject acct = obj.getDynamicObject("account");
				if (null != acct && acct.getBoolean("isassist")) {
					flexField = new ArrayList<>(8);
					// 启用辅助核算
					DynamicObjectCollection assCol = acct.getDynamicObjectCollection("checkitementry");
					for (DynamicObject ass : assCol) {
						if (ass.getBoolean("isrequire")) {
							// Dimension type ids with no entry in the map are skipped rather than
							// producing a name.
							String field = map.get(ass.getLong("asstactitem_id"));
							if(field != null) {
								flexField.add("$$assgrp__" + field);
							}
						}
					}
					// row counts position in the collection and is advanced for every row, so
					// flags land on the matching grid row; rows without an assist-enabled account
					// get no call.
					e.setFlexMustInput(true, flexField, row++);
				} else {
					row++;
				}
			}
			break;
		default:
			break;
		}
	}
	
	private Map<Long,String> resovleFlex(){
		// Inverts FlexUtils' flexfield map so that the Long value becomes the key and the String
		// key the value, keeping the later entry when two share an id. The result is held in
		// ThreadCache under a fixed key, so the map is built once per thread cache.
		return (Map<Long, String>) ThreadCache.get(
				"FlexBasedataServiceImpl_resovleFlex", 
				() -> FlexUtils.getAllFlexFieldIdMap().entrySet().stream()
				.collect(Collectors.toMap(
								Map.Entry::getValue, 
								Map.Entry::getKey,
								(o,n) -> n)));
	}
	
}
