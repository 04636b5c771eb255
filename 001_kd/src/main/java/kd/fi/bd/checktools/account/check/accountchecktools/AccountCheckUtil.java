/*
 * Helpers for account checks: uploading an error workbook to get a download link, reading a repair
 * flag from a view's page cache, and expanding an org into its subordinate orgs.
 */
package kd.fi.bd.checktools.account.check.accountchecktools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.fi.bd.util.POIUtils;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class AccountCheckUtil {

    private static final Log logger = LogFactory.getLog(AccountCheckUtil.class);

    protected static final DBRoute DB_ROUTE = DBRoute.of("fi");

    /**
     * 上传 excel 文件并返回下载地址，失败时返回空
     */
    public static Optional<String> downLoadErrorData(IFormView view, SXSSFWorkbook wb, String fileName) {
        RequestContext ctx = RequestContext.get();
        // A random UUID in the export path keeps repeated exports of the same file name apart.
        String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), view.getServiceAppId(view.getPageId()),
                UUID.randomUUID().toString(), fileName);
        try {
            // 上传附件
            String downUrl = POIUtils.getAttachmentDownloadUrl(wb, fileName, path);
            // 追加配置
            downUrl += "&fId=" + view.getEntityId() + "&appId=" + view.getServiceAppId(view.getPageId());
            return Optional.of(downUrl);
        } catch (IOException ioException) {
            // On an upload failure only the message is logged, at info level, and the empty result
            // follows.
            logger.info("upload excel error : {}", ioException.getMessage());

        }
        return Optional.empty();
    }


    public static boolean checkToRepair(IFormView view) {
        // A null view gives false; otherwise the cache entry keyed by the page id is parsed, so a
        // missing entry or any text other than "true" also gives false.
        return Objects.isNull(view) ? false : Boolean.parseBoolean(view.getPageCache().get(view.getPageId()));
    }


    public static Set<Long> getSelectOrgs(long accountTableOrgId) {
        List<Long> selectOrgs = new ArrayList<>(8);
        selectOrgs.add(accountTableOrgId);
        // The HashSet drops any repeated ids from the service's result.
        return new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs("10", selectOrgs, true));
    }

}
