/*
 * Drives a repeating timer display: the shared Runnable pushes TimerUtils' current value to the
 * static observer, then reposts itself on TimerUtils' handler every 90 ms.
 */
package com.apps.bsideme.clientmodule.helpers;

public class Timer {
    static Observer observer;


    public void setObserver(Observer observer) {
        Timer.observer = observer;
    }

    private static Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            observer.updateTimer(TimerUtils.getInstance().getTimer());
            TimerUtils.getInstance().getTimerHandler().postDelayed(this, 90);
        }
    };


    public static Runnable getTimerRunnable() {
        return timerRunnable;
    }


}
