/*
 * Lists hosted chat rooms: setRooms copies a room list into the adapter, and getView shows each
 * room's name and jid with a letter avatar drawn from the name. Views are recycled through a
 * RoomViewHolder kept in the view tag.
 */
package unnamed;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

import org.jivesoftware.smackx.muc.HostedRoom;

public final class PublicRoomsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Owned by the adapter; setRooms copies into it rather than keeping the caller's list.
     */
    private final List<HostedRoom> rooms = new ArrayList<>();

    private final int avatarSize;
    private final int avatarPadding;

    public PublicRoomsAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.avatarPadding = UiUtils.dpToPixels(16, context.getApplicationContext());
        // Room avatars are 56 dp square with 16 dp padding, converted to pixels once.
        this.avatarSize = UiUtils.dpToPixels(56, context.getApplicationContext());
    }

    private void clearRooms() {
        this.rooms.clear();
    }

    public void setRooms(List<HostedRoom> rooms) {
        // A null list is ignored and keeps the current rooms, while an empty list clears them.
        if (rooms != null) {
            this.rooms.clear();
            this.rooms.addAll(rooms);
        }
    }

    @Override
    public Object getItem(int i) {
         return getRoom(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return this.rooms.size();
    }

    public HostedRoom getRoom(int position) {
        // Positions out of range give null, and getView then returns the row without binding it.
        if (this.rooms.size() > position && position >= 0) {
            return this.rooms.get(position);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HostedRoom room = getRoom(position);
        RoomViewHolder holder;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.adapter_public_rooms,
                    parent,
                    false);
            holder = new RoomViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (RoomViewHolder) convertView.getTag();
        }

        // Rows are bound only when the room has a jid. With a name, the name is the title and the
        // jid goes below it. Without one, the jid becomes the title and the jid line turns
        // INVISIBLE, keeping its space.
        if (holder != null && room != null) {
            // Room name and jid
            if (ValueChecks.hasText(room.getJid())) {
                if (ValueChecks.hasText(room.getName())) {
                    holder.jidView.setVisibility(View.VISIBLE);
                    holder.nameView.setText(room.getName());
                    holder.jidView.setText(room.getJid());
                } else {
                    // Inserting jid
                    holder.nameView.setText(room.getJid());
                    holder.jidView.setVisibility(View.INVISIBLE);
                }

                // The avatar is drawn from the room name even when that name is empty and the jid
                // is shown as the title.
                loadAvatar(room.getName(), holder.avatarView);
            }
        }

        return convertView;
    }

    /**
     * Builds the letter avatar and sets it on the image view directly, without ImageLoader; a
     * failure is printed and the view keeps its previous image.
     */
    private void loadAvatar(String name, ImageView holder) {
        try {
            int avatarColor;

            if (AppConfig.getInstance().isCircularIconColorRandomEnabled()) {
                avatarColor = ColorGenerator.generateColor(name, 200);
            } else {
                avatarColor = ContextCompat.getColor(this.context, R.color.circular_icon_background);
            }

            Bitmap letterBitmap = AvatarBitmaps.createLetterAvatar(this.context.getApplicationContext(), this.avatarSize, this.avatarSize, avatarColor, name, this.avatarPadding);
            holder.setImageBitmap(letterBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every room row is enabled and clickable.
        return true;
    }

    final class RoomViewHolder {
        final ImageView avatarView;
        final TextView nameView;
        final TextView jidView;

        RoomViewHolder(View view) {
            this.avatarView = (ImageView) view.findViewById(R.id.ivRoom);
            this.nameView = (TextView) view.findViewById(R.id.tvRoomName);
            this.jidView = (TextView) view.findViewById(R.id.tvRoomJid);
        }
    }
}
