package com.soldelia.ebokus.view.pager;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A ViewPagerAdapter is similar to the {@link android.widget.ArrayAdapter} class.
 * However, this adapter is for {@link android.support.v4.view.ViewPager},
 * a view that allows the user to flip left and right through pages of data.
 *
 * @param <T> - The type of the data objects to be displayed in the broken out views.
 */
public abstract class ViewPagerAdapter<T> extends PagerAdapter {

    /**
     * A flag which is set to true if destroyed views should be kept for reuse.
     */
    private boolean mRecyclingEnabled = true;

    /**
     * A queue of views.
     */
    protected Queue<View> mRecycler = new LinkedList<View>();

    /**
     * An inflater to serialize XML layout files into their View contents.
     */
    private LayoutInflater mInflater;

    /**
     * The list of data to be displayed in the broken out views.
     */
    private List<T> mObjects;

    /**
     * Constructor.
     *
     * @param context - Context required for inflating views.
     */
    public ViewPagerAdapter(Context context) {
        init(context, new ArrayList<T>());
    }

    /**
     * Constructor.
     *
     * @param context  - Context required for inflating views.
     * @param objects  - The objects to represent in the ListView.
     */
    public ViewPagerAdapter(Context context, List<T> objects) {
        // The list is kept by reference. Changes made here alter the caller's list, and a
        // fixed-size or unmodifiable list makes add, remove and clear throw.
        init(context, objects);
    }

    /**
     * Constructor.
     *
     * @param context  - Context required for inflating views.
     * @param objects  - The objects to represent in the ListView.
     */
    public ViewPagerAdapter(Context context, T[] objects) {
        // Copied into a resizable list so that add/remove/clear work
        init(context, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * Initializes the local reference to the data objects, and loads a local
     * reference to the XML layout inflater.
     *
     * @param context  - Context to load/store objects.
     * @param objects  - The objects to represent in the ListView.
     */
    private void init(Context context, List<T> objects) {
        mObjects = objects;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Specifies whether or not views should be cached.
     *
     * @param enable - If false, the view cache is cleared and destroyed views are no longer kept.
     */
    public void setRecyclingEnabled(boolean enable) {
        mRecyclingEnabled = enable;

        // Turning recycling off drops all queued views. Turning it back on starts with an empty
        // queue.
        if (!enable) {
            mRecycler.clear();
        }
    }

    @Override
    public Object instantiateItem(View pager, int position) {
        // poll returns null when the queue is empty, and getView must then inflate a new view. A
        // queued view may come from any position, so getView must rebind all of its content.
        View convertView = mRecycler.poll();
        View view = getView(position, convertView);
        ((ViewPager) pager).addView(view, 0);

        return view;
    }

    /**
     * Gets the view as described by a layout resource file.
     *
     * @param layoutResId - The layout to inflate.
     *
     * @return A view inflated from the specified XML resource.
     */
    protected View inflate(int layoutResId) {
        // With no parent, the layout params on the XML root are not applied to the returned view.
        return mInflater.inflate(layoutResId, null);
    }

    /**
     * Gets the view for the page at position, reusing convertView when it is not null.
     */
    public abstract View getView(int position, View convertView);

    /**
     * Gets the data object from the list at position.
     *
     * @param position Position of the object from the list.
     *
     * @return The data object being used to populate the view.
     */
    public T getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Gets the number of data objects being used to populate the view.
     *
     * @return The number of data objects.
     */
    @Override
    public int getCount() {
        return mObjects.size();
    }

    /**
     * Sets the data.
     *
     * @param data List of data objects being used to populate the view.
     */
    public void setData(T[] data) {
        // clear and addAll each notify, so one setData causes two change notifications. A null
        // array throws after the old data is already gone.
        clear();
        addAll(data);
    }

    /**
     * Sets the data.
     *
     * @param data List of data objects being used to populate the view.
     */
    public void setData(Collection<T> data) {
        clear();
        addAll(data);
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add(T object) {
        mObjects.add(object);
        notifyDataSetChanged();
    }

    /**
     * Adds the specified array at the end of the array.
     *
     * @param data The array to add at the end of the array.
     */
    public void addAll(T[] data) {
        for (T obj : data) {
            mObjects.add(obj);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the specified Collection at the end of the array.
     *
     * @param data The Collection to add at the end of the array.
     */
    public void addAll(Collection<T> data) {
        // Objects are added one at a time, but only one notification follows the whole batch.
        for (T obj : data) {
            mObjects.add(obj);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the specified object from the array.
     *
     * @param object The object to remove.
     */
    public void remove(T object) {
        // Removes only the first element equal to the object. An absent object leaves the list
        // unchanged, but a notification is still sent.
        mObjects.remove(object);
        notifyDataSetChanged();
    }

    /**
     * Removes all of the elements from the array.
     */
    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(View pager, int position, Object view) {
        if (mRecyclingEnabled) {
            // The view is queued before it leaves the pager. It waits there until the next
            // instantiateItem takes it.
            mRecycler.add((View) view);
        }

        ((ViewPager) pager).removeView((View) view);
    }

    @Override
    public void finishUpdate(View view) {
        // NOP
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by {@link ViewPagerAdapter#instantiateItem(android.view.View, int)}. This method is
     * required for a PagerAdapter to function properly.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key object.
        return view == ((View) object);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void restoreState(Parcelable parcely, ClassLoader loader) {
        // NOP
    }

    @Override
    public Parcelable saveState() {
        // Pages keep no saved state; restoreState ignores whatever it receives.
        return null;
    }

    @Override
    public void startUpdate(View view) {
        // NOP
    }
}
