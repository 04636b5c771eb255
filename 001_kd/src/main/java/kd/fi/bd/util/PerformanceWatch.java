/*
 * Times named segments by wall clock and lists them with a total. When disabled, start and stop do
 * nothing and show reports "total 0 ms".
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 分段计时：start 开始一段，stop 结束当前段，show 列出各段耗时
 */
public class PerformanceWatch {

    private final String name;
    private final boolean enable;
    private final List<String> taskNames = new ArrayList<>(8);
    private final List<Long> taskCosts = new ArrayList<>(8);
    private String currentTask;
    private long startTime;

    public PerformanceWatch(Class<?> watchOn, String name, boolean enable) {
        this.name = watchOn.getSimpleName() + " " + name;
        this.enable = enable;
    }

    /**
     * 开始新的一段；上一段未结束时先结束它
     */
    public void start(String taskName) {
        if (!enable) {
            return;
        }
        if (currentTask != null) {
            // Starting a new segment closes any open one, so consecutive starts need no stop.
            stop();
        }
        currentTask = taskName;
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        // A stop with no open segment is ignored.
        if (!enable || currentTask == null) {
            return;
        }
        long cost = System.currentTimeMillis() - startTime;
        taskNames.add(currentTask);
        taskCosts.add(cost);
        currentTask = null;
    }

    /**
     * A segment that is still open is not listed. e.g. load 120 and save 30 print "[load: 120 ms]
     * [save: 30 ms] total 150 ms".
     */
    public String show() {
        StringBuilder sb = new StringBuilder(name).append(" PerformanceWatch:");
        long total = 0;
        for (int i = 0; i < taskNames.size(); i++) {
            sb.append(" [").append(taskNames.get(i)).append(": ").append(taskCosts.get(i)).append(" ms]");
            total += taskCosts.get(i);
        }
        sb.append(" total ").append(total).append(" ms");
        return sb.toString();
    }
}
