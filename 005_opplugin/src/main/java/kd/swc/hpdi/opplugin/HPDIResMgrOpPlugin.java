/*
 * Static helpers that build the user-facing error and prompt texts for the business-data operation
 * plugins and validators. Each method loads a localized string by resource key and project name
 * through ResManager. Methods without parameters pass the text through String.format with no
 * arguments, so the text comes back as loaded. Methods that take a row index or a name fill the
 * {0} and {1} placeholders with MessageFormat.
 */
package kd.swc.hpdi.opplugin;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语资源类，建议用该类
 */
public class HPDIResMgrOpPlugin {

    // =========================静态公共通用信息处理方法 start==========================
    public static String getMsgOfPleaseAddBizData() {
        // With no format arguments, String.format returns the loaded text unchanged, as long as it
        // contains no '%' sequences.
        return String.format(ResManager.loadKDString("请先添加业务数据再提交。", "BizDataBillSaveValidator_0", "swc-hpdi-opplugin"));
    }

    public static String getMsgOfCanBeSubmittedForStorage() {
        return String.format(ResManager.loadKDString("只可提交审批状态为暂存或待重新提交的单据。", "BizDataBillSubmitValidator_0", "swc-hpdi-opplugin"));
    }

    public static String getMsgOfCanBeSubmittedAndEffertForStorage() {
        return String.format(ResManager.loadKDString("只可提交并生效审批状态为暂存的单据。", "BizDataBillSaveValidator_1", "swc-hpdi-opplugin"));
    }

    public static String getMsgOfUnlimited() {
        return String.format(ResManager.loadKDString("不限制","BizDataEntrySaveValidator_01","swc-hpdi-opplugin"));
    }

    /**
     * The {0}~{1} placeholders are left as they are, because String.format only handles '%'
     * specifiers. A caller must fill in the window start and end itself.
     */
    public static String getMsgOfNotInPayNodeTime() {
        return String.format(ResManager.loadKDString("当前时间不在时间窗口范围内 {0}~{1}，请调整提报类型为“例外提报”。",
                "BizDataEntrySaveValidator_00","swc-hpdi-opplugin"));
    }

    /**
     * This text is loaded under the "swc-hpdi-formplugin" resource project, not the opplugin
     * project used by the other methods.
     */
    public static String getMsgOfTransSalaryProcess() {
        return String.format(ResManager.loadKDString("推送算薪已完成，请刷新列表业务数据状态查看处理结果。","BizDataCalSalaryOp_0", "swc-hpdi-formplugin"));
    }

    /**
     * MessageFormat formats the Integer row index with locale number formatting, so row 1234 would
     * read "1,234" in an English locale.
     */
    public static String getMsgOfBizItemNotValid(Integer rowIndex,String itemName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”不是有效状态。",
                "BizDataEntrySaveValidator_34","swc-hpdi-opplugin"),rowIndex,itemName);
    }

    public static String getMsgOfBizItemNoPerm(Integer rowIndex,String itemName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”在提报申请单的算发薪管理组织下不可使用。",
                "BizDataEntrySaveValidator_42","swc-hpdi-opplugin"),rowIndex,itemName);
    }

    public static String getMsgOfBizDataDimMustInput(Integer rowIndex) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，提报维度为必录，请按要求填写。",
                "BizDataEntrySaveValidator_41","swc-hpdi-opplugin"),rowIndex);
    }

    public static String getMsgOfBizDataDimNoPerm(Integer rowIndex,String bizDataDimName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，提报维度“{1}”不在您的权限范围内。",
                "BizDataEntrySaveValidator_43","swc-hpdi-opplugin"),rowIndex,bizDataDimName);
    }

    public static String getMsgOfBizDataDimInValid(Integer rowIndex,String bizDataDimName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，提报维度“{1}”不是有效状态。",
                "BizDataEntrySaveValidator_44","swc-hpdi-opplugin"),rowIndex,bizDataDimName);
    }
    // =========================静态公共通用信息处理方法 end============================

}
