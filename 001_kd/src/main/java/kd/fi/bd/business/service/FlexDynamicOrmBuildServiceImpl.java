/*
 * Builds the ORM pieces needed to filter and select assist (flex) dimension values on an entity
 * query. Each method clones the entity's main type from the metadata cache. For every
 * AssistFilterEntry it adds one BasedataProp whose complex type is a fresh clone of gl_assist_txt
 * (manual assists) or gl_assist_bd, then builds a join QFilter on that property and a select
 * expression for its assval. The first method attaches the properties to the main entity; the
 * second attaches them to the "entries" entry entity under a caller-supplied alias. The modified
 * type, filters and select fields come back together in one FlexDynamicOrmVO, because the join and
 * select paths only resolve against that returned type.
 */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.exception.BOSException;
import kd.fi.bd.interfaces.service.IFlexDynamicOrmBuildService;

/**
 * <p>构建核算维度 - ORM 对象构建策略</p>
 *
 */
public class FlexDynamicOrmBuildServiceImpl implements IFlexDynamicOrmBuildService {
    /**
     * Property names on the main entity are this prefix plus the entry's property, e.g. property
     * "dept" gives "assgrp_dept".
     */
    private static final String PREFIX_ASSGRP = "assgrp_";
    private static final String ENTRIES = "entries";
    private static final String PREFIX_EASSGRP = "eassgrp_";
    /**
     * The name set on an entry-entity property has no "entries." part, but query paths must go
     * through the entry entity, so filters and selects use this longer prefix.
     */
    private static final String PREFIX_EASSGRP_ALIAS = ENTRIES + "." + PREFIX_EASSGRP;
    /**
     * Metadata number of the assist type used for non-manual entries; each entry gets its own
     * clone of it.
     */
    private static final String GL_ASSIST_BD = "gl_assist_bd";
    /**
     * Metadata number of the assist type used when entry.isManualAssist() is true.
     */
    private static final String GL_ASSIST_TXT = "gl_assist_txt";


