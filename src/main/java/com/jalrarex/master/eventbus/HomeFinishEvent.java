/*
 * Event carrying an isFinish flag; HomeActivity closes itself when it is true.
 */
package com.jalrarex.master.eventbus;

public class HomeFinishEvent {
    public boolean isFinish = false;

    public HomeFinishEvent(boolean isFinish) {
        this.isFinish = isFinish;
    }
}
