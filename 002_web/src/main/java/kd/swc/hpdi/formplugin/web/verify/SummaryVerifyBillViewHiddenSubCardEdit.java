/*
 * After each data bind, hides the pay setting sub card container and its label; everything else
 * follows the base bill edit plugin.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.EventObject;

import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

/**
 * 校验汇总
 * 
 */
public class SummaryVerifyBillViewHiddenSubCardEdit extends SWCCoreBaseBillEdit {
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        this.getView().setVisible(Boolean.FALSE,
            new String[] {"container-hsas_paysetting", "flex_label_hsas_paysetting"}); // 通过容器字段隐藏子卡片及其标签
    }
}
