/*
 * Builds classpath paths for one form's entity and form resources in each language. A path is
 * metadata/ + dir + formNumber + _ + language + extension. For example, formNumber x with an empty
 * dir and en_US yields metadata/x_en_US.dym and metadata/x_en_US.dymx.
 */
package kd.fi.bd.business.service.metadata;

import kd.fi.bd.business.service.metadata.enums.MulLang;

/**
 * <p> 资源目录 resources/metadata 下的元数据文件：每种语言一份实体元数据(.dym)和表单元数据(.dymx)
 * <p> 例：resources/metadata/grp/gl_voucher_mc_zh_CN.dym
 */
public class MetadataFile {

    private final String formNumber;
    private final MulLang[] langs;
    private final String dir;

    public MetadataFile(String formNumber, MulLang[] langs) {
        this(formNumber, langs, "");
    }

    /**
     * @param dir metadata 下的子目录，以 / 结尾
     */
    public MetadataFile(String formNumber, MulLang[] langs, String dir) {
        this.formNumber = formNumber;
        this.langs = langs;
        // A null dir becomes empty, so paths never contain the text null. dir is concatenated as
        // given, so a dir lacking the trailing slash merges into the file name.
        this.dir = dir == null ? "" : dir;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public MulLang[] getLangs() {
        return langs;
    }

    public String getDir() {
        return dir;
    }

    public String getEntityResourcePath(MulLang lang) {
        return "metadata/" + dir + formNumber + "_" + lang.name() + ".dym";
    }

    public String getFormResourcePath(MulLang lang) {
        return "metadata/" + dir + formNumber + "_" + lang.name() + ".dymx";
    }
}
