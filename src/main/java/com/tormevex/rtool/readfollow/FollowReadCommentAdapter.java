package com.tormevex.rtool.readfollow;

import android.content.Context;
import android.os.Handler;

import com.tormevex.rtool.comment.Comment;
import com.tormevex.rtool.comment.CommentAdapter;

import java.util.List;

/** The recordings of a read-along item: comment rows with their translation shown. */
public class FollowReadCommentAdapter extends CommentAdapter {

    public FollowReadCommentAdapter(Context context, List<Comment> list, Handler handler) {
        super(context, list, handler);
    }

    public void setFollowRead(FollowRead news) {
        setFollowRead(news.getContent());
    }
}
