package com.belbelix.androidsdk;

import android.view.View;
import android.view.ViewGroup;

/**
 * Creates and binds the views of the ads in a list.
 */
public interface AdRenderer {
    View createView(ViewGroup parent);

    void bindView(View view, BaseModel model);

    boolean isVideoRendered(View view);

    void release();
}
