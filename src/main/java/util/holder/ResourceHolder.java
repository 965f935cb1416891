package util.holder;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

/**
 * Holds a single object as a {@link Resource}; its size is always 1 and recycling it does nothing.
 */
public class ResourceHolder<T> implements Resource<T>{

    protected final T resource;

    public ResourceHolder(T resource) {
        // The held object must be non-null. It is checked once here and never replaced.
        this.resource = Preconditions.checkNotNull(resource);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getResourceClass() {
        // Returns the runtime class, which may be a subclass of T, hence the unchecked cast.
        return (Class<T>) resource.getClass();
    }

    @Override
    public final T get() {
        return resource;
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public void recycle() {
        // Do nothing by default.
    }
}
