// Stand-in for the host platform: a progress bar control (running state and text kept).
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private boolean running;
    private String text;

    public ProgressBar() {
    }

    public ProgressBar(String key) {
        super(key);
    }

    /** Progress ticks are delivered by the host calling the plug-in; listeners are not kept here. */
    public void addProgressListener(ProgresssListener listener) {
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
    }

    public void setPercent(int percent, String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
