/*
 * Lazily created process-wide singleton that stores the values passed to init; setLogEnabled must
 * run before init for the init log line to appear.
 */
package com.quaravik.tuan.datacolapi;

import android.content.Context;

import com.quaravik.tuan.util.KbLog;

/**
 * 数据采集：保存初始化时的设置
 */
public class DataColApi {

    private static DataColApi instance;

    private boolean logEnabled;
    private Context context;
    private String channel;
    private String appKey;
    private String token;

    private DataColApi() {
    }

    /**
     * Synchronized, so two threads cannot each create an instance.
     */
    public static synchronized DataColApi newInstance() {
        if (instance == null) {
            instance = new DataColApi();
        }
        return instance;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void init(Context context, String channel, String appKey, String token) {
        // Keeps the application context, which lives as long as the process, so the static
        // instance holds no activity.
        this.context = context.getApplicationContext();
        this.channel = channel;
        this.appKey = appKey;
        this.token = token;
        if (logEnabled) {
            KbLog.d("DataColApi", "init appKey=" + appKey + " channel=" + channel);
        }
    }
}
