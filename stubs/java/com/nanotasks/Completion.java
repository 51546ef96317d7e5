// Stand-in for the nanotasks library, which no registry serves.
package com.nanotasks;

import android.content.Context;

/**
 * Told on the main thread how a {@link BackgroundWork} ended.
 */
public interface Completion<T> {
    void onSuccess(Context context, T result);

    void onError(Context context, Exception e);
}
