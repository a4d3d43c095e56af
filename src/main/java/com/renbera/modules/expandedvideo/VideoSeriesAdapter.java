/*
 * Supplies grid cells for the series in an ExpandedVideoInfo, each showing the series thumbnail
 * and title. updateVideoInfo swaps in a new info object and notifies the grid, so later counts and
 * cells come from the new list. Cells are recycled through a view holder kept in the view's tag,
 * and images come from the shared image loader.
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

public class VideoSeriesAdapter extends BaseAdapter {

    private final Context context;
    private ExpandedVideoInfo videoInfo;

    public VideoSeriesAdapter(Context context, ExpandedVideoInfo videoInfo) {
        this.context = context;
        this.videoInfo = videoInfo;
    }

    public void updateVideoInfo( ExpandedVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        // Without this notification the grid would keep its old count and cells after the info
        // object is replaced.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videoInfo.getSeriesList().size();
    }

    @Override
    public Object getItem(int position) {
        return videoInfo.getSeriesList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoSeries series = videoInfo.getSeriesList().get(position);

        // Unlike the video list adapter, there is no fallback here: the URL always uses the series
        // thumbnail, even when it is null or empty.
        String imageString = CommonUtilities.getBaseUrl(context) + "api/image/" + series.getSeriesThumbnail();

        ExpandedVideoViewHolder viewHolder;
        // Inflates only when no recycled cell is supplied. Otherwise the holder saved in the tag
        // is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.expanded_video_series_item, parent, false);
            viewHolder = new ExpandedVideoViewHolder();

            viewHolder.seriesThumbnail = (ImageView) convertView.findViewById(R.id.video_series_thumbnail);
            viewHolder.seriesTitle = (TextView) convertView.findViewById(R.id.video_series_title);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ExpandedVideoViewHolder) convertView.getTag();
        }

        ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
        imageLoader.displayImage(imageString, viewHolder.seriesThumbnail, new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnLoading(null).build());
        viewHolder.seriesTitle.setText(series.getSeriesTitle());

        return convertView;
    }

    static class ExpandedVideoViewHolder {
        ImageView seriesThumbnail;
        TextView seriesTitle;
    }
}
