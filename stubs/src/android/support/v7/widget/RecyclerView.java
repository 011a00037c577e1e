/*
 * Plain stand-in for the support library's RecyclerView, which Maven Central does not serve.
 * A scrolling view group that makes one item view per adapter item through the adapter's own
 * create and bind calls, and makes them again on notifyDataSetChanged. It recycles nothing.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Lays out one item view per adapter item in a vertical column inside a ScrollView and rebuilds
 * them all on each change, unlike the library's RecyclerView, which recycles views.
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout content;
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        rebuild();
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        content.removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The view type is always 0 in this stub, unlike the library, which passes
            // getItemViewType.
            ViewHolder holder = adapter.onCreateViewHolder(content, 0);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            content.addView(holder.itemView);
        }
    }

    View getItemView(int position) {
        return position >= 0 && position < content.getChildCount() ? content.getChildAt(position) : null;
    }

    int getItemViewCount() {
        return content.getChildCount();
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
    }
}
