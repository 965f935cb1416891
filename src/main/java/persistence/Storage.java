package persistence;

/**
 * Given by StorageModule; it is given nothing.
 */
public final class Storage {
}
