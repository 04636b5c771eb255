/*
 * Shared string keys and values for an assignment job's mutual-exclusion lock and its progress.
 * They cover the lock and lock-message keys, the state values start, doing and finish, a
 * close-view signal, a result key with success or error outcomes, and keys for a message text and
 * a passed parameter. The class holds only constants and no state.
 */
package kd.fi.bd.vo;

public class AssignStateOnprogress {
    /**
     * 互斥锁标识
     */
    public static final String ASSIGNLOCK = "assignlock";
    /**
     * 互斥锁提示信息
     */
    public static final String ASSIGNLOCK_MSG = "assignlock_msg";
    /**
     * 锁标识
     */
    public static final String lockkey = "lockKey";
    /**
     * 互斥锁
     */
    public static final String MARK = "mark";
    /**
     * 初始
     */
    public static final String START = "start";
    /**
     * 执行中
     */
    public static final String DOING = "doing";
    /**
     * 完成
     */
    public static final String FINISH = "finish";
    /**
     * 关闭页面
     */
    public static final String CLOSEVIEW = "closeview";
    /**
     * 结果
     */
    public static final String RESULT = "result";
    /**
     * 结果-成功
     */
    public static final String SUCCESS = "success";
    /**
     * 结果-失败
     */
    public static final String ERROR = "error";
    /**
     * 结果文本
     */
    public static final String MSG = "msg";
    /**
     * 传递参数
     */
    public static final String PARAM= "param";
}
