/*
 * Adapts a list of items to a list view: each row is inflated once from one layout resource,
 * reused when the list view hands it back, and filled by a ViewBinder callback. The clear and
 * replace methods change the backing list in place, then tell the view to redraw.
 */
package au.brivaria.chehalayun;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class BindingAdapter<T> extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Kept as passed, not copied, so the mutators below also change the caller's list.
	 */
	private List<T> items;
	private int layoutId;
	private ViewBinder<T> binder;

	public BindingAdapter(Context context, int layoutId, ViewBinder<T> binder) {
		this(context, layoutId, new ArrayList<T>(), binder);
	}

	public BindingAdapter(Context context, int layoutId, List<T> items,
			ViewBinder<T> binder) {
		this.context = context;
		this.layoutId = layoutId;
		this.items = items;
		this.binder = binder;
		inflater = LayoutInflater.from(this.context);
	}

	public int getCount() {
		return items.size();
	}

	public T getItem(int position) {
		return items.get(position);
	}

	/**
	 * Positions serve as ids, so an id names a different item after the list is replaced.
	 */
	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public void replaceAll(List<T> newItems) {
		items.clear();
		items.addAll(newItems);
		notifyDataSetChanged();
	}
	
	public void replaceWithOne(T newItem) {
		items.clear();
		items.add(newItem);
		notifyDataSetChanged();
	}

	/**
	 * A recycled row still holds the previous item's values, so the binder must set every field it
	 * uses.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
		}
		binder.bindView(getItem(position), convertView);
		return convertView;
	}

	public interface ViewBinder<T> {
		void bindView(T item, View view);
	}

}
