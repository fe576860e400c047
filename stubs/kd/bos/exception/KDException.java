// Stand-in for the platform's KDException: an unchecked exception whose message is its error code
// and the arguments that are not a Throwable; a Throwable among them is the cause.
package kd.bos.exception;

import java.util.Arrays;
import java.util.stream.Collectors;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(BosErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, BosErrorCode errorCode, Object... args) {
        super(errorCode + ": " + Arrays.stream(args).filter(arg -> !(arg instanceof Throwable)).map(String::valueOf)
            .collect(Collectors.joining(" ")), cause != null ? cause
            : (Throwable) Arrays.stream(args).filter(arg -> arg instanceof Throwable).findFirst().orElse(null));
    }
}
