package bravarix;

/**
 * Notifies about a change through onChanged.
 */
public abstract class ChangeNotifier {

    public void fire() {
        onChanged();
    }

    protected abstract void onChanged();
}
