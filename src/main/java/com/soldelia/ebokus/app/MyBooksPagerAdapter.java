/*
 * Supplies one page per book to the shelf's ViewPager. Each page is an ImageView whose cover loads
 * through ImageHandler, and taps on it go to the optional CoverListener. updateBookList replaces
 * the list and makes the pager rebuild all pages, because getItemPosition reports every page as
 * gone. It also tells the hosting context how many dots to show, when that context is a
 * PageIndicator.
 */
package com.soldelia.ebokus.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soldelia.ebokus.image.ImageHandler;
import com.soldelia.ebokus.model.Book;

import java.util.List;

/**
 * The shelf's covers, one book a page. A tap on a cover opens the book and a long press its
 * context menu. The host, when it is a {@link PageIndicator}, gets a dot for each page.
 */
public class MyBooksPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final ImageHandler mImageHandler;
    /**
     * May be null; the adapter then reports no pages.
     */
    private List<Book> mBooks;
    /**
     * Optional. While it is null, taps and long presses on a cover do nothing.
     */
    private CoverListener mCoverListener;

    public MyBooksPagerAdapter(Context context, List<Book> books) {
        mContext = context;
        mImageHandler = ImageHandler.getInstance(context);
        updateBookList(books);
    }

    public void setCoverListener(CoverListener listener) {
        mCoverListener = listener;
    }

    public void updateBookList(List<Book> books) {
        mBooks = books;
        notifyDataSetChanged();
        // Runs after notifyDataSetChanged, so the dot count comes from the new list.
        if (mContext instanceof PageIndicator) {
            ((PageIndicator) mContext).populatePageIndicator(getCount());
        }
    }

    @Override
    public int getCount() {
        return mBooks == null ? 0 : mBooks.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Book book = mBooks.get(position);
        final ImageView cover = new ImageView(mContext);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Whatever getImageAsync returns right away is shown first; the callback then replaces it
        // with the loaded cover.
        Drawable drawable = mImageHandler.getImageAsync(book, ImageHandler.CoverSize.LARGE,
                new ImageHandler.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String bookId) {
                        cover.setImageDrawable(imageDrawable);
                    }
                });
        cover.setImageDrawable(drawable);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCoverListener != null) {
                    mCoverListener.onCoverClicked(book);
                }
            }
        });
        cover.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mCoverListener != null) {
                    mCoverListener.onCoverEdit(book);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        // The view is added to the container and also returned as the page's key, which
        // isViewFromObject compares by identity.
        container.addView(cover);
        return cover;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Treats every page as removed on each data change, so the pager destroys and rebuilds all
        // pages instead of keeping old covers.
        return POSITION_NONE;
    }
}
