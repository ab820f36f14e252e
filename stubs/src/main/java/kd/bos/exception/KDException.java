// Stand-in for the host platform's unchecked exception carrying an error code.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause);
    }

    private static String message(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String text = errorCode.getMessage();
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
