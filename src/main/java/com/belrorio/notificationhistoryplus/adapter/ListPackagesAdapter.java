/*
 * Binds a list of App records to rows that show each app's stored name, package name, icon and
 * enabled or disabled state. The constructor caches the inflater, resources, package manager and
 * the two status icon ids. getView inflates or recycles a row, looks up the installed app through
 * the package manager and styles the row by the record's status. Status 0 gives green text and any
 * other value gives red text, while only status 1 also bolds the name, dims the icon and shows the
 * disabled mark. The other public helpers map a status to a drawable, mipmap or color id,
 * returning 0 when resolution fails.
 */
package com.belrorio.notificationhistoryplus.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationhistoryplus.R;
import com.belrorio.notificationhistoryplus.model.App;

import java.util.List;

public class ListPackagesAdapter extends BaseAdapter {

    public static final String TAG = "ListPackagesAdapter";
    private LayoutInflater mInflater;
    private Context mContext;
    private Resources res;
    /**
     * Held by reference and may be null; the count and item accessors treat null the same as an
     * empty list.
     */
    private List<App> mItems;
    int icon_enabled;
    int icon_disabled;
    PackageManager pm;

    public ListPackagesAdapter(Context c, List<App> items) {
        super();

        setItems(items);
        mInflater = LayoutInflater.from(c);
        mContext = c;
        res = mContext.getResources();
        pm = mContext.getPackageManager();

        // Fully qualified names are passed, so the type and package arguments are null; each id is
        // 0 if its mipmap is absent.
        icon_disabled = res.getIdentifier("com.belrorio.notificationhistoryplus:mipmap/" + "ic_block_black_18dp", null, null);
        icon_enabled = res.getIdentifier("com.belrorio.notificationhistoryplus:mipmap/" + "ic_check_black_18dp", null, null);
    }

    @Override
    public int getCount() {
        return getItems() != null && !getItems().isEmpty() ? getItems().size() : 0;
    }

    @Override
    public App getItem(int position) {

        // Only a null or empty list is guarded; an index beyond the end throws from List.get.
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(position) : null);
    }

    @Override
    public long getItemId(int pos) {

        // Returns the record id when data exists, otherwise the position itself.
        return (getItems() != null && !getItems().isEmpty() ? getItems().get(pos).get_id() : pos);
    }

    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
        ViewHolder holder;

        // All of the binding runs inside one try, so any failure prints a stack trace and returns
        // the row as far as it was bound.
        try {
            // A fresh row caches its child views in a ViewHolder stored as the tag, so recycled
            // rows reuse them.
            if (inView == null) {
                inView = mInflater.inflate(R.layout.list_item_package, parent, false);

                holder = new ViewHolder();

                holder.name = inView.findViewById(R.id.name);
                holder.packageName = inView.findViewById(R.id.packageName);
                holder.icon = inView.findViewById(R.id.icon);
                holder.status = inView.findViewById(R.id.status);

                inView.setTag(holder);
            } else {
                holder = (ViewHolder) inView.getTag();
            }

            App item = getItem(pos);
            if (item != null) {

                ApplicationInfo app = null;

                String unavailable = res.getString(R.string.unavailable);

                // app stays null when the package is not installed or the lookup throws, and that
                // null selects the fallback branch below.
                try {
                    app = pm.getApplicationInfo(item.getPackage_name(), 0);

                    pm.getApplicationLabel(app);

                } catch (Exception ex) { //ignore
                }

                // The name comes from the stored record, not from the package manager label.
                holder.name.setText(item.getApp_name());
                // Example: status 2 gets red text from getNameTextColor but a normal weight, full
                // opacity and the enabled mark, because those checks test for exactly 1.
                holder.name.setTextColor(getNameTextColor(item.getStatus(), mContext));
                // status 1 marks a disabled app
                holder.name.setTypeface(item.getStatus() == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                if (app == null) {
                    holder.packageName.setText(item.getPackage_name());
                    // Resolved by name in this app's own package, giving 0 if no such mipmap
                    // exists.
                    holder.icon.setImageResource(res.getIdentifier("ic_block_black_48dp", "mipmap", mContext.getPackageName()));
                } else {
                    holder.packageName.setText(app.packageName);

                    try {

                        // If the icon cannot be loaded, the trace is printed and the icon view is
                        // left unchanged.
                        holder.icon.setImageDrawable(pm.getApplicationIcon(app.packageName));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                holder.icon.setAlpha(item.getStatus() == 1 ? .3f : 1);
                holder.packageName.setTextColor(getPackageNameTextColor(item.getStatus(), mContext));
                holder.status.setImageResource(item.getStatus() == 1 ? icon_disabled : icon_enabled);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return inView;
    }

    public List<App> getItems() {
        return mItems;
    }

    public void setItems(List<App> items) {
        this.mItems = items;
    }

    /**
     * Status 0 maps to black_circle_drawable and every other status to red_500_circle_drawable,
     * looked up in c's package; the result is 0 when the drawable is not found.
     */
    public int getBackgroundResource(int status, Context c) {

        String resourceName = "";
        int resourceID = 0;

        try {
            resourceName = status == 0 ? "black_circle_drawable" : "red_500_circle_drawable";
            resourceID = res.getIdentifier(resourceName, "drawable", c.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resourceID;
    }

    /**
     * Status 1 maps to ic_repeat_white_18dp and any other status to ic_access_time_white_18dp,
     * resolved as a mipmap in c's package, or 0 if absent.
     */
    public int getImageResource(int status, Context c) {

        String resourceName = "";
        int resourceID = 0;

        try {
            resourceName = status == 1 ? "ic_repeat_white_18dp" : "ic_access_time_white_18dp";

            resourceID = res.getIdentifier(resourceName, "mipmap", c.getPackageName());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resourceID;
    }

    /**
     * Status 1 maps to the full-signal mipmap and any other status to the signal-off mipmap,
     * resolved in c's package, or 0 if absent.
     */
    public int getStatusImageResource(int status, Context c) {

        String resourceName = "";
        int resourceID = 0;

        try {
            resourceName = status == 1 ? "ic_signal_wifi_4_bar_black_18dp" : "ic_signal_wifi_off_black_18dp";

            resourceID = res.getIdentifier(resourceName, "mipmap", c.getPackageName());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resourceID;
    }

    /**
     * Status 0 gives green_700 and any other status gives red_700; if the lookup throws, the trace
     * is printed and 0 is returned.
     */
    public int getNameTextColor(int status, Context c) {

        int colorID = 0;

        try {

            colorID = status == 0 ? res.getColor(R.color.green_700) : res.getColor(R.color.red_700);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return colorID;
    }

    /**
     * Uses the same split as the name color, with the green_500 and red_500 shades.
     */
    public int getPackageNameTextColor(int status, Context c) {

        int colorID = 0;

        try {

            colorID = status == 0 ? res.getColor(R.color.green_500) : res.getColor(R.color.red_500);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return colorID;
    }

    /**
     * Row view cache stored as the tag; status holds the check or block mark image.
     */
    class ViewHolder {

        private TextView name;
        private TextView packageName;
        private ImageView icon;
        private ImageView status;
    }

}