    /**
     * The join type is chosen as follows. FORCE_INNER gives an INNER join and FORCE_LEFT gives a
     * LEFT join; in both cases the assval in-filter is added unless the entry queries all, and
     * isQueryZero is ignored. Otherwise: queryAll gives a LEFT join with no value filter;
     * queryZero gives a LEFT join plus an outer assval is-null filter; any other entry gives an
     * INNER join with the in-filter.
     */
    @Override
    public FlexDynamicOrmVO buildDynamicORMAssistOnEntity(final String entity, final Collection<AssistFilterEntry> assistFilterEntries
            , final OrmJoinType ormJoinType, boolean isUseFlexPropAsAlias) {
        try {
            // A CloneNotSupportedException from this clone or the per-entry clones is rethrown as
            // BOSException.
            MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entity).clone();
            List<QFilter> qFilters = new ArrayList<>(assistFilterEntries.size());
            List<String> selectFields = new ArrayList<>(assistFilterEntries.size());
            int index = 0;
            for (AssistFilterEntry entry : assistFilterEntries) {
                // A new clone is taken for each entry, so each added property gets its own complex
                // type whose id alias can be set on its own.
                DynamicObjectType type = entry.isManualAssist()
                        ? (DynamicObjectType) (EntityMetadataCache.getDataEntityType(GL_ASSIST_TXT).clone())
                        : (DynamicObjectType) (EntityMetadataCache.getDataEntityType(GL_ASSIST_BD).clone());

                BasedataProp prop = new BasedataProp();
                // Every property added here shares the column alias fassgrpid; the joined rows for
                // each property are told apart only by the asstype condition built below.
                prop.setAlias("fassgrpid");
                prop.setName(PREFIX_ASSGRP + entry.getProperty());
                prop.setComplexType(type);
                // The assist type's "id" property must be a LongProp, or this cast throws; its
                // alias is bound to column fid.
                final LongProp numProp = (LongProp) type.getProperties().get("id");
                numProp.setAlias("fid");
                mainEntityType.addProperty(prop);


                String flexField = PREFIX_ASSGRP + entry.getProperty();
                // Every join, whatever its type, starts from asstype equal to the entry's
                // property, so each joined property only matches rows of its own dimension.
                QFilter joinOnFilter = new QFilter(flexField + ".asstype", "=", entry.getProperty());
                ORMHint.JoinHint joinHint;

                if (ormJoinType == OrmJoinType.FORCE_INNER) {
                    joinHint = ORMHint.JoinHint.INNER;
                    if (!entry.isQueryAll()) {
                        joinOnFilter.and(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
                    }
                } else if (ormJoinType == OrmJoinType.FORCE_LEFT) {
                    joinHint = ORMHint.JoinHint.LEFT;
                    if (!entry.isQueryAll()) {
                        joinOnFilter.and(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
                    }
                } else {
                    // join type decided by the entry's query options

                    if (entry.isQueryAll()) {
                        // 全部（left join）
                        joinHint = ORMHint.JoinHint.LEFT;
                    } else if (entry.isQueryZero()) {
                        // 含零余额（left join + is null filter）
                        joinHint = ORMHint.JoinHint.LEFT;
                        // This goes into the outer filter list, not the join condition. The join
                        // therefore matches any value of this asstype, and the is-null test keeps
                        // rows whose joined assval is null, such as rows the LEFT join found no
                        // match for.
                        qFilters.add(QFilter.isNull(flexField + ".assval"));
                    } else {
                        // 不含零余额（inner join）
                        joinHint = ORMHint.JoinHint.INNER;
                        joinOnFilter.and(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
                    }

                }
                // The join filter is appended after any is-null filter for the same entry, so
                // qFilters can hold one or two filters per entry.
                qFilters.add(QFilter.join(flexField, flexField + ".hg", joinOnFilter, joinHint, false));
                if (isUseFlexPropAsAlias) {
                    // With aliases taken from the property, two entries with the same property
                    // would give duplicate column aliases.
                    selectFields.add(String.format("%s.assval %s", flexField, entry.getProperty()));
                } else {
                    // Aliases are numbered by position, e.g. three entries give "assval",
                    // "assval1", "assval2".
                    selectFields.add(String.format("%s.assval assval%s", flexField, (index == 0 ? "" : index)));
                }
                // The index advances in both alias modes but is only read in the numbered mode.
                index++;
            }

            // The returned type is the modified clone; the filters and selects refer to the
            // properties added to it.
            return FlexDynamicOrmVO.of(mainEntityType, qFilters, selectFields);
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }
    }

    /**
     * Same join-type rules as buildDynamicORMAssistOnEntity, but the properties go onto the
     * "entries" entry entity, take flexFieldKey as their column alias, and are referenced through
     * "entries.eassgrp_" paths.
     */
    @Override
    public FlexDynamicOrmVO buildDynamicORMAssistOnEntryEntity(final String entity, final Collection<AssistFilterEntry> assistFilterEntries
            , final OrmJoinType ormJoinType, boolean isUseFlexPropAsAlias, final String flexFieldKey) {
        try {
            MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entity).clone();
            // The entity must have an entry entity keyed "entries"; the properties added below go
            // onto this type, which is reached through the cloned main type.
            EntityType entriesType = (EntityType) mainEntityType.getAllEntities().get(ENTRIES);
            List<QFilter> qFilters = new ArrayList<>(assistFilterEntries.size());
            List<String> selectFields = new ArrayList<>(assistFilterEntries.size());
            int index = 0;
            for (AssistFilterEntry entry : assistFilterEntries) {
                DynamicObjectType type = entry.isManualAssist()
                        ? (DynamicObjectType) (EntityMetadataCache.getDataEntityType(GL_ASSIST_TXT).clone())
                        : (DynamicObjectType) (EntityMetadataCache.getDataEntityType(GL_ASSIST_BD).clone());

                BasedataProp prop = new BasedataProp();
                // All properties share the caller's column alias, so flexFieldKey must name the
                // entry-table column holding the assist group id.
                prop.setAlias(flexFieldKey);
                prop.setName(PREFIX_EASSGRP + entry.getProperty());
                prop.setComplexType(type);
                final LongProp numProp = (LongProp) type.getProperties().get("id");
                numProp.setAlias("fid");
                // The property is added to the entry entity, so its short name
                // "eassgrp_<property>" only resolves under the "entries." path built next.
                entriesType.addProperty(prop);


                // For example, property "dept" gives "entries.eassgrp_dept", and the filters below
                // read "entries.eassgrp_dept.asstype" and ".assval".
                String flexField = PREFIX_EASSGRP_ALIAS + entry.getProperty();
                QFilter joinOnFilter = new QFilter(flexField + ".asstype", "=", entry.getProperty());
                ORMHint.JoinHint joinHint;

                if (ormJoinType == OrmJoinType.FORCE_INNER) {
                    joinHint = ORMHint.JoinHint.INNER;
                    if (!entry.isQueryAll()) {
                        joinOnFilter.and(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
                    }
                } else if (ormJoinType == OrmJoinType.FORCE_LEFT) {
                    joinHint = ORMHint.JoinHint.LEFT;
                    if (!entry.isQueryAll()) {
                        joinOnFilter.and(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
                    }
                } else {
                    // join type decided by the entry's query options

                    if (entry.isQueryAll()) {
                        // 全部（left join）
                        joinHint = ORMHint.JoinHint.LEFT;
                    } else if (entry.isQueryZero()) {
                        // 含零余额（left join + is null filter）
                        joinHint = ORMHint.JoinHint.LEFT;
                        // As in the main-entity method, this outer is-null filter keeps rows whose
                        // joined assval is null, and it precedes this entry's join filter in the
                        // list.
                        qFilters.add(QFilter.isNull(flexField + ".assval"));
                    } else {
                        // 不含零余额（inner join）
                        joinHint = ORMHint.JoinHint.INNER;
                        joinOnFilter.and(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
                    }

                }
                // The join is declared on the entry-level path, so the query joins per entry row
                // rather than per header row.
                qFilters.add(QFilter.join(flexField, flexField + ".hg", joinOnFilter, joinHint, false));
                if (isUseFlexPropAsAlias) {
                    selectFields.add(String.format("%s.assval %s", flexField, entry.getProperty()));
                } else {
                    // Numbered aliases restart at "assval" for each call, as in the main-entity
                    // method.
                    selectFields.add(String.format("%s.assval assval%s", flexField, (index == 0 ? "" : index)));
                }
                index++;
            }

            // The main type is returned, carrying the entries type that now holds the added
            // properties.
            return FlexDynamicOrmVO.of(mainEntityType, qFilters, selectFields);
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }
    }

}
