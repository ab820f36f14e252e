// Stand-in for the maker's verify-bill handler kinds.
package kd.swc.hsbp.common.enums;

public enum VerifyBillHandlerType {
    AUDIT, SUBMIT, SAVE, UNAUDIT, DELETE, DISCARD, CHANGE_STATUS, WRITE_BACK_TASK_ID, BATCH_CLEAR_TASK_ID,
    RULE_ENGINE_CONVERT
}
