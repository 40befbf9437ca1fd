package com.belbelix.androidsdk;

import android.view.View;

/**
 * Binds an ad to one page of a dynamic layout.
 */
public interface CarouselBinder {
    void bindItem(View itemView, BaseModel model, int position, int total);
}
