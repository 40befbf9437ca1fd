/*
 * Turns a JSON layout description into views and lays out one such page per ad in a horizontally
 * scrolling container, each page as wide as the screen. createView builds the tree with build,
 * collects the views that carry a "name", and fills a holder object by reflection so binders can
 * reach those views. The CarouselBinder fills each page, and a video ad starts a download whose
 * success binds the video to that page's VideoView. createView also builds list rows for
 * JsonAdRenderer.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.androidsdk.ui.AdChoicesView;
import com.belbelix.json2view.c;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one page per ad from the JSON layout of a placement. In carousel mode the pages stand
 * side by side and scroll; otherwise only the first ad is shown.
 */
public class DynamicLayout extends HorizontalScrollView {

    public DynamicLayout(Activity activity, Class holderClass, JSONObject layout,
                         List<BaseModel> ads, CarouselBinder binder, boolean carouselMode) {
        super(activity);
        // Stretches the page row to the scroll view's width when the row is narrower.
        setFillViewport(true);
        LinearLayout pages = new LinearLayout(activity);
        addView(pages);
        // Each page takes the full screen width in pixels, so three ads make a row three screens
        // wide.
        int width = getResources().getDisplayMetrics().widthPixels;
        // Without carousel mode at most one page is built: one for a non-empty list, none for an
        // empty one.
        int total = carouselMode ? ads.size() : Math.min(1, ads.size());
        for (int i = 0; i < total; i++) {
            final View page = createView(activity, layout, holderClass);
            pages.addView(page, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            binder.bindItem(page, ads.get(i), i, total);
            if (ads.get(i).isVideo()) {
                // the page's video plays once it is downloaded
                startVideoDownload(ads.get(i), new VideoDownloadTask.DownloadListener() {
                    @Override
                    public void onSuccess(BaseModel model) {
                        // The lookup by tag is limited to this page, so each page binds its own
                        // ad's video.
                        VideoView video = page.findViewWithTag(VideoView.TAG);
                        if (video != null) {
                            video.bindModel(model.getVideoModel());
                        }
                    }

                    @Override
                    public void onError(VideoDownloadTask.VideoDownloadException e) {
                        BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Fail to load Video", e);
                    }
                }, null);
            }
        }
    }

    public static void startVideoDownload(BaseModel model, VideoDownloadTask.DownloadListener listener,
                                          DownloadOptions options) {
        // The download runs on the shared executor and reports to the given listener.
        CommonUtils.executor.execute(new VideoDownloadTask(model, listener));
    }

    /**
     * Builds the view of a layout and tags it with a new holder whose @c fields hold the views of
     * those names; a HashMap field gets the ids of all named views.
     */
    static View createView(Context context, JSONObject layout, Class<?> holderClass) {
        Map<String, View> named = new HashMap<>();
        View view = build(context, layout, named);
        try {
            // The holder class needs a public no-argument constructor, and only public fields are
            // considered; a failure here or while setting fields is logged and the view is
            // returned without a tag.
            Object holder = holderClass.newInstance();
            for (Field field : holderClass.getFields()) {
                c name = field.getAnnotation(c.class);
                // A field is set only when the view looked up by its annotation value exists and
                // is an instance of the field's type; otherwise it stays null, so binders must
                // allow null fields.
                if (name != null && field.getType().isInstance(named.get(name.a()))) {
                    field.set(holder, named.get(name.a()));
                } else if (field.getType() == HashMap.class) {
                    HashMap<String, Integer> ids = new HashMap<>();
                    for (Map.Entry<String, View> entry : named.entrySet()) {
                        // Each named view gets a freshly generated id, so the map's ids match this
                        // built tree only.
                        entry.getValue().setId(View.generateViewId());
                        ids.put(entry.getKey(), entry.getValue().getId());
                    }
                    field.set(holder, ids);
                }
            }
            view.setTag(holder);
        } catch (Exception e) {
            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Failed to fill " + holderClass, e);
        }
        return view;
    }

    static View build(Context context, JSONObject json, Map<String, View> named) {
        String widget = json.optString("widget");
        View view;
        if ("LinearLayout".equals(widget)) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation("horizontal".equals(json.optString("orientation"))
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            view = linearLayout;
        } else if ("FrameLayout".equals(widget)) {
            view = new FrameLayout(context);
        } else if ("TextView".equals(widget)) {
            view = new TextView(context);
        } else if ("Button".equals(widget)) {
            view = new Button(context);
        } else if ("ImageView".equals(widget)) {
            view = new ImageView(context);
        } else if ("VideoView".equals(widget)) {
            view = new VideoView(context);
        } else if ("AdChoicesView".equals(widget)) {
            view = new AdChoicesView(context);
        } else {
            // Any other or missing widget name yields a plain View, which cannot hold children.
            view = new View(context);
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Numbers are dp: with density 2.0, a width of 150 becomes 300 px.
        view.setLayoutParams(new ViewGroup.LayoutParams(size(json.opt("width"), density),
                size(json.opt("height"), density)));
        // Button is a TextView subclass, so it also takes text, size and colour; textSize is read
        // in sp.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setText(json.optString("text"));
            if (json.has("textSize")) {
                text.setTextSize((float) json.optDouble("textSize"));
            }
            if (json.has("textColor")) {
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB".
                text.setTextColor(Color.parseColor(json.optString("textColor")));
            }
        }
        if (json.has("background")) {
            view.setBackgroundColor(Color.parseColor(json.optString("background")));
        }
        if (json.has("name")) {
            // A later view with the same name replaces the earlier one in the map.
            named.put(json.optString("name"), view);
        }
        JSONArray children = json.optJSONArray("children");
        // Children are built depth first into the same name map; the cast needs the parent's
        // widget to be a layout.
        for (int i = 0; children != null && i < children.length(); i++) {
            ((ViewGroup) view).addView(build(context, children.optJSONObject(i), named));
        }
        return view;
    }

    /**
     * @param value a size in dp, "match_parent" or "wrap_content"
     */
    static int size(Object value, float density) {
        if (value instanceof Number) {
            // Truncated toward zero, so 0.3 dp at density 1.0 gives 0 px.
            return (int) (((Number) value).floatValue() * density);
        }
        // Any other value, including a missing one, means wrap_content.
        return "match_parent".equals(value) ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
