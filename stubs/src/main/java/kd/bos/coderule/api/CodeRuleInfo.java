// Stand-in for the host platform's coding rule: the rule that numbers the records of one entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String entityNumber;

    public CodeRuleInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
