/*
 * Shows a list of unlock records in a RecyclerView, one item_unlock row per entry, with each
 * record's timestamp and an "Unlock: N" count. The adapter keeps the caller's list object itself
 * rather than a copy, so refreshData empties and refills that same list and then makes the
 * RecyclerView redraw every row.
 */
package co.torrivik.screentime.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.torrivik.screentime.R;
import co.torrivik.screentime.models.UnlockModel;

import java.util.List;

public class UnlockListAdapter extends RecyclerView.Adapter<UnlockListAdapter.ViewHolder> {

    Activity activity;
    boolean enabled;
    List<UnlockModel> mList;

    /**
     * The list reference is stored as given, so any change the caller makes to it later shows up
     * here at the next redraw.
     */
    public UnlockListAdapter(Activity activity, List<UnlockModel> unlocks) {
        this.activity = activity;
        this.mList = unlocks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_unlock, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UnlockModel item = mList.get(position);

        holder.tvDate.setText(item.getTimestamp());
        // The int count is turned into text and prefixed, so a count of 3 shows as "Unlock: 3".
        holder.tvCount.setText("Unlock: " + String.valueOf(item.getCount()));

    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * The list is cleared and refilled in place instead of being replaced, so every holder of this
     * list object sees the new contents.
     */
    public void refreshData(List<UnlockModel> unlockModelList) {
        mList.clear();
        notifyDataSetChanged();

        mList.addAll(unlockModelList);
        notifyDataSetChanged();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDate, tvCount;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvCount = itemView.findViewById(R.id.tvCount);



        }
    }

}
