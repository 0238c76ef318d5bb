package com.welnevo.affirmation;

/**
 * A comment of "Comments/&lt;post id&gt;"; date is in epoch milliseconds.
 */
public class CommentModel {

    private String comment;
    private Long date;

    public CommentModel() {
    }

    public String getComment() {
        return comment;
    }

    public Long getDate() {
        return date;
    }
}
