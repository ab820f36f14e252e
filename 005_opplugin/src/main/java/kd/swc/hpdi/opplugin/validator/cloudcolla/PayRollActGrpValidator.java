/*
 * Turns error messages prepared earlier in the operation into fatal errors. The option variable
 * batchValidPolicyResultMsgList holds a JSON array of strings, and every message in it is attached
 * to every entity being validated.
 */
package kd.swc.hpdi.opplugin.validator.cloudcolla;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 薪资项目分组校验器
 */
public class PayRollActGrpValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(PayRollActGrpValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // The variables belong to the operation, so the same list is read again for each
            // entity; a missing or empty variable adds nothing.
            Map<String, String> variables = this.getOption().getVariables();
            if(CollectionUtils.isEmpty(variables) ) {
                continue;
            }

            String msgListStr = variables.get("batchValidPolicyResultMsgList");
            if(StringUtils.isEmpty(msgListStr)){
                continue;
            }

            try {
                List<String> msgList = SWCJSONUtils.cast(msgListStr, List.class, String.class);
                for(String msg : msgList) {
                    this.addFatalErrorMessage(extendedDataEntity, msg);
                }
            } catch (IOException e) {
                LOGGER.info("json解析错误", e);
            }
        }
    }

}
