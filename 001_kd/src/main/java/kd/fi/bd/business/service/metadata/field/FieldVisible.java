/*
 * Modification that targets the Visible child of one field control in form metadata, under FieldAp
 * or EntryFieldAp. The value is the chosen states' codes joined by commas; for example,
 * create(FieldAp, "amt", NEW, EDIT) targets //FieldAp[Key='amt']/Visible with the value new,edit.
 */
package kd.fi.bd.business.service.metadata.field;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.fi.bd.business.service.metadata.enums.FormAp;
import kd.fi.bd.business.service.metadata.utils.XMLModifyArg;

/**
 * <p> 字段可见性调整：把表单元数据中标识为 key 的字段控件的 Visible 设为给定的表单状态
 */
public class FieldVisible implements XMLModifyArg {

    /**
     * 字段可见的表单状态
     */
    public enum Visible {
        INIT("init"),
        NEW("new"),
        EDIT("edit"),
        VIEW("view"),
        SUBMIT("submit"),
        AUDIT("audit");

        /**
         * Lowercase text written into the Visible node.
         */
        private final String code;

        Visible(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private final FormAp formAp;
    private final String key;
    private final Visible[] visibles;

    private FieldVisible(FormAp formAp, String key, Visible[] visibles) {
        this.formAp = formAp;
        this.key = key;
        this.visibles = visibles;
    }

    public static FieldVisible create(FormAp formAp, String key, Visible... visibles) {
        return new FieldVisible(formAp, key, visibles);
    }

    @Override
    public String getXpath() {
        return "//" + formAp.name() + "[Key='" + key + "']/Visible";
    }

    /**
     * Calling create with no states gives an empty array, which also joins to an empty string.
     */
    @Override
    public String getValue() {
        // 无状态时为空串，即不可见
        return visibles == null ? "" : Arrays.stream(visibles).map(Visible::getCode).collect(Collectors.joining(","));
    }

    @Override
    public String toString() {
        return "FieldVisible{" + formAp + ", key=" + key + ", visible=" + getValue() + '}';
    }
}
