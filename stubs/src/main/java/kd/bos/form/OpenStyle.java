// Stand-in for the host platform: how and where a form is opened (display-only; not kept here).
package kd.bos.form;

public class OpenStyle {

    public void setShowType(ShowType showType) {
    }

    public void setTargetKey(String targetKey) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
