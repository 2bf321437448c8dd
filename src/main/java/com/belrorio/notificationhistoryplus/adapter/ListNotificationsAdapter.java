/*
 * Binds a list of stored Notification records to the rows of an Android list. The constructor
 * caches the inflater, resources, package manager and two fallback icon ids. getCount, getItem and
 * getItemId read the shared item list. getView inflates or recycles a row, resolves the app's
 * label and icon through the package manager, decides which text fields to show and formats the
 * post time. It also writes the resolved label back into each item through setAppName, so items
 * change as rows are drawn.
 */
package com.belrorio.notificationhistoryplus.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationhistoryplus.R;
import com.belrorio.notificationhistoryplus.model.Notification;
import com.belrorio.notificationhistoryplus.util.DateHelper;
import com.belrorio.notificationhistoryplus.util.Globals;
import com.belrorio.notificationhistoryplus.util.ImageHelper;

import java.util.List;

public class ListNotificationsAdapter extends BaseAdapter {

    public static final String TAG = "ListNotificationsAdapter";
    private LayoutInflater mInflater;
    private Context mContext;
    private Resources res;
    /**
     * Held by reference and may be null; the count and item accessors treat null the same as an
     * empty list.
     */
    private List<Notification> mItems;

    /**
     * Fallback image ids; getIdentifier yields 0 when the named resource does not exist.
     */
    private int notificationIconDefault;
    private int appIconDefault;
    private PackageManager pm;

    public ListNotificationsAdapter(Context c, List<Notification> items) {
        setItems(items);
        mInflater = LayoutInflater.from(c);
        mContext = c;
        res = mContext.getResources();
        pm = mContext.getPackageManager();

        // The full "package:type/name" form is passed, so the type and package arguments can be
        // null.
        notificationIconDefault = res.getIdentifier("com.belrorio.notificationhistoryplus:mipmap/" + "ic_info_black_18dp", null, null);
        appIconDefault = res.getIdentifier("com.belrorio.notificationhistoryplus:mipmap/" + "ic_block_black_36dp", null, null);

    }

    @Override
    public int getCount() {
        return getItems() != null && !getItems().isEmpty() ? getItems().size() : 0;
    }

