// Stand-in for the host platform's message center: each sent message becomes a msg_message row of the store.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class MessageCenterServiceHelper {

    private static final SWCDataServiceHelper MESSAGE_HELPER = new SWCDataServiceHelper("msg_message");

    public static void batchSendMessages(List<MessageInfo> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        DynamicObject[] rows = new DynamicObject[messages.size()];
        for (int i = 0; i < rows.length; i++) {
            MessageInfo message = messages.get(i);
            DynamicObject row = MESSAGE_HELPER.generateEmptyDynamicObject();
            row.set("title", text(message.getMessageTitle()));
            row.set("content", text(message.getMessageContent()));
            row.set("tag", text(message.getMessageTag()));
            row.set("type", message.getType());
            row.set("entitynumber", message.getEntityNumber());
            row.set("bizdataid", message.getBizDataId());
            row.set("sendername", message.getSenderName());
            row.set("contenturl", message.getContentUrl());
            row.set("receivers", message.getUserIds() == null ? "" : message.getUserIds().stream()
                .map(String::valueOf).collect(Collectors.joining(",")));
            rows[i] = row;
        }
        MESSAGE_HELPER.save(rows);
    }

    private static String text(ILocaleString value) {
        return value == null ? null : value.getLocaleValue();
    }
}
