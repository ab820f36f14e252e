// Stand-in for the SDK event passed to the message-receive extension after a message content is parsed.
package kd.sdk.swc.hpdi.common.events.msgreceive;

import java.util.List;
import java.util.Map;

public class AfterParseMsgContentEvent {

    private List<Map<String, Object>> msgContentList;
    private List<Map<String, Object>> result;

    public List<Map<String, Object>> getMsgContentList() {
        return msgContentList;
    }

    public void setMsgContentList(List<Map<String, Object>> msgContentList) {
        this.msgContentList = msgContentList;
    }

    public List<Map<String, Object>> getResult() {
        return result;
    }

    public void setResult(List<Map<String, Object>> result) {
        this.result = result;
    }
}
