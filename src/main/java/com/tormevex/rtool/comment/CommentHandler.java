/*
 * Callback with two click forms: by key and target, or comment.
 */
package com.tormevex.rtool.comment;

public interface CommentHandler {
    public void handleClick(String key,Long targetId);
    public void handleClick(Comment comment);
}
