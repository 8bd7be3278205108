/*
 * Common supertype for everything posted through Bus.
 */
package app.util;

public abstract class BusEvent {
}
