// Stand-in for the host platform's BosErrorCode.
package kd.bos.exception;

public class BosErrorCode {
}
