/*
 * Builds the field containers that describe entry-grid columns for the business-data add and edit
 * form, and walks trees of form controls. createContainer picks one of the typed builders from a
 * data-type code. Every builder reads its settings from the same caller-supplied map. The shared
 * settings are key, name, lock, width, textAlign and an optional mustInput, and each builder then
 * adds the settings of its own type. createContainer writes textAlign into that map before it
 * dispatches, so the map must be mutable. The control helpers search for a control by key, either
 * at the top level or through nested containers, and push a form view down a control tree.
 */
package kd.swc.hpdi.business.helper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.entity.Features;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.xdb.util.Pair;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hsbp.common.dynamic.grid.AmountFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.BasedataFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.BooleanParamContainer;
import kd.swc.hsbp.common.dynamic.grid.ComboFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DecimalFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.FieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 业务数据新增编辑的分录字段构造帮助类
 */
public class BizDataBillEntryGridHelper implements BizDataBillConstants {

    /**
     * Looks only at the top-level list and never descends into containers. It returns the position
     * of the first control whose key equals key, or -1 if none does. StringUtils.equals treats two
     * nulls as equal, so a null key matches a control that has a null key.
     */
    public static int findControlIndex(List<Control> controls, String key) {
        int index = -1;
        for (int i = 0; i < controls.size(); i++) {
            String target = controls.get(i).getKey();
            if (StringUtils.equals(target, key)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Searches depth-first in list order and goes into each Container's items before it moves to
     * the next sibling. The first match wins, so when keys repeat, a nested control can be
     * returned ahead of a later top-level one.
     */
    public static Control findControl(List<Control> controls, String key) {
        for (Control control : controls) {
            String target = control.getKey();
            if (StringUtils.equals(target, key)) {
                return control;
            } else {
                // Only a control whose own key did not match is descended into. A matching
                // container is returned as it is.
                if (control instanceof Container) {
                    Control subResult = findControl(((Container) control).getItems(), key);
                    // A null result from a subtree means the search continues with the next
                    // sibling instead of ending.
                    if (subResult != null) {
                        return subResult;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets the view on every control in the tree, containers included, before their children are
     * visited. A null or empty list at any level ends that branch.
     */
    public static void setControlView(List<Control> controls, IFormView view) {
        if (CollectionUtils.isEmpty(controls)) {
            return;
        }
        for (Control control : controls) {
            control.setView(view);
            if (control instanceof Container) {
                setControlView(((Container) control).getItems(), view);
            }
        }
    }

    /**
     * 后台生成分录字段容器
     */
    public static FieldParamContainer createContainer(String dataType, EntityMetadata entityMetadata,
                                                      Map<String, Object> containerMap) {
        // Every builder reads textAlign back out of containerMap, so the default goes into the map
        // before dispatch. The caller's map keeps whatever value was written last.
        String textAlign = "left";
        containerMap.put("textAlign", textAlign);
        FieldParamContainer fieldParamContainer = null;
        // A null dataType makes the string switch throw a NullPointerException. An unrecognised
        // code falls to default and the method returns null.
        switch (dataType) {
            case "1030_S":
                fieldParamContainer = createTextContainer(entityMetadata, containerMap);
                break;
            case "1010_S":
                // For "1010_S" and "1020_S" the map's "left" is overwritten with "right" before
                // the decimal or amount builder reads it. For example, "1020_S" ends with
                // textAlign "right" both on the container and in containerMap.
                textAlign = "right";
                containerMap.put("textAlign", textAlign);
                fieldParamContainer = createDecimalContainer(entityMetadata, containerMap);
                break;
            case "1050_S":
                fieldParamContainer = createDateContainer(entityMetadata, containerMap);
                break;
            case "1020_S":
                textAlign = "right";
                containerMap.put("textAlign", textAlign);
                fieldParamContainer = createAmountContainer(entityMetadata, containerMap);
                break;
            case "BASEDATA":
                fieldParamContainer = createBaseDataContainer(entityMetadata, containerMap);
                break;
            case "COMBO":
                fieldParamContainer = createComboContainer(entityMetadata, containerMap);
                break;
            case "BOOLEAN":
                fieldParamContainer = createBooleanContainer(entityMetadata, containerMap);
                break;
            default:
                break;
        }
        return fieldParamContainer;
    }

    /**
     * 构建文本字段容器
     */
    public static TextFieldParamContainer createTextContainer(EntityMetadata entityMetadata,
                                                             Map<String, Object> containerMap) {
        // Each value is read with a direct cast, so an entry of the wrong type throws a
        // ClassCastException. A missing entry passes null to the setter.
        TextFieldParamContainer textContainer = new TextFieldParamContainer();
        textContainer.setKey((String) containerMap.get("key"));
        textContainer.setName((String) containerMap.get("name"));
        textContainer.setHyperlink(false);
        textContainer.setBackColor("");
        textContainer.setLock((String) containerMap.get("lock"));
        textContainer.setEntityMetadata(entityMetadata);
        textContainer.setWidth((String) containerMap.get("width"));
        textContainer.setFeatures(new Features());
        textContainer.setTextAlign((String) containerMap.get("textAlign"));
        // mustInput is applied only when the map holds it, so an absent entry leaves the
        // container's own setting unchanged.
        if (null != containerMap.get("mustInput")) {
            textContainer.setMustInput((Boolean) containerMap.get("mustInput"));
        }
        return textContainer;
    }

    /**
     * 构建数字字段容器
     */
    public static DecimalFieldParamContainer createDecimalContainer(EntityMetadata entityMetadata,
                                                                    Map<String, Object> containerMap) {
        DecimalFieldParamContainer decimalContainer = new DecimalFieldParamContainer();
        decimalContainer.setKey((String) containerMap.get("key"));
        decimalContainer.setName((String) containerMap.get("name"));
        decimalContainer.setHyperlink(false);
        decimalContainer.setBackColor("");
        decimalContainer.setLock((String) containerMap.get("lock"));
        decimalContainer.setEntityMetadata(entityMetadata);
        decimalContainer.setWidth((String) containerMap.get("width"));
        decimalContainer.setFeatures(new Features());
        decimalContainer.setTextAlign((String) containerMap.get("textAlign"));
        if (null != containerMap.get("mustInput")) {
            decimalContainer.setMustInput((Boolean) containerMap.get("mustInput"));
        }
        // scaleLimit is cast directly to Integer here. A present value of another type therefore
        // throws, whereas the amount builder skips such a value.
        if (null != containerMap.get("scaleLimit")) {
            decimalContainer.setScale((Integer) containerMap.get("scaleLimit"));
        }
        return decimalContainer;
    }

    /**
     * 构建日期字段容器
     */
    public static DateParamContainer createDateContainer(EntityMetadata entityMetadata,
                                                         Map<String, Object> containerMap) {
        DateParamContainer dateContainer = new DateParamContainer();
        dateContainer.setKey((String) containerMap.get("key"));
        dateContainer.setName((String) containerMap.get("name"));
        dateContainer.setHyperlink(false);
        dateContainer.setBackColor("");
        dateContainer.setLock((String) containerMap.get("lock"));
        dateContainer.setEntityMetadata(entityMetadata);
        dateContainer.setWidth((String) containerMap.get("width"));
        dateContainer.setFeatures(new Features());
        dateContainer.setTextAlign((String) containerMap.get("textAlign"));
        if (null != containerMap.get("mustInput")) {
            dateContainer.setMustInput((Boolean) containerMap.get("mustInput"));
        }

        // minDate, maxDate and mask are passed through even when they are absent, so the setters
        // may receive null.
        dateContainer.setMinDate((String) containerMap.get("minDate"));
        dateContainer.setMaxDate((String) containerMap.get("maxDate"));
        dateContainer.setMask((String) containerMap.get("mask"));
        Object dateFormatFmt = containerMap.get("dateFormatFmt");
        // The pattern is turned into a new SimpleDateFormat for each container. A pattern that
        // SimpleDateFormat rejects throws IllegalArgumentException here.
        if (dateFormatFmt != null) {
            dateContainer.setDateFormat(new SimpleDateFormat(String.valueOf(dateFormatFmt)));
        }
        return dateContainer;
    }

    /**
     * 构建金额字段容器
     */
    public static AmountFieldParamContainer createAmountContainer(EntityMetadata entityMetadata,
                                                                  Map<String, Object> containerMap) {
        AmountFieldParamContainer amountContainer = new AmountFieldParamContainer();
        amountContainer.setKey((String) containerMap.get("key"));
        amountContainer.setName((String) containerMap.get("name"));
        amountContainer.setHyperlink(false);
        amountContainer.setBackColor("");
        amountContainer.setLock((String) containerMap.get("lock"));
        amountContainer.setEntityMetadata(entityMetadata);
        amountContainer.setWidth((String) containerMap.get("width"));
        amountContainer.setFeatures(new Features());
        amountContainer.setTextAlign((String) containerMap.get("textAlign"));
        if (null != containerMap.get("mustInput")) {
            amountContainer.setMustInput((Boolean) containerMap.get("mustInput"));
        }

        // The currency field id is always set to the fixed value "0", whatever the map holds.
        amountContainer.setCurrencyFieldId("0");
        Object scaleObj = containerMap.get("scaleLimit");
        // The instanceof test means a scaleLimit that is missing or not an Integer is silently
        // ignored, and the container keeps its own scale.
        if (scaleObj instanceof Integer) {
            amountContainer.setScale((Integer) scaleObj);
        }
        return amountContainer;
    }

    /**
     * 构建基础资料字段容器
     */
    public static BasedataFieldParamContainer createBaseDataContainer(EntityMetadata entityMetadata,
                                                                      Map<String, Object> containerMap) {
        BasedataFieldParamContainer baseDataContainer = new BasedataFieldParamContainer();
        baseDataContainer.setKey((String) containerMap.get("key"));
        baseDataContainer.setName((String) containerMap.get("name"));
        baseDataContainer.setHyperlink(false);
        baseDataContainer.setBackColor("");
        baseDataContainer.setLock((String) containerMap.get("lock"));
        baseDataContainer.setEntityMetadata(entityMetadata);
        baseDataContainer.setWidth((String) containerMap.get("width"));
        baseDataContainer.setFeatures(new Features());
        baseDataContainer.setTextAlign((String) containerMap.get("textAlign"));
        if (null != containerMap.get("mustInput")) {
            baseDataContainer.setMustInput((Boolean) containerMap.get("mustInput"));
        }
        // baseEntityId is passed through as given, null included. viewDetail is applied only when
        // present and must be a Boolean.
        baseDataContainer.setBaseEntityId((String) containerMap.get("baseEntityId"));
        Object viewDetail = containerMap.get("viewDetail");
        if (viewDetail != null) {
            baseDataContainer.setViewDetail((Boolean) viewDetail);
        }
        String displayProp = (String) containerMap.get("displayProp");
        // An empty or missing displayProp falls back to "name", so the container always receives a
        // display property.
        if (SWCStringUtils.isEmpty(displayProp)) {
            displayProp = "name";
        }
        baseDataContainer.setDisplayProp(displayProp);
        return baseDataContainer;
    }

    /**
     * 构建下拉字段容器
     */
    public static ComboFieldParamContainer createComboContainer(EntityMetadata entityMetadata,
                                                                Map<String, Object> containerMap) {
        ComboFieldParamContainer comboContainer = new ComboFieldParamContainer();
        comboContainer.setKey((String) containerMap.get("key"));
        comboContainer.setName((String) containerMap.get("name"));
        comboContainer.setHyperlink(false);
        comboContainer.setBackColor("");
        comboContainer.setLock((String) containerMap.get("lock"));
        comboContainer.setEntityMetadata(entityMetadata);
        comboContainer.setWidth((String) containerMap.get("width"));
        comboContainer.setFeatures(new Features());
        comboContainer.setTextAlign((String) containerMap.get("textAlign"));
        if (null != containerMap.get("mustInput")) {
            comboContainer.setMustInput((Boolean) containerMap.get("mustInput"));
        }
        // The "pairs" entry must be a Pair array and is handed to addItems without a null check.
        comboContainer.addItems((Pair[]) containerMap.get("pairs"));
        return comboContainer;
    }

    /**
     * 构建Boolean字段容器
     */
    public static BooleanParamContainer createBooleanContainer(EntityMetadata entityMetadata,
                                                               Map<String, Object> containerMap) {
        // Carries only the shared settings; no setting specific to boolean fields is read from the
        // map.
        BooleanParamContainer booleanParamContainer = new BooleanParamContainer();
        booleanParamContainer.setKey((String) containerMap.get("key"));
        booleanParamContainer.setName((String) containerMap.get("name"));
        booleanParamContainer.setHyperlink(false);
        booleanParamContainer.setBackColor("");
        booleanParamContainer.setLock((String) containerMap.get("lock"));
        booleanParamContainer.setEntityMetadata(entityMetadata);
        booleanParamContainer.setWidth((String) containerMap.get("width"));
        booleanParamContainer.setFeatures(new Features());
        booleanParamContainer.setTextAlign((String) containerMap.get("textAlign"));
        if (null != containerMap.get("mustInput")) {
            booleanParamContainer.setMustInput((Boolean) containerMap.get("mustInput"));
        }
        return booleanParamContainer;
    }

}
