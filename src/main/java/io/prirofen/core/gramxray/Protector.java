/*
 * Callback handed to the native start and measurement calls, which receive socket descriptors
 * through protect.
 */
package io.prirofen.core.gramxray;

public interface Protector {
    boolean protect(long fd);
}
