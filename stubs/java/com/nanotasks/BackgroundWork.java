// Stand-in for the nanotasks library, which no registry serves.
package com.nanotasks;

/**
 * Work that runs off the main thread.
 */
public interface BackgroundWork<T> {
    T doInBackground() throws Exception;
}
