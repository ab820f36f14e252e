// Stand-in for the host platform's open style of a shown form: show type, target container, style.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    private String targetKey;

    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
