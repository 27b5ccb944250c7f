package bravarix;

/**
 * A task that ShellManager.runTasks runs.
 */
public interface ShellTask {
    void run();
}
