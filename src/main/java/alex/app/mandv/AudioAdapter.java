/*
 * Shows audio rows with title, artist, a state prefix and duration, turns a row tap into playback
 * and the "more" icon into a popup menu. Each bind reads download and playback state fresh from
 * MediaController, so a redraw is all a row needs to catch up. MediaController calls updateAdapter
 * and updateDuration back only between onAttachedToRecyclerView and onDetachedFromRecyclerView,
 * which add and remove the listener under the same toString() key. The list given to the
 * constructor is held as is: getItems returns it and a row tap passes it to playAudio.
 */
package alex.app.mandv;

import alex.app.mandv.API.SQLDatabase;
import alex.app.mandv.API.VK;
import alex.app.mandv.Models.AudioModel;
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

import java.util.ArrayList;

/**
 * Adapter over the list passed in, like VideoAdapter. While attached to a RecyclerView it listens
 * to MediaController, so the playing row shows its state and elapsed time, and rows in the
 * download queue show theirs.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> implements MediaController.MusicCenter {
    /**
     * The caller's list itself, not a copy.
     */
    private ArrayList<AudioModel> items;
    /**
     * One listener is shared by all rows. The row comes from the position stored as the view's tag
     * in onBindViewHolder.
     */
    private View.OnClickListener more = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                // The tag is set again on each bind, so a recycled view holds the position it was
                // last bound to.
                int index = (Integer) v.getTag();
                final AudioModel audio = items.get(index);
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                popupMenu.getMenu().add(Menu.NONE, 1, 0, "Загрузить");
                // Item 2 reads "Удалить" for a saved audio or for one whose owner_id equals the
                // signed-in userId, and "Добавить" otherwise. For example, with userId 1, an
                // unsaved audio of owner 1 shows "Удалить" and one of owner 5 shows "Добавить".
                popupMenu.getMenu().add(Menu.NONE, 2, 0, (audio.cache) ? "Удалить" : (audio.owner_id == VK.getInstance().userId) ? "Удалить" : "Добавить");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                // Item 1 hands the audio to MediaController's download queue; its
                                // row state comes from checkDownload and isDownloading on the next
                                // bind.
                                MediaController.getInstance().addDownload(audio);
                                break;
                            case 2:
                                // A saved audio leaves the saved list; any other is added to or
                                // deleted from the user's audio on VK.
                                if (audio.cache) {
                                    SQLDatabase.deleteAudioSD(audio.id, audio.owner_id);
                                } else if (v.getContext() instanceof MainActivity) {
                                    ((MainActivity) v.getContext()).addORdelete(audio.id, audio.owner_id);
                                }
                                break;
                        }
                        // Ads follow either choice; returning false leaves the menu click
                        // unconsumed.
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

    public AudioAdapter(ArrayList<AudioModel> _items) {
        items = _items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.audio, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        AudioModel audio = items.get(i);
        MediaController controller = MediaController.getInstance();
        // Download state is keyed by "audio" plus the item id, so item "1_5" is looked up as
        // "audio1_5".
        String fileId = "audio" + audio.itemId;
        // Downloading wins over queued, which wins over saved; null means no prefix. A saved audio
        // that is queued shows "В очереди · artist".
        String state = controller.isDownloading(fileId) ? "Загрузка" : controller.checkDownload(fileId) ? "В очереди" : audio.cache ? "Сохранено" : null;
        viewHolder.title.setText(audio.title);
        viewHolder.artist.setText(state == null ? audio.artist : state + " · " + audio.artist);
        // The playing row shows the elapsed time instead of the length.
        if (controller.isActive(audio.itemId)) {
            // getCurrent is in milliseconds: 65400 gives "▶ 1:05", or "❚❚ 1:05" while paused.
            viewHolder.duration.setText((controller.isPaused() ? "❚❚ " : "▶ ") + AndroidUtilities.duration(controller.getCurrent() / 1000));
        } else {
            viewHolder.duration.setText(AndroidUtilities.duration(audio.duration));
        }
        viewHolder.more.setImageResource(R.drawable.ic_action_more);
        viewHolder.more.setTag(i);
        viewHolder.more.setOnClickListener(more);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ArrayList<AudioModel> getItems() {
        return items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        MediaController.getInstance().addMusicLisener(this, toString());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        MediaController.getInstance().removeMusicListener(toString());
    }

    @Override
    public void updateAdapter(String active, String prev) {
        // Both arguments go unused; every row is rebound, so the old playing row loses its marker
        // and the new one gains it.
        notifyDataSetChanged();
    }

    @Override
    public void updateDuration(int i) {
        // Rebinds only the active rows, so the elapsed time updates without redrawing the whole
        // list; a track listed twice updates in both places.
        for (int position = 0; position < items.size(); ++position) {
            if (MediaController.getInstance().isActive(items.get(position).itemId)) {
                notifyItemChanged(position);
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, artist, duration;
        ImageView more;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.title);
            artist = (TextView) itemView.findViewById(R.id.artist);
            duration = (TextView) itemView.findViewById(R.id.duration);
            more = (ImageView) itemView.findViewById(R.id.more);
        }

        @Override
        public void onClick(View v) {
            // The row's position at tap time and the whole shown list are passed, so the list
            // becomes the playback queue.
            MediaController.getInstance().playAudio(items, getPosition());
            if (v.getContext() instanceof MainActivity) ((MainActivity) v.getContext()).showAds();
        }
    }
}
