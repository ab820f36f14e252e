// Stand-in for the host platform's message-center message.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {

    private ILocaleString messageTitle;

    private ILocaleString messageContent;

    private ILocaleString messageTag;

    private List<Long> userIds = new ArrayList<>();

    private String type;

    private String entityNumber;

    private String senderName;

    private long bizDataId;

    private String nestAppid;

    private String contentUrl;

    private Map<String, Object> params = new HashMap<>();

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setNestAppid(String nestAppid) {
        this.nestAppid = nestAppid;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
