/*
 * Shows post models as rows with a title, an image and a favourite button. Favourite state is not
 * taken from the model: each bind sets the model's flag from whether the id, as a string, is in
 * the favourite set, and the icon follows that flag. A tap on the row goes to one listener, a tap
 * on the favourite button to the other. The adapter never changes the set itself; the owner
 * changes or replaces it, hands it over through setFavSet and calls a notify method to repaint.
 */
package com.welnevo.affirmation.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnevo.affirmation.Model;
import com.welnevo.affirmation.R;
import com.welnevo.affirmation.utils.PicassoUtil;

import java.util.List;
import java.util.Set;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MasonryView> {

    private final OnItemClickListener listener;
    private final OnFavClickListener favClickListener;
    private LayoutInflater layoutInflater;
    /**
     * Holds ids as strings; the adapter only reads it.
     */
    private Set<String> favSet;
    private List<Model> itemList;

    public ListAdapter(Set<String> favSet, List<Model> itemList, OnItemClickListener listener,
                       OnFavClickListener favClickListener) {
        this.favSet = favSet;
        this.itemList = itemList;
        this.listener = listener;
        this.favClickListener = favClickListener;
    }

    /**
     * Swaps only the reference; rows already on screen keep their icons until the owner calls a
     * notify method.
     */
    public void setFavSet(Set<String> favSet) {
        this.favSet = favSet;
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
        View view = layoutInflater.inflate(R.layout.row, parent, false);
        return new MasonryView(view);
    }

    @Override
    public void onBindViewHolder(MasonryView holder, int position) {
        Model model = itemList.get(position);
        // The set stores strings, so id 7 is looked up as "7"; this overwrites any flag the model
        // already carried, so the set always wins.
        model.setFav(favSet.contains(String.valueOf(model.getId())));
        holder.fillView(model);
        holder.bindListener(model, listener, favClickListener);
    }

    public interface OnFavClickListener {
        void onFavClick(Model item);
    }

    public interface OnItemClickListener {
        void onItemClick(Model item);
    }

    @SuppressWarnings("WeakerAccess")
    class MasonryView extends RecyclerView.ViewHolder {
        final TextView mTitleTv;
        final ImageView mImageIv;
        final ImageButton favImageButton;

        MasonryView(View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.rTitleTv);
            mImageIv = itemView.findViewById(R.id.rImageView);
            favImageButton = itemView.findViewById(R.id.favBtn);
        }

        void fillView(Model model) {
            mTitleTv.setText(model.getTitle());
            mImageIv.setTag(model.getImage());
            // Reads the flag set just before in onBindViewHolder, so the icon matches the set as
            // it was at bind time.
            favImageButton.setImageResource(model.isFav() ? R.drawable.ic_favorite_selected_24dp : R.drawable.ic_favorite_24dp);
            // fit() waits for measurement and centerCrop fills the bounds; the placeholder doubles
            // as the error image.
            PicassoUtil.getInstance().get().load(model.getImage())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.loadingimage)
                    .error(R.drawable.loadingimage)
                    .into(mImageIv);
        }

        void bindListener(final Model item, final OnItemClickListener listener,
                          final OnFavClickListener favListener) {
            itemView.setOnClickListener(view -> listener.onItemClick(item));
            // The button has its own listener, so its taps go to the favourite handler and not to
            // the row handler.
            favImageButton.setOnClickListener(view -> favListener.onFavClick(item));
        }
    }
}
