/*
 * Supplies the localized, user-facing message texts for the business data module. Each static
 * method looks up a resource string with ResManager.loadKDString, by key and resource project,
 * with the Chinese text as the default. It returns the text in one of three ways: unchanged,
 * filled through loadKDString's argument array, or filled afterwards with MessageFormat or
 * String.format. The class keeps no state, so callers can invoke the methods in any order; a few
 * methods return patterns whose placeholders the caller must still fill.
 */
package kd.swc.hpdi.business;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

public class HPDIResMgrBusiness {

    /**
     * The name goes in loadKDString's argument array for the {0} slot, unlike the methods further
     * down that load an empty-argument pattern and format it afterwards.
     */
    public static String getMsgOfMustInput(String name){
        return ResManager.loadKDString("必录项未录入：{0}", "HPDIResMgrBusiness_0", "swc-hpdi-business", new Object[] { name });
    }

    public static String getMsgOfItemRequired() {
        // 业务项目编码和名称必填一项。
        return ResManager.loadKDString("业务项目编码和名称必填一项", "BatchBizDataImportSheetHandler_0", "swc-hpdi-business",
                new Object[0]);
    }
    public static String getMsgOfItemNotExist() {
        // 项目在当前业务数据模板中不存在。
        return ResManager.loadKDString("项目在当前业务数据模板中不存在。", "DescManagerOfBusiness_1", "swc-hpdi-business", new Object[0]);
    }
    /**
     * The pattern is loaded without arguments and then filled by MessageFormat, so the item name
     * appears only if the translated text keeps its {0} placeholder; a null name is printed as
     * "null".
     */
    public static String getMsgOfBizItemNotValid(String bizItemName) {
        // 项目“{0}”不是有效状态
        return MessageFormat.format(ResManager.loadKDString("项目“{0}”不是有效状态","BizItemFilter_7",
                "swc-hpdi-business", new Object[0]),bizItemName);
    }

    /**
     * Uses String.format with the positional specifiers %1$s and %2$s rather than {n} slots, so a
     * translation may reorder period name and end date; a translation that drops a specifier
     * silently omits that value.
     */
    public static String getMsgOfUpdateExpiryDateLaterThanPeriod(String periodName,String endDate){
        return String.format(ResManager.loadKDString("更新失效日期需晚于原业务数据已使用的期间 %1$s 结束日期 %2$s", "DescManagerOfBusiness_2", "swc-hpdi-business", new Object[0]),periodName,endDate);
    }

