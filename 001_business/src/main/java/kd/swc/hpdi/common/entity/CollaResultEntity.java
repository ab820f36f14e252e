/*
 * A new instance reads as not successful, with no message and no data, until success or fail is
 * called.
 */
package kd.swc.hpdi.common.entity;

/**
 * Result of a collaboration step; success and fail set the state and return this.
 */
public class CollaResultEntity<T> {

    private boolean success;

    private String msg;

    private T data;

    public CollaResultEntity<T> success(T data) {
        this.success = true;
        this.data = data;
        this.msg = null;
        return this;
    }

    public CollaResultEntity<T> fail(String msg) {
        this.success = false;
        // Data is left untouched, so a result that first succeeded and then failed keeps the
        // earlier data alongside the failure message.
        this.msg = msg;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "CollaResultEntity{success=" + success + ", msg=" + msg + ", data=" + data + "}";
    }
}
