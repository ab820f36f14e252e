/*
 * Hands each scheduled run and its parameter map to a new TaskRuleExecTaskHelper, which executes
 * the pending tasks of one task rule.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * @Description 任务执行
 */
public class TaskRuleExecTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        TaskRuleExecTaskHelper taskRuleExecTaskHelper = new TaskRuleExecTaskHelper();
        taskRuleExecTaskHelper.execute(requestContext, map);
    }
}