    public static String getMsgOfQueryPayNodeTimeException(){
        return ResManager.loadKDString("查询cod接口失败", "DescManagerOfBusiness_3", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfNoPermission(){
        return ResManager.loadKDString("业务数据需为已推送算薪状态，且需在您的权限范围内", "DescManagerOfBusiness_4", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfNotFoundPersonInfo(){
        return ResManager.loadKDString("找不到符合条件的人员任职或不在您的权限范围内", "DescManagerOfBusiness_5", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfFoundMultiplePersonInfo(){
        return ResManager.loadKDString("找到多个符合条件的人员任职，请补充更多人员任职信息", "DescManagerOfBusiness_6", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfAdminOrgNoPermission(){
        return ResManager.loadKDString("人员任职行政组织不在您的权限范围内", "DescManagerOfBusiness_7", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfQuerySalaryPeriodException(){
        return ResManager.loadKDString("查询期间信息接口失败", "BizDataCommonFilter_0", "swc-hpdi-business", new Object[0]);
    }

    /**
     * return 失效日期无变化，请检查
     */
    public static String getMsgOfExpiryDateUnchanged(){
        // This no-argument overload gives the same check text without a row number; the int
        // overload further down names the row.
        return ResManager.loadKDString("失效日期无变化，请检查", "BizDataBillEntryCheckingHelper_0",
                "swc-hpdi-business", new Object[0]);
    }

    /**
     * return 更新失效日期需晚于生效日期
     */
    public static String getMsgOfNeedLaterThanEffectiveDate(){
        return ResManager.loadKDString("更新失效日期需晚于生效日期", "BizDataBillEntryCheckingHelper_1",
                "swc-hpdi-business", new Object[0]);
    }

    /**
     * 指定行返回 “业务数据”第{0}行，失效日期无变化，请检查
     */
    public static String getMsgOfExpiryDateUnchanged(int iRow){
        // The row number is passed through the argument array, so iRow 3 yields the row text with
        // 3 in the {0} slot; whether rows count from one is up to the caller.
        return ResManager.loadKDString("“业务数据”第{0}行，失效日期无变化，请检查",
                "BizDataBillEntryCheckingHelper_2",
                "swc-hpdi-business", new Object[] { iRow });
    }

    /**
     * 指定行返回“业务数据”第{0}行，更新失效日期需晚于生效日期
     */
    public static String getMsgOfNeedLaterThanEffectiveDate(int iRow){
        // Same pattern of row-specific text as the expiry-unchanged overload, filled through the
        // argument array rather than MessageFormat.
        return ResManager.loadKDString(
                "“业务数据”第{0}行，更新失效日期需晚于生效日期",
                "BizDataBillEntryCheckingHelper_3",
                "swc-hpdi-business", new Object[] { iRow });
    }
    /**
     * This is the only method that loads from the swc-hpdi-formplugin project, so its translations
     * are looked up under that project's resources, not swc-hpdi-business.
     */
    public static String getMsgOfItemNeedHasOneValue() {
        // 各业务项目的值解析均为空，请至少填写一项。
        return ResManager.loadKDString("各业务项目的值解析均为空，请至少填写一项。",
                "BizDataBillEntryImportHelper_0",
                "swc-hpdi-formplugin", new Object[0]);
    }

    public static String getMsgOfRollbackConfirm() {
        // 撤回确认。
        return ResManager.loadKDString("撤回确认", "BizDataRollBackHelper_11",
                "swc-hpdi-business", new Object[0]);
    }

    /**
     * MessageFormat treats the Integer counts as numbers, so in a locale with comma grouping a
     * total of 1500 prints as "1,500". A null count prints as "null".
     */
    public static String getMsgOfRollbackResult(Integer all, Integer success, Integer fail) {
        // 共{0}条数据，撤回成功{1}条，失败{2}条；
        return MessageFormat.format(ResManager.loadKDString(
                "共{0}条数据，撤回成功{1}条，失败{2}条；","BizDataRollBackHelper_5", "swc-hpdi-business", new Object[0]),
                all, success, fail);
    }

    public static String getMsgOfRollbackSuccess() {
        // 撤回成功。
        return ResManager.loadKDString("撤回成功",
                "BizDataRollBackHelper_6", "swc-hpdi-business", new Object[0]);
    }

    /**
     * Both values are substituted as plain strings, so the code and error text appear verbatim; a
     * null errorMsg shows as "null".
     */
    public static String getMsgOfRollbackFailure(String bizDataCode, String errorMsg) {
        // {0}撤回失败，{1}
        return MessageFormat.format(ResManager.loadKDString("{0}撤回失败，{1}",
                "BizDataRollBackHelper_10", "swc-hpdi-business", new Object[0]),
                bizDataCode, errorMsg);
    }

    public static String getMsgOfRollback() {
        // 撤回
        return  ResManager.loadKDString("撤回",
                "BizDataRollBackHelper_7", "swc-hpdi-business", new Object[0]);
    }

    /**
     * sourceid is a String, so MessageFormat inserts it verbatim without number grouping, unlike
     * the int row numbers used elsewhere.
     */
    public static String getMsgOfRollbackSuccessAssign(String sourceid) {
        // 业务数据标识码{0},撤回成功。
        return MessageFormat.format(ResManager.loadKDString("业务数据标识码{0},撤回成功",
                "BizDataRollBackHelper_8", "swc-hpdi-business", new Object[0]),sourceid);
    }

    public static String getMsgOfRollbackFailureAssign(String sourceId) {
        // 业务数据标识码{0},撤回失败。
        return MessageFormat.format(ResManager.loadKDString("业务数据标识码{0},撤回失败",
                "BizDataRollBackHelper_9", "swc-hpdi-business", new Object[0]),sourceId);
    }

    /**
     * prevTime is taken as an already formatted string; no date formatting happens here, so the
     * caller decides its layout.
     */
    public static String getMsgOfRollbackFailurePrevious(String sourceId, String prevTime) {
        // 前置业务数据{0}撤回失败，前置数据推送算薪时间{1}。
        return MessageFormat.format(ResManager.loadKDString("前置业务数据{0}撤回失败，前置数据推送算薪时间{1}",
                "BizDataRollBackHelper_0", "swc-hpdi-business", new Object[0]),sourceId,prevTime);
    }

    public static String getMsgOfRollbackFailure1(String sourceId) {
        // {0}撤回失败。
        return MessageFormat.format(ResManager.loadKDString("{0}撤回失败",
                "BizDataRollBackHelper_4", "swc-hpdi-business", new Object[0]),sourceId);
    }

    /**
     * Same single-slot substitution as the other rollback failure texts; only the resource key and
     * wording differ.
     */
    public static String getMsgOfRollbackFailureUpdate(String sourceId) {
        // {0}撤回失败,更新关联业务数据失败。
        return MessageFormat.format(ResManager.loadKDString("{0}撤回失败,更新关联业务数据失败",
                "BizDataRollBackHelper_1", "swc-hpdi-business", new Object[0]),sourceId);
    }

    public static String getMsgOfBizItemHasChanged() {
        return ResManager.loadKDString("业务数据模板业务项目构成发生改变，请重新进入单据。",
                "BizDataBillEntryHelper_0", "swc-hpdi-business", new Object[0]);
    }

    /**
     * Because iRow is an int, MessageFormat applies number formatting, so row 1200 shows as
     * "1,200" in a locale that groups digits with commas.
     */
    public static String getMsgOfSelectBizItemInvalid(int iRow) {
        // ”业务数据”第{0}行，业务数据模板业务项目构成发生改变，请重新选择业务项目。
        return MessageFormat.format(ResManager.loadKDString("”业务数据”第{0}行，业务数据模板业务项目构成发生改变，请重新选择业务项目。",
                "BizDataBillEntryHelper_1", "swc-hpdi-business", new Object[0]),iRow);
    }

    /**
     * Filled the same way as the invalid-item row message, so the same number grouping applies to
     * large row numbers.
     */
    public static String getMsgOfEntryNotFillInBizItem(int iRow) {
        // “业务数据”第{0}行，至少填写一个业务项目，请按要求填写。
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，至少填写一个业务项目，请按要求填写。",
                "BizDataBillEntryHelper_2", "swc-hpdi-business", new Object[0]),iRow);
    }

    public static String getMsgOfBizDataDimNoPerm() {
        return ResManager.loadKDString("提报维度不在您的权限范围内", "DescManagerOfBusiness_8", "swc-hpdi-business",
                new Object[0]);
    }

    public static String getMsgOfBizDataDimDiffOrg() {
        return ResManager.loadKDString("提报维度与单据的算发薪管理组织不一致", "DescManagerOfBusiness_9",
                "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfBizItemNoPerm() {
        return ResManager.loadKDString("业务项目在提报申请单的算发薪管理组织下不可使用", "DescManagerOfBusiness_10",
                "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfNoBizDataDim() {
        // Text for pushing to payroll with a custom dimension chosen while the reporting dimension
        // field is empty.
        return ResManager.loadKDString("使用“自定义维度”推送算薪，但“提报维度”未填写", "AddTransSalaryService_0",
                "swc-hpdi-business", new Object[0]);
    }

    /**
     * Fixed text with no detail about the underlying failure; callers wanting the cause must
     * report it separately.
     */
    public static String getMsgOfInvokeItfFail() {
        return ResManager.loadKDString("服务异常，调用匹配薪资档案接口失败，请联系管理员。",
                "AddTransSalaryService_1", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfExpiryDateHasChanged() {
        return ResManager.loadKDString("业务数据已被其他操作更新失效日期。",
                "BizDataRollBackHelper_12", "swc-hpdi-business", new Object[0]);
    }

    /**
     * Returns the pattern with {0} still unfilled; the caller must format it before display.
     */
    public static String getTitleOfWithdrawOrReject() {
        return ResManager.loadKDString("业务数据{0}处理提醒", "BizDataMessageHelper_0", "swc-hpdi-business",
                new Object[0]);
    }

    public static String getMsgOfWithdrawOrReject() {
        // Both {0} and {1} are left unfilled here, so the caller supplies the values when
        // formatting.
        return ResManager.loadKDString("您提报的【{0}】的业务数据被{1}，请及时处理。",
                "BizDataMessageHelper_1", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfReject() {
        return ResManager.loadKDString("驳回", "BizDataMessageHelper_2", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfDiscard() {
        return ResManager.loadKDString("废弃", "BizDataMessageHelper_3", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfSystemSending() {
        return ResManager.loadKDString("系统发送", "BizDataMessageHelper_4", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfHsasBizData() {
        return ResManager.loadKDString("前端业务数据处理", "BizDataMessageHelper_5", "swc-hpdi-business", new Object[0]);
    }

    public static String getMsgOfBizDataHasModified() {
        // Fixed text with no placeholders, returned as loaded.
        return ResManager.loadKDString("业务数据已被算薪修改，不支持撤回。", "DescManagerOfBusiness_11",
                "swc-hpdi-business", new Object[0]);
    }
}
