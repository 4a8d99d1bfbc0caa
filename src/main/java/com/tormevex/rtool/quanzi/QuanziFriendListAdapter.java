/*
 * Binds Friend rows to quanzi_friend_row views and drives the follow button: a tap calls
 * QuanziDataMan to add or delete the friend, and on success updates the list and tells the refresh
 * listener. The friendlist flag picks the mode: true means every row is already followed and a
 * success removes the row, while false reads each Friend's type and flips it after a success.
 * items is the caller's list and is changed in place.
 */
package com.tormevex.rtool.quanzi;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.rtool.R;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.util.ImageLoader2;

import java.util.List;

/** Rows of users: photo, name and a follow button. */
public class QuanziFriendListAdapter extends BaseAdapter {

    /**
     * Told after each successful follow or unfollow, so the screen can reload counts or lists that
     * depend on it.
     */
    public interface FriendRefreshListener {
        void refreshFriends();
    }

    /** The rows are the current user's own following: every button unfollows and drops its row. */
    public boolean friendlist = true;
    private final Context context;
    private final List<Friend> items;
    private final ListView listView;
    private FriendRefreshListener refreshListener;

    public QuanziFriendListAdapter(Context context, List<Friend> items, ListView listView) {
        this.context = context;
        this.items = items;
        this.listView = listView;
    }

    public void setFriendRefreshListener(FriendRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** The user at a list view position (header rows counted), or null on a header or footer row. */
    @Override
    public Friend getItem(int position) {
        // Position counts the list view's header rows; with one header, position 1 gives items[0],
        // and position 0 gives null.
        int i = position - listView.getHeaderViewsCount();
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.quanzi_friend_row, parent, false);
        }
        // A recycled view keeps the last row's listener and visibility, so every branch below sets
        // them again.
        final Friend friend = items.get(position);
        ImageView userIcon = (ImageView) view.findViewById(R.id.userIcon);
        TextView userName = (TextView) view.findViewById(R.id.userName);
        TextView addFriendBtn = (TextView) view.findViewById(R.id.addFriendBtn);
        if (TextUtils.isEmpty(friend.getPhotoUrl())) {
            userIcon.setImageResource(R.drawable.dhead);
        } else {
            ImageLoader2.display(userIcon, friend.getPhotoUrl(), 100);
        }
        userName.setText(friend.getUserName());

        // Example with friendlist false: type 0 shows gray "已关注" and unfollows; type 1 shows "关注"
        // in the accent color and follows; type -1 hides the button.
        final boolean followed = friendlist || friend.getType() == 0;
        if (!followed && friend.getType() != 1) {
            addFriendBtn.setVisibility(View.GONE);
            return view;
        }
        // Needed because a recycled view may have had the button hidden by an unknown-type row.
        addFriendBtn.setVisibility(View.VISIBLE);
        addFriendBtn.setText(followed ? "已关注" : "关注");
        addFriendBtn.setTextColor(followed ? Color.GRAY : 0xffbe1029);
        addFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpModuleHandleListener l = new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object tag, Object result) {
                        // In the own-following mode the row leaves the list; otherwise the type
                        // flips, so the next bind shows the opposite button.
                        if (friendlist) {
                            items.remove(friend);
                        } else {
                            friend.setType(followed ? 1 : 0);
                        }
                        notifyDataSetChanged();
                        if (refreshListener != null) {
                            refreshListener.refreshFriends();
                        }
                    }

                    @Override
                    public void onFail(Object tag, String msg) {
                    }
                };
                // followed is captured when the row is bound, so the tap acts on the state that
                // the button showed.
                if (followed) {
                    QuanziDataMan.getDataMan().deleteFriend(String.valueOf(friend.getUserId()), l);
                } else {
                    QuanziDataMan.getDataMan().addFriend(String.valueOf(friend.getUserId()), l);
                }
            }
        });
        return view;
    }
}
