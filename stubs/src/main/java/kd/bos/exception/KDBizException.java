// Stand-in for the host platform's business exception; its message is the text or the error code's message.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(null, new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode) {
        super(null, errorCode);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(cause, errorCode);
    }
}
