package org.elrotra.bpmdj.mixedit.application;

import com.sun.javafx.tk.quantum.QuantumToolkit;

import javafx.animation.AnimationTimer;

/**
 * Calls onFrame about once per display refresh interval.
 */
public abstract class FrameTimer extends AnimationTimer {

    @Override
    final public void handle(long now) {
        // Skips refresh pulses that arrive within half an interval of the last frame, so onFrame
        // runs about once per interval even when pulse timing jitters.
        if (now < this.nextFrameTime) return;
        this.nextFrameTime=now + this.frameInterval / 2;        
        onFrame(now);
    }

    /**
     * Nanoseconds per refresh; integer division rounds down, so 60 Hz gives 16666666.
     */
    final long frameInterval= 1000000000L / QuantumToolkit.getToolkit().getRefreshRate();

    long nextFrameTime;

    abstract protected void onFrame(long now);
    
}
