/*
 * Carries the outcome of one task run: a status, a message code, a message, a schedule sequence
 * and an optional payload. The static factories each build a result in one status and, where the
 * caller gives no code, fill in a default ("S000" for skip, "E000" for failure). succeed keeps the
 * field default "T001". cloneStatus carries only the status over to new data. isSuccessful treats
 * only failed and fast_failed as unsuccessful, so skip and delay results count as successful.
 */
package kd.fi.bd.util;

import java.util.Optional;

import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enhance.treetask.ITaskResult;

public class TaskExecutionResult<T> implements ITaskResult {

	private static final long serialVersionUID = 1L;

	/**
	 * 执行状态
	 */
	public enum Status {
		/**
		 * Each constant's display text is read from BDCommonResource once, when the enum is first
		 * initialized; failed and fast_failed share the same failure text.
		 */
		success(BDCommonResource.getSuccessText()), // 成功
		failed(BDCommonResource.getFailedText()), // 节点失败
		fast_failed(BDCommonResource.getFailedText()), // 快速失败
		skip(BDCommonResource.getSkipText()), // 忽略
		delay(BDCommonResource.getDelayText());// 延迟

		private String value;

		Status(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	protected Status status = Status.success;
	protected String msgCode = "T001";
	protected int scheduleSeq;
	protected String failedMsg;
	/**
	 * Assigned only by the one-argument constructor and setData, both of which wrap null as an
	 * empty Optional.
	 */
	protected Optional<T> data;

	public TaskExecutionResult() {

	}

	public TaskExecutionResult(T data) {
		this.data = Optional.ofNullable(data);
	}

	/**
	 * Delegates with the default skip code "S000".
	 */
	public static <T> TaskExecutionResult skipped(T data, String msg) {
		return skipped(data, msg, "S000");
	}

	public static <T> TaskExecutionResult skipped(T data, String msg, String code) {
		TaskExecutionResult<T> result = new TaskExecutionResult<>(data);
		result.status = Status.skip;
		result.failedMsg = msg;
		result.msgCode = code;
		return result;
	}

	/**
	 * Delegates with the default failure code "E000".
	 */
	public static <T> TaskExecutionResult failed(T data, String msg) {
		return failed(data, msg, "E000");
	}

	public static <T> TaskExecutionResult failed(T data, String msg, String code) {
		TaskExecutionResult<T> result = new TaskExecutionResult<>(data);
		result.status = Status.failed;
		result.failedMsg = msg;
		result.msgCode = code;
		return result;
	}

	public static <T> TaskExecutionResult fastFail(T data, String msg, String code) {
		TaskExecutionResult<T> result = new TaskExecutionResult<>(data);
		result.status = Status.fast_failed;
		result.failedMsg = msg;
		result.msgCode = code;
		return result;
	}

	public static <T> TaskExecutionResult delay(T data, String msg, String code) {
		TaskExecutionResult<T> result = new TaskExecutionResult<>(data);
		result.status = Status.delay;
		result.failedMsg = msg;
		result.msgCode = code;
		return result;
	}

	/**
	 * No code parameter here, so msgCode stays at the field default "T001"; the message is still
	 * stored in failedMsg.
	 */
	public static <T> TaskExecutionResult succeed(T data, String msg) {
		TaskExecutionResult<T> result = new TaskExecutionResult<>(data);
		result.status = Status.success;
		result.failedMsg = msg;
		return result;
	}

	// 以新数据复制当前状态
	public TaskExecutionResult cloneStatus(T newData, String msgCode, String msg) {
		TaskExecutionResult<T> result = new TaskExecutionResult<>(newData);
		result.status = this.status;
		result.failedMsg = msg;
		result.msgCode = msgCode;
		return result;
	}

	@Override
	public boolean isSuccessful() {
		return this.status != Status.failed && this.status != Status.fast_failed;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getFailedMsg() {
		return failedMsg;
	}

	public void setFailedMsg(String failedMsg) {
		this.failedMsg = failedMsg;
	}

	public T getData() {
		// An empty Optional is turned into null, so callers cannot tell "no data" from "null
		// data".
		return this.data.isPresent() ? this.data.get() : null;
	}

	public void setData(T data) {
		this.data = Optional.ofNullable(data);
	}

	public String getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(String msgCode) {
		this.msgCode = msgCode;
	}

	public int getScheduleSeq() {
		return scheduleSeq;
	}

	public void setScheduleSeq(int scheduleSeq) {
		this.scheduleSeq = scheduleSeq;
	}

	@Override
	public String toString() {
		// data prints as the Optional itself, for example Optional[x] or Optional.empty.
		return "TaskExecutionResult{" + "status=" + status + ", msgCode='" + msgCode + '\'' + ", scheduleSeq=" + scheduleSeq + ", failedMsg='" + failedMsg + '\'' + ", data=" + data + '}';
	}

}
