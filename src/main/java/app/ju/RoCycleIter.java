/*
 * Wraps a collection as an iterator that restarts from the beginning whenever the inner iterator
 * runs out, so next never ends while the collection has elements. It also keeps the last element
 * it returned, so a caller can read it again without advancing.
 */
package app.ju;

import java.util.Collection;
import java.util.Iterator;

/**
 * A read-only iterator that cycles endlessly over the source collection.
 */
public final class RoCycleIter<T> implements Iterator<T>, Iterable<T> {
    private static final String ID = "RoCycleIter";
    private final Collection<T> collection;
    private Iterator<T> iter;
    private T current;

    /**
     * The source collection.
     */
    public RoCycleIter(Collection<T> collection) {
        this.collection = collection;
    }

    @Override
    public boolean hasNext() {
        // Stays true for as long as the collection is non-empty, because next wraps around.
        return collection != null && !collection.isEmpty();
    }

    @Override
    public T next() {
        // A null or empty collection yields null instead of throwing.
        if (collection == null || collection.isEmpty()) {
            return null;
        }
        // The inner iterator is created on the first call and created again at the end, so over
        // [a, b] calls return a, b, a, b.
        if (iter == null || !iter.hasNext()) {
            iter = collection.iterator();
        }
        current = iter.next();
        return current;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException(D.TAG + "::" + ID + "::remove() -> not supported");
    }

    @Override
    public Iterator<T> iterator() {
        // Looping over this as an Iterable makes one finite pass, unlike calling next.
        return collection == null ? null : collection.iterator();
    }

    public T currentOrNext() {
        // Returns the last element handed out, or advances if none has been handed out yet.
        return current == null ? next() : current;
    }
}
