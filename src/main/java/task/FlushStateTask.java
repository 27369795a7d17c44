package task;

/**
 * Forgets the last state, so the next success state is handed on whatever it is
 */
public class FlushStateTask extends AsyncStateTask {
    public FlushStateTask(StateProvider provider) {
        super(provider);
    }

    @Override
    public void run() {
        provider.setContextJson(null);
    }
}
