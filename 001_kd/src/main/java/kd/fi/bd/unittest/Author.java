/*
 * Enumerates the values the GLTest annotation's author element can take.
 */
package kd.fi.bd.unittest;

public enum Author {
    EMPTY,
    GG_BONG,
    YANG_JIA_YUAN,
    JAY_YANG,
    ZUZHENG_LI,
    Liujian,
    YUXIAN_CAI,
    JINRONG_YAO,
    JIAN_LI,
    JUNFEI_LI,
    XU_PAN,
    RUIFEI_WANG,
    HUGO,
    XIULU_LI,
    ROBIN_CHEN;
}
