package com.belbelix.androidsdk;

/**
 * What the instream controller asks of the adapter that wraps the list data.
 */
public interface InstreamAdapterListener {
    int getOriginalItemCount();

    long getOriginalItemId(int position);

    int getAdViewType();

    int getOriginalItemViewType(int position);

    void onDataChanged();
}
