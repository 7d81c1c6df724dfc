/*
 * Base for all flows: trigger runs the optional before-runnable first, then the subclass's
 * doTrigger, both on the caller's thread.
 */
package com.obrorio.android.flows;

import com.obrorio.android.internal.ObrorioThread;

public abstract class Flow {
    private Runnable beforeRunnable;

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    abstract protected void doTrigger();

    public void setBeforeTriggerRunnable(Runnable r){
        beforeRunnable = r;
    }

    public void trigger(){
        if (beforeRunnable != null)
            beforeRunnable.run();

        doTrigger();
    }
}
