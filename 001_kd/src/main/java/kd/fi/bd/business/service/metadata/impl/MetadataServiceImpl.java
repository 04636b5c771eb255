/*
 * Loads form metadata from classpath XML resources, edits it through XPath-targeted node updates
 * and records it as deployed. loadMetadataFromResource builds one ResourceDeployMetadata per
 * language, holding an entity document and a form document. modify applies each accepting param to
 * each document in place. deployMetadata stores the serialized XML in a static map and adds the
 * fields that have database names to the extended entity type. The last two accept only objects
 * loaded here, so calls run load, then modify, then deploy.
 */
package kd.fi.bd.business.service.metadata.impl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.fi.bd.business.service.metadata.IMetadataService;
import kd.fi.bd.business.service.metadata.IModifyParam;
import kd.fi.bd.business.service.metadata.MetadataFile;
import kd.fi.bd.business.service.metadata.enums.FieldType;
import kd.fi.bd.business.service.metadata.enums.MulLang;
import kd.fi.bd.business.service.metadata.utils.XMLUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * <p> 元数据服务：资源文件中的元数据以 xml 文档读入，按参数修改节点后部署
 */
public class MetadataServiceImpl implements IMetadataService {
    private static final Log LOG = LogFactory.getLog(MetadataServiceImpl.class);

    /**
     * 已部署的元数据 xml，key: 资源路径
     */
    private static final Map<String, String> DEPLOYED = new ConcurrentHashMap<>(16);

    @Override
    public boolean containsDbProperty(String entityNumber, String propertyName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // An entity the cache does not return reports no property rather than failing.
        if (entityType == null) {
            return false;
        }
        // A missing name yields null, which makes the result false.
        IDataEntityProperty property = entityType.getAllFields().get(propertyName);
        // 没有数据库字段名的属性不落库
        return property != null && !StringUtils.isBlank(property.getAlias());
    }

    @Override
    public List<DeployMetadata> loadMetadataFromResource(MetadataFile metadataFile) {
        // Presized to the language count; each language adds one element, in getLangs order.
        List<DeployMetadata> result = new ArrayList<>(metadataFile.getLangs().length);
        for (MulLang lang : metadataFile.getLangs()) {
            ResourceDeployMetadata deployMetadata = new ResourceDeployMetadata(metadataFile.getFormNumber(), lang);
            String entityPath = metadataFile.getEntityResourcePath(lang);
            // The entity document is added before the form document, so getMetas lists entity then
            // form. A missing resource aborts the whole load with IllegalArgumentException.
            deployMetadata.add(new DesignEntityMeta(), entityPath, readDocument(entityPath));
            String formPath = metadataFile.getFormResourcePath(lang);
            deployMetadata.add(new DesignFormMeta(), formPath, readDocument(formPath));
            result.add(deployMetadata);
        }
        return result;
    }

    @Override
    public void modify(DeployMetadata deployMetadata, IModifyParam... params) {
        // Rejects metadata not built by loadMetadataFromResource here with
        // IllegalArgumentException.
        ResourceDeployMetadata resourceMeta = cast(deployMetadata);
        for (DesignMetaXml metaXml : resourceMeta.getMetas()) {
            for (IModifyParam param : params) {
                // Each param decides per design meta; a param accepting only entity metadata
                // leaves the form document untouched. Edits change the held document in place, so
                // they show up at deploy.
                if (param.modifiable(metaXml.meta)) {
                    XMLUtil.updateNodeValue(metaXml.doc, param.getModifyArgs());
                }
            }
        }
    }

    @Override
    public void deployMetadata(List<DeployMetadata> deployMetadata) {
        for (DeployMetadata meta : deployMetadata) {
            ResourceDeployMetadata resourceMeta = cast(meta);
            for (DesignMetaXml metaXml : resourceMeta.getMetas()) {
                try {
                    // Stores the current XML text under its resource path, and a repeated deploy
                    // of the same path replaces it. A serialization IOException is rethrown
                    // unchecked, after earlier documents have already been recorded.
                    DEPLOYED.put(metaXml.path, XMLUtil.xmlToString(metaXml.doc));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // Only entity documents add properties; form documents are only recorded.
                if (metaXml.meta instanceof DesignEntityMeta) {
                    addFields(resourceMeta.formNumber, metaXml.doc);
                }
            }
            LOG.info("metadata deployed: " + resourceMeta.formNumber + "_" + resourceMeta.lang);
        }
    }

    /**
     * 部署的实体元数据中有数据库字段名的字段加入所扩展实体（表单 xxx_mc 扩展实体 xxx）的实体类型
     */
    private static void addFields(String formNumber, Document doc) {
        // Strips the _mc suffix, so gl_voucher_mc extends gl_voucher; a name without the suffix is
        // used as it is.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(StringUtils.removeEnd(formNumber, "_mc"));
        // Selects every element, at any depth, whose FieldName child has non-empty text.
        for (Node node : doc.selectNodes("//*[FieldName!='']")) {
            Element field = (Element) node;
            // CurrencyField elements become Long properties, and every other matched element
            // becomes BigDecimal whatever its name.
            Class<?> type = FieldType.CurrencyField.name().equals(field.getName()) ? Long.class : BigDecimal.class;
            DynamicSimpleProperty property = new DynamicSimpleProperty(field.elementText("Key"), type, null);
            // The alias carries the database column name, which is what containsDbProperty checks
            // for later.
            property.setAlias(field.elementText("FieldName"));
            entityType.addProperty(property);
        }
    }

    private static ResourceDeployMetadata cast(DeployMetadata deployMetadata) {
        // Only this class's inner type carries the documents and paths that modify and deploy work
        // on.
        if (!(deployMetadata instanceof ResourceDeployMetadata)) {
            throw new IllegalArgumentException("metadata not loaded by MetadataServiceImpl: " + deployMetadata);
        }
        return (ResourceDeployMetadata) deployMetadata;
    }

    private Document readDocument(String path) {
        // Resolved through this class's loader from the classpath root, which is why paths begin
        // with metadata/.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(path)) {
            if (inputStream == null) {
                throw new IllegalArgumentException("not find metadata: " + path);
            }
            // Read as UTF-8 text and then parsed. The stream closes through try-with-resources,
            // and IO or parse errors are wrapped unchecked.
            return XMLUtil.parseString(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
        } catch (IOException | DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 一份设计元数据及其 xml 文档
     */
    private static class DesignMetaXml {
        private final AbstractDesignMeta meta;
        /**
         * Classpath resource path, also used as the key in DEPLOYED.
         */
        private final String path;
        private final Document doc;

        DesignMetaXml(AbstractDesignMeta meta, String path, Document doc) {
            this.meta = meta;
            this.path = path;
            this.doc = doc;
        }
    }

    /**
     * 从资源文件读入的一种语言的部署元数据
     */
    private static class ResourceDeployMetadata extends DeployMetadata {
        private final String formNumber;
        /**
         * Kept together with formNumber for the deploy log line and for finding the extended
         * entity.
         */
        private final MulLang lang;
        /**
         * Holds the entity document and then the form document, as added during loading.
         */
        private final List<DesignMetaXml> metas = new ArrayList<>(2);

        ResourceDeployMetadata(String formNumber, MulLang lang) {
            this.formNumber = formNumber;
            this.lang = lang;
        }

        void add(AbstractDesignMeta meta, String path, Document doc) {
            metas.add(new DesignMetaXml(meta, path, doc));
        }

        List<DesignMetaXml> getMetas() {
            return metas;
        }
    }
}
