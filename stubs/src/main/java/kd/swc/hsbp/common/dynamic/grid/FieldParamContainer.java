// Stand-in for the maker's parameters of a dynamically built grid column.
package kd.swc.hsbp.common.dynamic.grid;

import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class FieldParamContainer {

    protected String key;
    protected String name;
    protected boolean hyperlink;
    protected String backColor;
    protected String lock;
    protected EntityMetadata entityMetadata;
    protected String width;
    protected Features features;
    protected String textAlign;
    protected Boolean mustInput;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }
}
