/*
 * Supplies list rows for one series' videos, each with a thumbnail, title and subtitle. Count,
 * items and rows are read directly from the series' video list, and item ids are just positions. A
 * row's thumbnail uses the video's own image when it has one, otherwise the series thumbnail. Rows
 * are recycled through a view holder stored in the view's tag, and images are loaded through the
 * shared image loader.
 */
package com.renbera.modules.expandedvideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.cwc_877.R;
import com.renbera.general.CommonUtilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VideoListingAdapter extends BaseAdapter {

    private final Context context;
    private VideoSeries seriesInfo;

    public VideoListingAdapter(Context context, VideoSeries seriesInfo) {
        this.context = context;
        this.seriesInfo = seriesInfo;
    }

    @Override
    public int getCount() {
        // Reads the live list on each call, so the count always matches what getView indexes.
        return seriesInfo.getVideoList().size();
    }

    @Override
    public Object getItem(int position) {
        return seriesInfo.getVideoList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoItem videoItem = seriesInfo.getVideoList().get(position);

        String imageString;
        // A null or empty video thumbnail falls back to the series thumbnail. For example, a video
        // with thumbnail "" in a series with thumbnail "s.png" loads the base URL followed by
        // "api/image/s.png".
        if (videoItem.getVideoThumbnail() != null && !videoItem.getVideoThumbnail().equalsIgnoreCase("")){
            imageString = CommonUtilities.getBaseUrl(context) + "api/image/" + videoItem.getVideoThumbnail();
        }else{
            imageString = CommonUtilities.getBaseUrl(context) + "api/image/" + seriesInfo.getSeriesThumbnail();
        }

        SeriesViewHolder viewHolder;

        // Inflates and looks up child views only when no recycled row is passed in. Recycled rows
        // reuse the holder saved in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.expanded_video_list_item, parent, false);
            viewHolder = new SeriesViewHolder();

            viewHolder.videoThumbnail = (ImageView) convertView.findViewById(R.id.video_item_thumbnail);
            viewHolder.videoTitle = (TextView) convertView.findViewById(R.id.video_item_title);
            viewHolder.videoSubtitle = (TextView) convertView.findViewById(R.id.video_item_subtitle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SeriesViewHolder) convertView.getTag();
        }

        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
        // Called on every bind, including recycled rows, so a reused row gets this video's image.
        // The options cache the image in memory and on disk and pass null as the loading image.
        imageLoader.displayImage(imageString,
                viewHolder.videoThumbnail,
                new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build());
        viewHolder.videoTitle.setText(videoItem.getVideoTitle());
        viewHolder.videoSubtitle.setText(videoItem.getVideoSubtitle());

        return convertView;
    }

    static class SeriesViewHolder {
        ImageView videoThumbnail;
        TextView videoTitle, videoSubtitle;
    }
}
