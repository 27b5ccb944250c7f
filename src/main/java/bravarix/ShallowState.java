package bravarix;

/**
 * Tells the caller of a cache update whether the cache was rebuilt.
 */
public final class ShallowState {

    private boolean rebuild;

    public boolean isRebuild() {
        return rebuild;
    }

    public void setRebuild(boolean rebuild) {
        this.rebuild = rebuild;
    }
}
