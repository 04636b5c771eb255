// Stand-in for the host platform's StyleCss.
package kd.bos.form;

public class StyleCss {
}
