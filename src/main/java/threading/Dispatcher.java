package threading;

/**
 * Handed to the graph by ThreadingModule and SchedulersModule; it is given nothing.
 */
public final class Dispatcher {
}
