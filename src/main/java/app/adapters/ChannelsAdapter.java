/*
 * Binds each cursor row to a recycled card view. The logo comes from a local image file, which is
 * decoded once and kept in a byte-sized LRU cache. When marking is on, a favourite's title takes
 * the theme accent colour. A click reports the row's channel id to the listener. The cache lives
 * as long as the adapter, and close() empties it.
 */
package app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.radio.RecyclerFragment;
import app.utils.BitmapUtils;

import com.internetradio.Mali.R;

import bratania.android.fad7.utils.ViewFinder;
import bratania.android.ids.ThemeUtils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Shows a card per channel row: its logo, its name, and its dial or else the region name.
 */
public class ChannelsAdapter extends RecyclerFragment.CursorRecyclerAdapter<ChannelsAdapter.ChannelViewHolder> implements Closeable {

    public interface ChannelClickListener {
        void onChannelClick(long channelId);
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {

        public final ImageView logo;

        public final TextView title;

        public final TextView subTitle;

        /**
         * The title colours of the layout, given back to channels that are not marked.
         */
        public final ColorStateList titleColors;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView) ViewFinder.findView(itemView, R.id.image__logo);
            title = (TextView) ViewFinder.findView(itemView, R.id.text__title);
            subTitle = (TextView) ViewFinder.findView(itemView, R.id.text__sub_title);
            titleColors = title.getTextColors();
        }
    }

    /**
     * Logos by file path, sized by their byte counts, up to an eighth of the memory the VM may use.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        // Counting each bitmap in bytes makes the capacity a byte budget: with a 256 MB heap limit
        // the cache holds about 32 MB of logos and evicts the least recently used first.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return BitmapUtils.getBitmapByteCount(value);
        }
    };

    /**
     * When false, every title keeps the layout colours, whatever the favorite column holds.
     */
    private final boolean markFavorites;

    private final CharSequence regionName;

    private final int accentColor;

    /**
     * May stay null, and clicks are then ignored. It is read at click time, so a listener set
     * after binding still receives clicks.
     */
    private ChannelClickListener channelClickListener;

    public ChannelsAdapter(Context context, boolean markFavorites, int columns, CharSequence regionName) {
        super(context);
        this.markFavorites = markFavorites;
        this.regionName = regionName;
        accentColor = ThemeUtils.getAttrColor(context, R.attr.colorAccent, Color.WHITE);
    }

    public void setChannelClickListener(ChannelClickListener channelClickListener) {
        this.channelClickListener = channelClickListener;
    }

    public LruCache<String, Bitmap> getCache() {
        return cache;
    }

    /**
     * Gives the logo of the file, from the cache or decoded into it; {@code null} if there is none.
     */
    private Bitmap getLogo(String path) {
        if (TextUtils.isEmpty(path)) return null;
        Bitmap bitmap = cache.get(path);
        if (bitmap == null) {
            // A missing or undecodable file gives null, which is not cached, so the decode is
            // tried again on the next bind.
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) cache.put(path, bitmap);
        }
        return bitmap;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item__radio_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        final Cursor cursor = getCursor();
        // A position the cursor cannot reach leaves the recycled holder showing its earlier row.
        if (!cursor.moveToPosition(position)) return;

        final long channelId = cursor.getLong(cursor.getColumnIndex("channel_id"));
        final String dial = cursor.getString(cursor.getColumnIndex("dial"));

        final Bitmap logo = getLogo(cursor.getString(cursor.getColumnIndex("local_image_file")));
        // Both branches set an image because holders are recycled; without the fallback, a row
        // with no logo would show another channel's logo.
        if (logo != null) holder.logo.setImageBitmap(logo);
        else holder.logo.setImageResource(R.mipmap.ic_launcher);

        holder.title.setText(cursor.getString(cursor.getColumnIndex("display_name")));
        // Only a favorite value of exactly 1 counts. The else branch restores the saved colours so
        // that a recycled accent title does not carry over to an unmarked row.
        if (markFavorites && cursor.getInt(cursor.getColumnIndex("favorite")) == 1)
            holder.title.setTextColor(accentColor);
        else
            holder.title.setTextColor(holder.titleColors);
        // A null or empty dial falls back to the region name.
        holder.subTitle.setText(!TextUtils.isEmpty(dial) ? dial : regionName);

        // A new listener per bind captures this row's id, so a recycled view reports the channel
        // it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (channelClickListener != null)
                    channelClickListener.onChannelClick(channelId);
            }
        });
    }

    /**
     * Empties the logo cache.
     */
    @Override
    public void close() throws IOException {
        cache.evictAll();
    }

}
