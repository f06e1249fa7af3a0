/*
 * A lazily created process-wide singleton that owns one fixed pool for network work.
 */
package com.valmeza.livingdetection.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared background executors of the SDK.
 */
public class AppExecutors {
    private static AppExecutors instance;

    /**
     * Three threads; any further tasks wait in the pool's queue until one is free.
     */
    private final ExecutorService networkIO = Executors.newFixedThreadPool(3);

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor networkIO() {
        return networkIO;
    }
}
