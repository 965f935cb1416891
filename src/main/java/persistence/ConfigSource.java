package persistence;

/**
 * What Component.config() hands out; Config is one.
 */
public interface ConfigSource {
}
