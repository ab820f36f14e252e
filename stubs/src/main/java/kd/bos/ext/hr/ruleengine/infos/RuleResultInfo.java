// Stand-in for the rule designer's result of a rule: the list of result cells.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class RuleResultInfo {

    private List<ResultInfo> resultList;

    public List<ResultInfo> getResultList() {
        return resultList;
    }

    public void setResultList(List<ResultInfo> resultList) {
        this.resultList = resultList;
    }
}
