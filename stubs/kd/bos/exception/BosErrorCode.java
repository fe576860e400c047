// Stand-in for the platform's error codes: only the codes that bos-dlock uses.
package kd.bos.exception;

public enum BosErrorCode {
    dlock, bOS, jedisException
}
