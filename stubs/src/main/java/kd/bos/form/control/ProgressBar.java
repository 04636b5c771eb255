// Stand-in for the host platform: a progress bar control; the host calls fireProgress to tick its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean running;
    private int percent;
    private String text;

    public ProgressBar() {
    }

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }
}
