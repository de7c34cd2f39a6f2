/*
 * Generic RecyclerView adapter that holds its own item list. Every item is inflated from one
 * layout, and subclasses create the holder, fill it and handle clicks on the whole row.
 */
package com.aldemex.imservice.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器：子类给出 ViewHolder、绑定数据和点击处理
 */
public abstract class BaseRecyclerViewAdapter<T, VH extends BaseRecyclerViewAdapter.BaseViewHolder>
        extends RecyclerView.Adapter<BaseRecyclerViewAdapter.BaseViewHolder> {
    private final int layoutId;
    private final List<T> datas = new ArrayList<>();

    public BaseRecyclerViewAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    protected abstract BaseViewHolder getViewHolder(View root, int viewType);

    protected abstract void bindView(VH holder, T obj, int position, int viewType);

    protected abstract void onItemClick(View view, T obj, int position);

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed on to the subclass but does not change the layout that is inflated.
        return getViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false), viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(BaseViewHolder holder, final int position) {
        final T obj = datas.get(position);
        // Unchecked cast, so getViewHolder must return an instance of VH.
        bindView((VH) holder, obj, position, getItemViewType(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // obj and position are the ones captured at bind time.
                onItemClick(view, obj, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * clear and addAll do not notify the adapter, so the caller must call notifyDataSetChanged or
     * a similar method afterwards.
     */
    public void clear() {
        datas.clear();
    }

    public void addAll(List<T> list) {
        datas.addAll(list);
    }

    /**
     * 清空列表并刷新
     */
    public void resetUI() {
        datas.clear();
        notifyDataSetChanged();
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }
}
