package com.belrorio.notificationhistoryplus.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Runs an AsyncTask on a named executor
 */
public class TaskHelper {

    public static final String TAG = "TaskHelper";

    /**
     * "SERIAL_EXECUTOR" runs tasks one at a time; any other name uses the thread pool
     * @param task
     * @param executorName
     */
    public static void execute(AsyncTask task, String executorName) {
        // The params array is passed as null: through the raw type, an empty varargs call would
        // create an Object[], which the task's typed doInBackground(Long...) cannot accept.
        Executor executor = "SERIAL_EXECUTOR".equals(executorName)
                ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR;
        task.executeOnExecutor(executor, (Object[]) null);
    }
}
