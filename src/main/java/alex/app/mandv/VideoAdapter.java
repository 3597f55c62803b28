/*
 * RecyclerView adapter that shows video results: title, formatted duration and a thumbnail loaded
 * with Picasso. It keeps the list passed to its constructor rather than a copy, so items appended
 * through getItems show once the caller notifies the adapter. Each row's more button carries its
 * position as a tag and shares one listener that opens a popup menu. Tapping the row itself hands
 * the video to VK.getFiles. Both paths call MainActivity.showAds when the context is a
 * MainActivity.
 */
package alex.app.mandv;

import alex.app.mandv.API.VK;
import alex.app.mandv.Models.VideoModel;
import alex.app.mandv.Player.MediaController;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private ArrayList<VideoModel> items;
    /**
     * One listener serves every row. It finds the video from the Integer tag set in
     * onBindViewHolder, so the tag must be bound before a click can resolve an item.
     */
    private View.OnClickListener more = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                int index = (Integer) v.getTag();
                final VideoModel video = items.get(index);
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                popupMenu.getMenu().add(Menu.NONE, 1, 0, "Загрузить");
                // The second entry reads "delete" for a cached video or one owned by the logged-in
                // user, and "add" otherwise.
                popupMenu.getMenu().add(Menu.NONE, 2, 0, (video.cache) ? "Удалить" : (video.owner_id == VK.getInstance().userId)? "Удалить": "Добавить");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                // Menu id 1 queues the video for download through MediaController.
                                MediaController.getInstance().addDownload(video);
                                break;
                        }
                        if (v.getContext() instanceof MainActivity) ((MainActivity) v.getContext()).showAds();
                        return false;
                    }
                });
                popupMenu.show();
            } catch (NullPointerException e) {
                if (v.getContext() instanceof MainActivity) ((MainActivity) v.getContext()).showAds();
            }
        }
    };

    public VideoAdapter(ArrayList<VideoModel> _items) {
        items = _items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        VideoModel video = items.get(i);
        viewHolder.title.setText(video.title);
        viewHolder.duration.setText(AndroidUtilities.duration(video.duration));
        Picasso.with(viewHolder.poster.getContext()).load(video.thumb).into(viewHolder.poster);
        viewHolder.more.setImageResource(R.drawable.ic_action_more);
        // The bound position is kept on the button so the shared listener can find this row's
        // video.
        viewHolder.more.setTag(i);
        viewHolder.more.setOnClickListener(more);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live backing list with a raw type, which lets SearhActivity append VideoModel
     * items to it directly.
     */
    public ArrayList getItems() {
        return items;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, duration;
        ImageView poster, more;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.title);
            duration = (TextView) itemView.findViewById(R.id.duration);
            poster = (ImageView) itemView.findViewById(R.id.poster);
            more = (ImageView) itemView.findViewById(R.id.more);
        }

        /**
         * getPosition gives this holder's current position in the list. Any NullPointerException
         * from the lookup or from getFiles is ignored, and the ad check still runs.
         */
        @Override
        public void onClick(View v) {
            try {
                VK.getInstance().getFiles(items.get(getPosition()), v.getContext());
            } catch (NullPointerException e) {
            }
            if (v.getContext() instanceof MainActivity) ((MainActivity) v.getContext()).showAds();
        }
    }
}
