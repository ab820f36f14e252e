// Stand-in for the SDK event passed to the message-receive extension after a received message is saved.
package kd.sdk.swc.hpdi.common.events.msgreceive;

public class AfterSaveReceiveMsgEvent {

    private long msgReceiveId;
    private boolean result;

    public void setMsgReceiveId(long msgReceiveId) {
        this.msgReceiveId = msgReceiveId;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
