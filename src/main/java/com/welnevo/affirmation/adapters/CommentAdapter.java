/*
 * Shows comment models as rows holding the comment text and its time written as "yyyy-MM-dd
 * HH:mm:ss". The list is kept by reference from the caller, and rows have no click handling. A
 * single date formatter, created with the adapter, is shared by every row holder.
 */
package com.welnevo.affirmation.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnevo.affirmation.CommentModel;
import com.welnevo.affirmation.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.MasonryView> {

    /**
     * One formatter per adapter, reused by every bind instead of building one per row; Locale.US
     * keeps the digits Western whatever the device language.
     */
    private final SimpleDateFormat sdf;
    private LayoutInflater layoutInflater;
    private List<CommentModel> itemList;

    public CommentAdapter(List<CommentModel> itemList) {
        this.itemList = itemList;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public MasonryView onCreateViewHolder(ViewGroup parent, int viewType) {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = layoutInflater.inflate(R.layout.comment_row, parent, false);
        return new MasonryView(view);
    }

    @Override
    public void onBindViewHolder(MasonryView holder, int position) {
        CommentModel model = itemList.get(position);
        holder.fillView(model);
    }

    @SuppressWarnings("WeakerAccess")
    class MasonryView extends RecyclerView.ViewHolder {
        final TextView mTitleTv;
        final TextView mDateTv;

        MasonryView(View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.commentTV);
            mDateTv = itemView.findViewById(R.id.dateTV);
        }

        void fillView(CommentModel model) {
            mTitleTv.setText(model.getComment());
            mDateTv.setText(getDateString(model.getDate()));
        }

        private String getDateString(Long date) {
            // The Long is read as milliseconds since the epoch and unboxed, so a null date throws
            // NullPointerException; time is shown in the device's default zone, so 0 shows as
            // 1970-01-01 00:00:00 only on a device set to UTC.
            return sdf.format(new Date(date));
        }
    }
}
