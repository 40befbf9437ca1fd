/*
 * Adapts a placement's JSON layout to the AdRenderer interface used for list rows. createView
 * builds each row through DynamicLayout.createView with the interstitial's holder class and
 * remembers it. bindView fills the holder's views from a BaseModel, leaving images to ImageLoader
 * and AdChoices and media to the controller. release unbinds the video of every remembered row.
 */
package com.belbelix.androidsdk;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders list ads with the placement's JSON layout, built as the interstitial's pages are.
 */
public class JsonAdRenderer implements AdRenderer {

    final BaseController<?> controller;
    final JSONObject layout;
    // the rows created, so release can stop their videos
    final List<View> views = new ArrayList<>();

    public JsonAdRenderer(BaseController<?> controller, JSONObject layout) {
        this.controller = controller;
        this.layout = layout;
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = DynamicLayout.createView(parent.getContext(), layout,
                InterstitialController.CarouselViewHolder.class);
        // Rows stay referenced here until release.
        views.add(view);
        return view;
    }

    @Override
    public void bindView(View view, BaseModel model) {
        // The holder comes from the tag that createView set; a row whose holder could not be
        // filled carries no tag.
        InterstitialController.CarouselViewHolder holder =
                (InterstitialController.CarouselViewHolder) view.getTag();
        // Each holder field is null when the layout has no matching named view, so each is
        // checked; bindMedia handles its own nulls.
        if (holder.title != null) {
            holder.title.setText(model.getTitle());
        }
        if (holder.description != null) {
            holder.description.setText(model.getDescription());
        }
        if (holder.cta != null) {
            holder.cta.setText(model.getCtaText());
        }
        if (holder.icon != null) {
            ImageLoader.load(model.getIcon().getUrl(), holder.icon);
        }
        if (holder.rating != null) {
            ImageLoader.load(model.getRatingUrl(), holder.rating);
        }
        if (holder.adChoices != null) {
            controller.bindAdChoices(holder.adChoices, model.getAdChoices());
        }
        controller.bindMedia(model, holder.image, holder.video, holder.videoOnly);
    }

    /**
     * @return true when the row's video view holds a downloaded video
     */
    @Override
    public boolean isVideoRendered(View view) {
        VideoView video = view.findViewWithTag(VideoView.TAG);
        // A row without a VideoView, or with one that has no bound model, gives false.
        return video != null && video.model != null && video.model.file != null;
    }

    @Override
    public void release() {
        for (View view : views) {
            VideoView video = view.findViewWithTag(VideoView.TAG);
            if (video != null) {
                // Binding null detaches each video from its model before the list of rows is
                // emptied.
                video.bindModel(null);
            }
        }
        views.clear();
    }
}
