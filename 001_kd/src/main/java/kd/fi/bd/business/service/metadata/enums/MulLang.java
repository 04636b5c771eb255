/*
 * Constant names appear verbatim in resource file names, for example x_zh_TW.dym.
 */
package kd.fi.bd.business.service.metadata.enums;

/**
 * <p> 元数据资源文件的语言
 */
public enum MulLang {

    zh_CN,

    en_US,

    zh_TW
}
