/*
 * Turns a click on a row's detail link into opening that record's single revise detail page.
 * registerListener hooks the entry grid when the page is set up. hyperLinkClick then reads the
 * clicked row back from the JSON custom parameter and copies four revision ids and the revise type
 * into a map. The service picked by the row's entity number builds the show parameter from that
 * map. Nothing opens if the click is on another field, if the row can't be found, or if the
 * service returns an empty Optional.
 */
package kd.swc.hpdi.formplugin.web.msgreceive;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hpdi.business.factory.ShowReviseDetailServiceFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 修订详情（多条）页面插件
 * <p>
 * The page lists the revised records of one revision log (custom param "entryData", one
 * {"data": row} per grid row). The "_$viewdetail" link of a row opens that record's single
 * revise detail page.
 * </p>
 */
public class ReviseDetailEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String ENTRY_KEY = "entryentity";

    private static final String VIEW_DETAIL = "_$viewdetail";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        // If the form has no grid under this key, no listener is registered and link clicks are
        // never handled.
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        if (!VIEW_DETAIL.equals(event.getFieldName())) {
            return;
        }
        // The grid row index is used directly as the position in the parsed entryData array, so
        // the grid rows must be in the same order as the JSON array.
        Map<String, Object> rowData = getRowData(event.getRowIndex());
        if (rowData == null) {
            return;
        }
        String entityNumber = (String) rowData.get("_$entitynumber");
        Map<String, Object> reviseMap = new HashMap<>(8);
        reviseMap.put("reviseDetId", rowData.get("_$revisedetid"));
        reviseMap.put("reviseBoId", rowData.get("_$reviseboid"));
        reviseMap.put("reviseBeforeId", rowData.get("_$revisebeforeid"));
        reviseMap.put("reviseAfterId", rowData.get("_$reviseafterid"));
        reviseMap.put("reviseType", rowData.get("_$revisetype"));
        Optional<FormShowParameter> showParameter =
                ShowReviseDetailServiceFactory.getService(entityNumber).showSingle(reviseMap);
        showParameter.ifPresent(parameter -> this.getView().showForm(parameter));
    }

    /**
     * The "data" of the row at rowIndex in the page's entry data, or null.
     */
    private Map<String, Object> getRowData(int rowIndex) {
        String entryData = this.getView().getFormShowParameter().getCustomParam("entryData");
        if (SWCStringUtils.isEmpty(entryData)) {
            return null;
        }
        // The whole parameter is parsed again on every click. An index outside the list gives null
        // instead of an exception.
        List<JSONObject> rows = JSON.parseArray(entryData, JSONObject.class);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        }
        // A row that has no "data" object also gives null, which the caller treats the same as a
        // missing row.
        return rows.get(rowIndex).getJSONObject("data");
    }
}
