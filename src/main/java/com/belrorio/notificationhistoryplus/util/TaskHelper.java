package com.belrorio.notificationhistoryplus.util;

import android.os.AsyncTask;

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
        if ("SERIAL_EXECUTOR".equals(executorName)) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Object[]) null);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
        }
    }
}
