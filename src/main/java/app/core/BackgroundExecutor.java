/*
 * One shared pool of five threads, created when the class loads, for background tasks.
 */
package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    public static ExecutorService executor;

    static {
        executor = Executors.newFixedThreadPool(5);
    }

    public static ExecutorService getExecutor() {
        return executor;
    }
}
