package ad.tracking;

import androidx.annotation.VisibleForTesting;

import java.util.HashSet;

import org.json.JSONObject;

import task.AsyncStateTask;
import task.FailureStateTask;
import task.FlushStateTask;
import task.SuccessStateTask;
import task.TaskQueue;

/**
 * Submits the state tasks of the tracked ad sessions to a queue
 */
public class AdSessionSender implements AsyncStateTask.StateProvider {

    /**
     * All state tasks go through this one queue in submission order.
     */
    private final TaskQueue taskQueue;
    private JSONObject contextJson;

    /**
     * Initializes a new instance of the {@link AdSessionSender} class.
     */
    public AdSessionSender(TaskQueue taskQueue) {
        this.taskQueue = taskQueue;
    }

    /**
     * Submits a flush task to the queue
     */
    public void flush() {
        // The flush task is handed this instance as its StateProvider, so it can read and write
        // contextJson.
        taskQueue.submit(new FlushStateTask(this));
    }

    // --------------------------------------------------
    // StateProvider implementation
    // --------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    @VisibleForTesting
    public void setContextJson(JSONObject value) {
        // contextJson is the state that is shared with the submitted tasks through StateProvider.
        contextJson = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @VisibleForTesting
    public JSONObject getContextJson() {
        return contextJson;
    }

    /**
     * Sends valid sessions
     *
     * @param jsonObject    The json object
     * @param validIds      The valid ad identifier list
     * @param timestamp     The timestamp of the message
     */
    public void sendSuccess(
            JSONObject jsonObject,
            HashSet<String> validIds,
            long timestamp) {
        // The id set is passed to the task as given.
        taskQueue.submit(new SuccessStateTask(this, validIds, jsonObject, timestamp));
    }

    /**
     * Sends failure notification
     *
     * @param jsonObject    The json object
     * @param invalidIds    The invalid ad identifier list
     * @param timestamp     The timestamp of the message
     */
    public void sendFailure(
            JSONObject jsonObject,
            HashSet<String> invalidIds,
            long timestamp) {
        taskQueue.submit(new FailureStateTask(this, invalidIds, jsonObject, timestamp));
    }

}
