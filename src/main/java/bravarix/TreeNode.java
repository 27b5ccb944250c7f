package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * A node of the blame result tree: a Section or a Group.
 */
public abstract class TreeNode implements Sized {

    abstract void accept(@NotNull TreeVisitor visitor);

    @Override
    public abstract int size(boolean added);
}
