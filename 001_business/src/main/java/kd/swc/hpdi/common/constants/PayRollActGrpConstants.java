package kd.swc.hpdi.common.constants;

/**
 * Constants of payroll activity groups and collaboration rules.
 */
public interface PayRollActGrpConstants {

    /**
     * Joins a collaboration rule's entity number and its id: "entity#id".
     */
    String COLLA_RULE_ID_SEPERATOR = "#";

    /**
     * Separates the parts of a rule-design node id, e.g. "L3#act#trigger#object#field".
     */
    char RULE_DESIGN_NODE_ID_SEPARATOR_CHAR = '#';
}
