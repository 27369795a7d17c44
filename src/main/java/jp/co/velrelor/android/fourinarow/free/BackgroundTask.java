package jp.co.velrelor.android.fourinarow.free;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a background thread and delivers callbacks on the main thread.
 */
public abstract class BackgroundTask<TProgress, TResult>
{
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked only after doInBackground returns; setting it does not stop the work, it only makes
     * onCancelled run instead of onPostExecute.
     */
    private boolean       cancelled;

    private class WorkerTask
            implements Runnable
    {
        private TResult   result;

        private void runPreExecute()
        {
            onPreExecute();
        }

        private void runPostExecute()
        {
            if (!cancelled)
            {
                onPostExecute(result);
            }
            else
            {
                onCancelled();
            }
        }

        @Override
        public void run()
        {
            // onPreExecute is queued, not awaited, so doInBackground may start first; it still
            // runs before runPostExecute because both go through the same handler in order.
            mainHandler.post(() -> runPreExecute());
            // If this throws, neither onPostExecute nor onCancelled runs; the exception goes to
            // the worker thread's uncaught exception handler.
            result = doInBackground();
            mainHandler.post(() -> runPostExecute());
        }
    }

    private void dispatchProgress(TProgress values)
    {
        onProgressUpdate(values);
    }

    protected void onPreExecute()
    {
    }

    protected abstract TResult doInBackground();

    protected abstract void onPostExecute(TResult result);

    void onProgressUpdate(TProgress values)
    {
    }

    void onCancelled()
    {
    }

    void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    public void execute()
    {
        // Each call creates its own executor, so separate executions run on separate threads;
        // it is shut down at once, so its thread ends when the task does.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new WorkerTask());
        executor.shutdown();
    }

    void publishProgress(TProgress values)
    {
        mainHandler.post(() -> dispatchProgress(values));
    }
}