    @Override
    public Notification getItem(int position) {

        // Only a null or empty list is guarded; a position past the end still throws from
        // List.get.
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(position) : null);
    }

    @Override
    public long getItemId(int pos) {

        // Uses the stored record id when there is data, and falls back to the position itself for
        // a null or empty list.
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(pos).get_id() : pos);
    }

    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
        ViewHolder holder;

        // With nothing to recycle, the row is inflated and its child views are cached in a
        // ViewHolder stored as the tag, so recycled rows skip the findViewById lookups.
        if (inView == null) {
            inView = mInflater.inflate(R.layout.list_item_notification, parent, false);

            holder = new ViewHolder();

            holder.name = inView.findViewById(R.id.name);
            holder.packageName = inView.findViewById(R.id.packageName);
            holder.title = inView.findViewById(R.id.title);
            holder.text = inView.findViewById(R.id.text);
            holder.textLines = inView.findViewById(R.id.textLines);
            holder.subText = inView.findViewById(R.id.subText);
            holder.tickerText = inView.findViewById(R.id.tickerText);
            holder.date = inView.findViewById(R.id.date);
            holder.timeAgo = inView.findViewById(R.id.timeAgo);
            holder.icon = inView.findViewById(R.id.icon);
            holder.smallIcon = inView.findViewById(R.id.smallIcon);

            inView.setTag(holder);
        } else {
            holder = (ViewHolder) inView.getTag();
        }

        Notification item = getItem(pos);
        if (item != null) {


            // Starts as the package name, so the row still gets a label when the package is not
            // installed or the label lookup throws.
            String appName = item.getPackageName();

            try {
                ApplicationInfo ai = pm.getApplicationInfo(item.getPackageName(), 0);
                appName = pm.getApplicationLabel(ai).toString();
            } catch (Exception ex) {
                //ignore
            }

            // Caches the resolved label on the model object, which the shared list still holds.
            item.setAppName(appName);

            holder.name.setText(appName);
            holder.name.setVisibility(Globals.isValidValue(appName) ? View.VISIBLE : View.GONE);

            holder.packageName.setText(item.getPackageName());

            // title
            holder.title.setVisibility(Globals.isValidValue(item.getTitle()) ? View.VISIBLE : View.GONE);
            holder.title.setText(item.getTitle());

            // Null text and lines become empty strings only for the comparisons below; the views
            // still receive the raw values.
            String text = (item.getText() == null ? "" : item.getText());
            String textLines = (item.getTextLines() == null ? "" : item.getTextLines());

            holder.text.setText(item.getText());

            boolean showText = true;

            // Text is hidden when it is a strict part of the expanded lines, which already show
            // it. For example, text "Hi" with lines "Hi\nBye" is contained but not equal, so the
            // text hides and the lines show. If the lines equal "Hi", the text shows and the lines
            // hide. With no lines, "" does not contain "Hi", so the text shows.
            if (Globals.isValidValue(item.getText()) && (!textLines.contains(text) || textLines.equals(text))) {
                showText = true;
            } else {
                showText = false;
            }

            holder.text.setVisibility(showText ? View.VISIBLE : View.GONE);

            holder.textLines.setText(item.getTextLines());

            boolean showTextLines = true;

            // Lines show only when Globals accepts them and they differ from the text, so
            // identical text and lines appear once.
            if (Globals.isValidValue(item.getTextLines()) && !textLines.equals(text)) {
                showTextLines = true;
            } else {
                showTextLines = false;
            }

            holder.textLines.setVisibility(showTextLines ? View.VISIBLE : View.GONE);

            // A post time of 0 or less leaves the date empty, which hides the date view below; the
            // time-ago view is hidden by the same test.
            String date = "";
            if (item.getPostTime() > 0) {
                date = DateHelper.getDateTime(item.getPostTime());
                holder.date.setText(date);
            }

            holder.date.setVisibility(Globals.isValidValue(date) ? View.VISIBLE : View.GONE);

            holder.timeAgo.setText(DateHelper.getTimeAgo(item.getPostTime()));
            holder.timeAgo.setTextColor(getTimeAgoTextColor(item.getPostTime()));
            holder.timeAgo.setVisibility(item.getPostTime() > 0 ? View.VISIBLE : View.GONE);

            Drawable appIcon;
            try {
                // Any failure here, not only a missing package, falls back to appIconDefault.
                appIcon = pm.getApplicationIcon(item.getPackageName());

                holder.icon.setImageDrawable(appIcon);

            } catch (Exception ex) {
                holder.icon.setImageResource(appIconDefault);
            }
            try {

                // The large icon is stored as bytes. It is decoded through ImageHelper with 100
                // and 100 as size arguments and then cropped with getCircleBitmap. A null array or
                // any exception during decoding shows notificationIconDefault instead.
                if (item.getLargeIcon() != null) {

                    Bitmap notificationIcon = ImageHelper.decodeSampledBitmapFromByteArray(item.getLargeIcon(), 100, 100);
                    holder.smallIcon.setImageBitmap(ImageHelper.getCircleBitmap(notificationIcon));

                } else {
                    holder.smallIcon.setImageResource(notificationIconDefault);
                }
            } catch (Exception e) {
                holder.smallIcon.setImageResource(notificationIconDefault);
            }
        }

        return inView;
    }

    public List<Notification> getItems() {
        return mItems;
    }

    public void setItems(List<Notification> items) {
        this.mItems = items;
    }

    /**
     * Returns colorPrimary when DateHelper counts the time as today and blue_grey_300 otherwise;
     * if the resource lookup throws, it prints the trace and returns 0.
     */
    public int getTimeAgoTextColor(long dateMillis) {

        int timeAgoTextColor = 0;

        try {

            if (DateHelper.isToday(dateMillis)) {
                timeAgoTextColor = res.getColor(R.color.colorPrimary);
            } else {
                timeAgoTextColor = res.getColor(R.color.blue_grey_300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timeAgoTextColor;
    }

    /**
     * Per-row cache of child views, kept in the row's tag and reused while that row view is
     * recycled.
     */
    class ViewHolder {

        TextView name;
        TextView packageName;
        TextView title;
        TextView text;
        TextView textLines;
        TextView subText;
        TextView tickerText;
        TextView date;
        TextView timeAgo;
        ImageView icon;
        ImageView smallIcon;
    }

}
