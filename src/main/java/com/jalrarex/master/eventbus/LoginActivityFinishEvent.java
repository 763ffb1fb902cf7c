/*
 * Event whose isFinish flag is set once at construction and never changes.
 */
package com.jalrarex.master.eventbus;

public class LoginActivityFinishEvent {
    public final boolean isFinish;

    public LoginActivityFinishEvent(boolean isFinish) {
        this.isFinish = isFinish;
    }
}
