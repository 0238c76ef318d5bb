/*
 * Shows category models as rows with a title and an image loaded from the model's image value, and
 * reports row taps to the listener passed in. The adapter keeps the caller's list by reference and
 * never copies it, so items the owner adds to or removes from that list appear after the owner
 * calls a notify method. One inflater is created on the first row and reused for every row after
 * it.
 */
package com.welnevo.affirmation.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnevo.affirmation.CategoryModel;
import com.welnevo.affirmation.R;
import com.welnevo.affirmation.utils.PicassoUtil;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MasonryView> {

    private final OnItemClickListener listener;
    private LayoutInflater layoutInflater;
    private List<CategoryModel> itemList;

    public CategoryAdapter(List<CategoryModel> itemList, OnItemClickListener listener) {
        this.itemList = itemList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    public MasonryView onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created lazily from the first parent's context because the adapter is constructed before
        // any view exists.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        // attachToRoot is false because RecyclerView attaches each row itself; passing the parent
        // still applies the row layout's params.
        View view = layoutInflater.inflate(R.layout.row_category, parent, false);
        return new MasonryView(view);
    }

    @Override
    public void onBindViewHolder(MasonryView holder, int position) {
        CategoryModel model = itemList.get(position);
        holder.fillView(model);
        holder.bindListener(model, listener);
    }

    public interface OnItemClickListener {
        void onItemClick(CategoryModel item);
    }

    @SuppressWarnings("WeakerAccess")
    class MasonryView extends RecyclerView.ViewHolder {
        final TextView mTitleTv;
        final ImageView mImageIv;

        MasonryView(View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.catName);
            mImageIv = itemView.findViewById(R.id.imageView);
        }

        void fillView(CategoryModel model) {
            mTitleTv.setText(model.getTitle());
            // Records the image value on the view before the load starts, so the view carries the
            // value it was last bound to.
            mImageIv.setTag(model.getImage());
            // fit() waits until the view has been measured, and centerCrop then fills its bounds;
            // the same drawable serves as placeholder and error image, so a failed load looks like
            // one still in progress.
            PicassoUtil.getInstance().get().load(model.getImage())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.loadingimage)
                    .error(R.drawable.loadingimage)
                    .into(mImageIv);
        }

        void bindListener(final CategoryModel item, final OnItemClickListener listener) {
            // The listener is set again on every bind, so a recycled row reports the model it
            // shows now and not the one it showed before.
            itemView.setOnClickListener(view -> listener.onItemClick(item));
        }
    }
}
