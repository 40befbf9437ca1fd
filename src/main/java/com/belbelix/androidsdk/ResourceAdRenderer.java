/*
 * Inflates the caller's own layout resource for a list ad and fills an
 * InterstitialController.CarouselViewHolder with the views found under eight caller-supplied ids,
 * then stores the holder as the inflated view's tag. The two constructors differ only in the image
 * id, which the shorter one sets to 0. Both pack the ids into one array in a fixed order that
 * createView reads back by index. An id of 0 leaves its holder field null.
 */
package com.belbelix.androidsdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Renders list ads with the caller's own layout resource; an id of 0 means that view is absent.
 */
public class ResourceAdRenderer extends JsonAdRenderer {

    final int layoutId;
    // title, description, cta, icon, image, rating, video, videoOnly
    final int[] ids;

    public ResourceAdRenderer(BaseController<?> controller, int layoutId, int titleId,
                              int descriptionId, int ctaId, int iconId, int ratingId, int videoId,
                              int videoOnlyId) {
        // Passes 0 as the image id, so layouts built through this constructor always leave
        // holder.image null.
        this(controller, layoutId, titleId, descriptionId, ctaId, iconId, 0, ratingId, videoId,
                videoOnlyId);
    }

    public ResourceAdRenderer(BaseController<?> controller, int layoutId, int titleId,
                              int descriptionId, int ctaId, int iconId, int imageId, int ratingId,
                              int videoId, int videoOnlyId) {
        super(controller, null);
        this.layoutId = layoutId;
        // The order here must match the indexes createView reads, 0 for title through 7 for
        // videoOnly; swapping two constructor arguments puts a view into the wrong holder field.
        ids = new int[]{titleId, descriptionId, ctaId, iconId, imageId, ratingId, videoId, videoOnlyId};
    }

    @Override
    public View createView(ViewGroup parent) {
        // attachToRoot is false, so the parent adds the row itself later, while inflating against
        // the parent still applies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        InterstitialController.CarouselViewHolder holder = new InterstitialController.CarouselViewHolder();
        // Each cast throws ClassCastException when an id names a view of another type; ids[6] must
        // point at this package's VideoView, not the platform one.
        holder.title = (TextView) find(view, ids[0]);
        holder.description = (TextView) find(view, ids[1]);
        holder.cta = (TextView) find(view, ids[2]);
        holder.icon = (ImageView) find(view, ids[3]);
        holder.image = (ImageView) find(view, ids[4]);
        holder.rating = (ImageView) find(view, ids[5]);
        holder.video = (VideoView) find(view, ids[6]);
        holder.videoOnly = find(view, ids[7]);
        // The holder rides on the view's tag so later binding reaches the child views without
        // searching the tree again.
        view.setTag(holder);
        views.add(view);
        return view;
    }

    static View find(View view, int id) {
        // findViewById also returns null for an id missing from the layout, so an absent view and
        // an id of 0 both give a null field.
        return id == 0 ? null : view.findViewById(id);
    }
}
