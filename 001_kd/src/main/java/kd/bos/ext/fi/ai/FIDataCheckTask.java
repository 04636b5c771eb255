package kd.bos.ext.fi.ai;

/**
 * 财务数据检查任务：检查通过返回 true，发现问题时返回 false
 */
public interface FIDataCheckTask {

    boolean execute();
}
