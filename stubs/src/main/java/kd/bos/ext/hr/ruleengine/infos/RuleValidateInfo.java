// Stand-in for the rule designer's validation result, returned by RuleControl.validate().
package kd.bos.ext.hr.ruleengine.infos;

public class RuleValidateInfo {
}
