// Stand-in for the host platform's ErrorCode.
package kd.bos.exception;

public class ErrorCode {
}
