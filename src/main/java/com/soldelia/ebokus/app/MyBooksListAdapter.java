/*
 * An ArrayAdapter of Book rows that keeps its own full copy in books next to the displayed list,
 * so a filter can narrow the rows and a later filter or update can bring them back. updateBookList
 * replaces both lists and reapplies the last filter text. getView binds each row through a
 * ViewHolder cached in the view tag, loads covers asynchronously by matching view tags, and dims
 * books whose download is not complete. Row clicks, context menus and the edit button are all
 * forwarded to the CoverListener.
 */
package com.soldelia.ebokus.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.image.ImageHandler;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.Logg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An ArrayAdapter that lists the user's books with cover, title, author and read progress,
 * and can filter them by title or author.
 */
public class MyBooksListAdapter extends ArrayAdapter<Book> implements AdapterView.OnItemClickListener,
        View.OnCreateContextMenuListener, View.OnClickListener
{

    private static final String TAG = "MyBooksListAdapter";

    /**
     * Built once per row view by getHolder and stored in the view tag, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder
    {
        ImageView ebookCover;
        ImageView audioCover;
        ImageView audioBookIcon;
        TextView author;
        TextView title;
        TextView readStatus;
        View btnEdit;
        ProgressBar progressBar;
        ProgressBar downloadStatus;
    }

    private final LayoutInflater layoutInflater;
    /**
     * Keeps reference to Coverlistener
     */
    private CoverListener coverListener;
    /**
     * The Listview that keeps the view
     */
    private final ListView listView;

    /**
     * Last constraint seen by performFiltering, written on the filter's worker thread;
     * updateBookList reapplies it when it is not empty.
     */
    private CharSequence filterConstraint;

    /**
     * Handles the properties of the images
     */
    private final ImageHandler asyncImageLoader;

    /**
     * Holds the position of the pressed item
     */
    private int checkedPosition;

    /* Placeholder in the progress label that is replaced by the read progress. */
    private static final String TOKEN_PROGRESS = "%1$s";
    /**
     * Resource text containing TOKEN_PROGRESS; getReadProgress swaps the token for the number plus
     * progressMagnitude.
     */
    private final String progressLabel;
    private final String progressMagnitude;

    /**
     * Unfiltered list kept in step by add, addAll and clear; publishResults calls the super
     * methods, so filtering changes only the displayed rows and never this list.
     */
    private List<Book> books = new ArrayList<Book>();

    /**
     * checkedPosition starts at 0, so row 0 counts as checked (view type 1) until
     * setCheckedPosition is called.
     */
    public MyBooksListAdapter(Context context, ListView listView)
    {
        super(context, 0);
        layoutInflater = LayoutInflater.from(context);
        this.listView = listView;
        listView.setOnItemClickListener(this);

        asyncImageLoader = ImageHandler.getInstance(context);

        progressLabel = context.getString(R.string.text_progress);
        progressMagnitude = context.getString(R.string.text_progress_magnitude);
    }

    /**
     * Same as the other constructor, but fills both lists at once through updateBookList.
     */
    public MyBooksListAdapter(Context context, ListView listView, List<Book> objects)
    {
        super(context, 0);
        layoutInflater = LayoutInflater.from(context);
        this.listView = listView;
        listView.setOnItemClickListener(this);

        asyncImageLoader = ImageHandler.getInstance(context);

        updateBookList(objects);

        progressLabel = context.getString(R.string.text_progress);
        progressMagnitude = context.getString(R.string.text_progress_magnitude);
    }

    @Override
    public int getViewTypeCount()
    {
        // Matches the three values getItemViewType can return: 0 plain, 1 checked, 2 bought.
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        Book book = getItem(position);
        int type = 0;
        // Checked wins over bought: if position 3 is checked and bought, it gets type 1.
        if (position == checkedPosition)
        {
            type = 1;
        }
        else if (book.isBought())
        {
            type = 2;
        }
        return type;
    }

    /**
     * Update the new book list
     *
     * @param bookList
     * List of all my books
     */
    public void updateBookList(List<Book> bookList)
    {
        // Stops clear() and addAll() from each refreshing the list, which would briefly show it
        // empty. The list hears of the new rows at once; a filter then narrows them in
        // publishResults.
        setNotifyOnChange(false);
        clear();
        addAll(bookList);
        // ArrayAdapter's notifyDataSetChanged also turns notify-on-change back on, undoing the
        // setNotifyOnChange(false) above.
        notifyDataSetChanged();
        if (!StringUtils.isEmpty(this.filterConstraint))
        {
            // Filtering runs asynchronously, so the rows shown change again when publishResults
            // runs.
            getFilter().filter(this.filterConstraint);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(Book object)
    {
        // Adds to both the full list and the displayed list, so later filters see the new book.
        this.books.add(object);
        super.add(object);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAll(Collection<? extends Book> collection)
    {
        this.books.addAll(collection);
        super.addAll(collection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        this.books.clear();
        super.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view;
        if (convertView == null)
        {
            view = layoutInflater.inflate(R.layout.my_books_list_item, parent, false);
        }
        else
        {
            view = convertView;
        }

        ViewHolder holder = getHolder(view, position);

        // Bind data
        Book book = getItem(position);
        holder.title.setText(book.getTitle());
        holder.author.setText(book.getAuthorsAsOneString());

        Book.ContentType type = book.getContentType();
        boolean isAudioBook = (type == Book.ContentType.AUDIOBOOK);

        ImageView imageView = isAudioBook ? holder.audioCover : holder.ebookCover;
        String imageId = book.getBookId();
        // Starts a cover load only when this view was last bound to another book; rebinding the
        // same book, such as after the callback's notifyDataSetChanged, does not restart it.
        if (!imageId.equals(imageView.getTag()))
        {
            imageView.setTag(imageId);

            // Whatever getImageAsync returns at once is shown now; the callback may later supply
            // the loaded cover.
            Drawable cachedImage = asyncImageLoader.getImageAsync(book, ImageHandler.CoverSize.SMALL,
                    new ImageHandler.ImageCallback()
            {
                @Override
                public void imageLoaded(Drawable imageDrawable, String bookId)
                {
                    // Finds the view by book id, so if the row has since been recycled for another
                    // book, nothing matches and the late image is dropped.
                    ImageView imageViewByTag = (ImageView) listView.findViewWithTag(bookId);
                    if (imageViewByTag != null && imageDrawable != null)
                    {
                        imageViewByTag.setImageDrawable(imageDrawable);
                        notifyDataSetChanged();
                    }
                }
            });

            imageView.setImageDrawable(cachedImage);
        }

        // Used to get bookdata in onClick
        holder.btnEdit.setTag(book);

        if (isAudioBook)
        {
            holder.ebookCover.setVisibility(View.GONE);
            holder.audioCover.setVisibility(View.VISIBLE);
            holder.audioBookIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.audioCover.setVisibility(View.GONE);
            holder.ebookCover.setVisibility(View.VISIBLE);
            holder.audioBookIcon.setVisibility(View.GONE);
        }

        // Complete means state FINISH with status OK. A FINISH book with any other status counts
        // neither as complete nor as downloading, so it shows dimmed with no spinner.
        if (hasBookfinishedDownload(book))
        {
            holder.readStatus.setText(getReadProgress(book));
            holder.progressBar.setProgress((int) book.getReadProgress());
            holder.progressBar.setVisibility(View.VISIBLE);
            imageView.setAlpha(1.0F);
            holder.downloadStatus.setVisibility(View.INVISIBLE);
        }
        else
        {
            imageView.setAlpha(0.4F);
            holder.readStatus.setText("");
            holder.progressBar.setProgress(0);
            holder.progressBar.setVisibility(View.INVISIBLE);
            if (isBookBeingDownloaded(book))
            {
                holder.downloadStatus.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * The value is cast to int, and 0 gives an empty label. For example, 42 with a label such as
     * "Read %1$s" and magnitude "%" gives "Read 42%".
     */
    private String getReadProgress(Book book)
    {
        int progress = (int) book.getReadProgress();
        if ((progress == 0))
        {
            return "";
        }
        return progressLabel.replace(TOKEN_PROGRESS, (progress + progressMagnitude));
    }

    /**
     * On a freshly inflated view this builds the holder and registers the edit listener once. It
     * always resets the download spinner to hidden, so a recycled row shows it only when getView
     * finds the book downloading.
     */
    private ViewHolder getHolder(View view, int position)
    {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null)
        {
            holder = new ViewHolder();
            holder.audioCover = (ImageView) view.findViewById(R.id.my_books_list_audio_cover);
            holder.ebookCover = (ImageView) view.findViewById(R.id.my_books_list_ebook_cover);
            holder.audioBookIcon = (ImageView) view.findViewById(R.id.icon_audiobook);
            holder.title = (TextView) view.findViewById(R.id.my_books_list_label_title);
            holder.author = (TextView) view.findViewById(R.id.my_books_list_label_author);
            holder.readStatus = (TextView) view.findViewById(R.id.my_books_list_label_read_status);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.my_books_list_read_progressBar);
            holder.downloadStatus = (ProgressBar) view.findViewById(R.id.list_item_status);
            holder.btnEdit = view.findViewById(R.id.btn_edit);
            view.setTag(holder);

            holder.btnEdit.setOnClickListener(this);
        }
        // reset status
        holder.downloadStatus.setVisibility(View.INVISIBLE);
        return holder;
    }

    /**
     * Sets value for the position of the current chosen object
     *
     * @param currentPosition
     * Actual position in the listview of the current chosen object
     */
    public void setCheckedPosition(int currentPosition)
    {
        // Notifies the list so view types are worked out again with the new checked row.
        this.checkedPosition = currentPosition;
        notifyDataSetChanged();
    }

    /**
     * Stores reference to cover listener
     *
     * @param listener
     */
    public void setCoverListener(CoverListener listener)
    {
        this.coverListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu cMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
    {
        // A negative position or a missing listener adds no menu items. Any exception is logged
        // instead of being thrown out of menu creation.
        try
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
            if (info.position >= 0)
            {
                if (coverListener == null)
                {
                    return;
                }
                Logg.d(TAG + "onCreateContextMenu: position=" + info.position);

                Book b = (Book) listView.getItemAtPosition(info.position);
                coverListener.onCreateCoverContextMenu(b, cMenu);
            }
        }
        catch (Throwable t)
        {
            Logg.e(TAG + "onCreateContextMenu: Exception ", t);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Reads the book from the clicked AdapterView's adapter; with no listener set the click is
        // ignored.
        Book clickedBook = (Book) parent.getAdapter().getItem(position);
        if (coverListener != null)
        {
            coverListener.onCoverClicked(clickedBook);
        }
    }

    /**
     * Check if the book has finished downloading
     *
     * @param book
     * The book to check
     * @return
     * boolean
     */
    protected boolean hasBookfinishedDownload(Book book)
    {
        return (book.getState() == Book.State.FINISH && book.getStatus() == Book.Status.OK);
    }

    /**
     * Checks if a book is in the process of being downloaded
     *
     * @param book
     * {@link Book}
     * @return
     * boolean isBeingDownloaded
     */
    protected boolean isBookBeingDownloaded(Book book)
    {
        // True for any state other than INIT, FINISH and UN_FULFILLED.
        return (book.getState() != Book.State.INIT && book.getState() != Book.State.FINISH && book.getState() != Book.State.UN_FULFILLED);
    }

    @Override
    public void onClick(View view)
    {
        // The tag is the Book set on the edit button in getView; the button view itself is passed
        // on as the anchor for the menu.
        Book book = (Book) view.getTag();
        if (book != null)
        {
            coverListener.openContextMenu(view);
        }
    }

    @Override
    public Filter getFilter()
    {
        // Each call returns a new Filter; they share state only through filterConstraint and
        // books.
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence)
            {
                MyBooksListAdapter.this.filterConstraint = charSequence;
                FilterResults results = new FilterResults();
                List<Book> books = new ArrayList<Book>();
                // An empty or null constraint copies every book, bringing back the full list.
                if (StringUtils.isEmpty(charSequence))
                {
                    books.addAll(MyBooksListAdapter.this.books);
                }
                else
                {
                    // Matching is case-insensitive on the trimmed text. A constraint of only
                    // spaces passes the empty check above but trims to "", which every title
                    // contains, so all books match.
                    charSequence = charSequence.toString().toLowerCase().trim();
                    for (int i = 0; i < MyBooksListAdapter.this.books.size(); i++)
                    {
                        Book book = MyBooksListAdapter.this.books.get(i);
                        if (book.getTitle().toLowerCase().contains(charSequence.toString()))
                        {
                            books.add(book);
                            // Once the title matches, the author check is skipped; the break below
                            // likewise adds a book only once even if several authors match.
                            continue;
                        }
                        Iterator<String> iterator = book.getAuthors().iterator();
                        while (iterator.hasNext())
                        {
                            String author = iterator.next();
                            if (author.toLowerCase().contains(charSequence.toString()))
                            {
                                books.add(book);
                                break;
                            }
                        }
                    }
                }
                results.count = books.size();
                results.values = books;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Runs on the UI thread and uses the super methods so books stays complete; a
                // count of 0 leaves the list empty, and notifyDataSetChanged refreshes once and
                // turns notifying back on.
                setNotifyOnChange(false);
                MyBooksListAdapter.super.clear();
                if (results.count > 0)
                {
                    List<Book> books = (List<Book>) results.values;
                    MyBooksListAdapter.super.addAll(books);
                }
                notifyDataSetChanged();
            }
        };
    }
}
