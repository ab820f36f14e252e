// Stand-in for the host platform's predefined error codes; the message is filled from the exception's arguments.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode openFileFailed = new ErrorCode("openFileFailed", "{0}");

    public static final ErrorCode sQL = new ErrorCode("sQL", "{0}");
}
