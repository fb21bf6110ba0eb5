/*
 * A LitePal row for one finished test. Each private field becomes a column of the HistoryPal
 * table, and the tests read them back as delay, wifiID, downNet, upLoad and time. The class has
 * only setters, so values go in by saving and come out through queries.
 */
package com.cytedex.idonetspeed.litepal;

import org.litepal.crud.LitePalSupport;

/**
 * One finished run, as saveHistory stores it.
 */
public class HistoryPal extends LitePalSupport {

    private String delay;
    private int wifiID;
    private String downNet;
    private String upLoad;
    private String time;

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public void setWifiID(int wifiID) {
        this.wifiID = wifiID;
    }

    public void setDownNet(String downNet) {
        this.downNet = downNet;
    }

    public void setUpLoad(String upLoad) {
        this.upLoad = upLoad;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
