package repository;

/**
 * ChatService's cache slot; Repository is one.
 */
public interface Cache {
}
