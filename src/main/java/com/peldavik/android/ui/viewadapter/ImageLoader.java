package com.peldavik.android.ui.viewadapter;

import android.content.Context;
import android.widget.ImageView;

import com.peldavik.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import us.calnerio.model.TopicFile;

/**
 * Loads a comment's picture into its row: from the topic file's local copy, else from the given
 * path, else from the topic file's URL.
 */
public class ImageLoader {
    /** Longest side, in pixels, a picture is decoded at. */
    private static final int MAX_SIZE = 512;

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void displayImage(String path, ImageView imageView, TopicFile topicFile) {
        File file = topicFile != null && topicFile.getContent() != null ? topicFile.getContent() : new File(path);
        Picasso picasso = Picasso.with(context);
        RequestCreator request = file.exists() || topicFile == null ? picasso.load(file) : picasso.load(topicFile.url);
        request.resize(MAX_SIZE, MAX_SIZE)
                .centerInside()
                .onlyScaleDown()
                .error(R.drawable.no_image_available)
                .into(imageView);
    }
}
