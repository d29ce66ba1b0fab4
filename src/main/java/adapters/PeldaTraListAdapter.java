/*
 * Feeds a ListView with Item rows mixed with web ad rows and an optional more-comments row.
 * getItemViewType classifies each list position, getView inflates or reuses a view of that type,
 * and getPositionWithOffset maps normal rows back to an item index. The set* methods turn each ad
 * kind on once, only if the settings allow it, and count it in extraItems so getCount grows. The
 * load flags belong to the adapter, so each ad kind loads its URL once per flag reset, not once
 * per row.
 */
package adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import com.peldatra.R;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import images_library.ImageFetcher;

import items.Item;

import java.util.ArrayList;

import library.SettingsObject;

/**
 * Adapter mixing Item rows with web ad rows and a "more comments" row. extraItems counts the
 * non-item rows (the second big ad once), and getCount adds it and that ad's repeats to the list
 * size. Every row type added here needs a matching view type, a place in getPositionWithOffset
 * and an extra item.
 */
public class PeldaTraListAdapter extends ArrayAdapter<Item>{
    public static final String TAG = "PeldaTraListAdapter";
    public static final int PLACARD_ROW = 0;
    public static final int AD_ROW = 1;
    public static final int NAVIGATION_ROW = 2;
    public static final int NORMAL_ROW = 3;
    private static final int BIG_AD_ROW = 4;
    private static final int MORE_COMMENTS_ROW = 5;
    private static final int BIG_AD_ROW2 = 6;
    private final Activity activity;
    public boolean showAdRow = false;
    public boolean showBigAdRow = false;
    public boolean showBigAdRow2 = false;
    /**
     * Row positions of the three ad kinds. rowAdNr and rowBigAdNr both start at 3; where they
     * coincide, getItemViewType returns the small ad.
     */
    private int rowBigAdNr = 3;
    private int rowAdNr = 3;
    private int rowBigAdNr2 = 8;
    private int moreCommentsResourceLayout = R.layout.row_more_comments;
    private ArrayList<? extends Item> itemList = new ArrayList<>();
    private ImageFetcher mImageFetcher;
    /**
     * Set once the matching ad web view has been given its URL. While set, a new or recycled row
     * of that kind keeps whatever it already shows.
     */
    public boolean webViewChanged = false;
    public boolean webViewBigChanged = false;
    public boolean webViewBig2Changed = false;
    private int resourceLayout;
    private String whichlang;
    /**
     * Non-item rows that getCount adds to itemList's size. The repeats of the second big ad are
     * computed in getCount, not stored here.
     */
    private int extraItems = 0;
    private boolean showMoreCommentsRow = false;
    /**
     * Written by getItemViewType as a side effect: 1 when row 0 is the more-comments row, 2 when
     * that row sits below an ad in row 0.
     */
    public int firstRealRow = 0;
    private PublisherAdView mPublisherAdView;
    public PeldaTraListAdapter(Activity context, int layout, ArrayList items, String lang, ImageFetcher mImageFetcher) {
        super(context, layout, items);
        resourceLayout = layout;
        activity = context;
        this.itemList = items;
        this.whichlang = lang;
        this.mImageFetcher = mImageFetcher;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewWrapper wrapper = null;
        final int type = getItemViewType(position);
        // Since getViewTypeCount reports several types, ListView only hands back a view of this
        // row's type, so its tag holds the matching wrapper.
        if (convertView != null) {
            wrapper = (ViewWrapper) convertView.getTag();
        } else {
            // All three ad kinds share the row_ad layout and differ only in the URL loaded into
            // its web view.
            switch (type) {
                case AD_ROW:
                    convertView = activity.getLayoutInflater().inflate(R.layout.row_ad, parent,false);
                    wrapper = new ViewWrapper(convertView);
                    break;
                case BIG_AD_ROW:
                    convertView = activity.getLayoutInflater().inflate(R.layout.row_ad, parent,false);
                    wrapper = new ViewWrapper(convertView);
                    break;
                case BIG_AD_ROW2:
                    convertView = activity.getLayoutInflater().inflate(R.layout.row_ad, parent,false);
                    wrapper = new ViewWrapper(convertView);
                    break;
                case MORE_COMMENTS_ROW:
                    convertView = activity.getLayoutInflater().inflate(moreCommentsResourceLayout, parent,false);
                    wrapper = new ViewWrapper(convertView);
                    break;
                case NORMAL_ROW:
                    convertView = activity.getLayoutInflater().inflate(resourceLayout, parent,false);
                    wrapper = new ViewWrapper(convertView);
                    break;
            }
            convertView.setTag(wrapper);
        }
        switch (type) {
            case AD_ROW:
                final WebView webView = wrapper.getAdWebView();
                try {
                    // getView runs on the UI thread, so runOnUiThread runs this at once. The flag
                    // check stops the web view from reloading each time the row is bound.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!webViewChanged) {
                                String url = "https://www.adserver.example/ads/ads_embed.php?lang=" + whichlang + "&platform=android&adid=mobileSticky";
                                webView.loadUrl(url);
                                webViewChanged = true;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BIG_AD_ROW:
                final WebView webViewBig = wrapper.getAdWebView();
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!webViewBigChanged) {
                                String url = "https://www.adserver.example/ads/ads_embed.php?lang=" + whichlang + "&platform=android&adid=smartphbig";
                                webViewBig.loadUrl(url);
                                webViewBigChanged = true;
                                webViewBig.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BIG_AD_ROW2:
                final WebView webViewBig2 = wrapper.getAdWebView();
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!webViewBig2Changed) {
                                String url = "https://www.adserver.example/ads/ads_embed.php?lang=" + whichlang + "&platform=android&adid=smartphbig";
                                webViewBig2.loadUrl(url);
                                webViewBig2Changed = true;
                                webViewBig2.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case NORMAL_ROW:
                try {
                    fillNormalRow(position, wrapper);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The more-comments row needs no binding and is shown as inflated.
            case MORE_COMMENTS_ROW:
                break;
        }
        return convertView;
    }

    private void fillNormalRow(int position, ViewWrapper wrapper) {
        // Turns the list position into an item index before the lookup; the item then fills the
        // wrapper itself.
        position = getPositionWithOffset(position);
        Item item = itemList.get(position);
        item.fillRow(wrapper, activity, mImageFetcher, true);
    }

    public int getPositionWithOffset(int position){
        // Subtracts one for the more-comments row, one for each single ad row above the position,
        // and one for each second-big-ad row already passed. Example with only the second big ad
        // at 8: position 9 gives (9-8+5)/6 = 1 and item 8; position 15 gives (15-8+5)/6 = 2 and
        // item 13, because rows 8 and 14 are ads.
        int offset = 0;
        if(showMoreCommentsRow()){
            offset++;
        }
        if(showAdRow && position > rowAdNr){
            offset++;
        }
        if(showBigAdRow && position > rowBigAdNr){
            offset++;
        }
        if(showBigAdRow2 && position > rowBigAdNr2){
            offset += (position - rowBigAdNr2 + 5) / 6;
        }
        position -= offset;
        if(position >=0){
            return position;
        }else{
            return position + offset;
        }
    }
    @Override
    public int getItemViewType(int position) {
        // Row 0 can only be the small ad (when placed at 0) or the more-comments row; otherwise it
        // is a normal row, even if a big ad is set at 0. The more-comments row moves to row 1 only
        // when the small ad holds row 0.
        if (position == 0) {
            if (showAdRow && rowAdNr == 0) {
                return AD_ROW;
            }else if(showMoreCommentsRow) {
                firstRealRow = 1;
                return MORE_COMMENTS_ROW;
            }
        }else if (showMoreCommentsRow && position == 1 && showAdRow && rowAdNr == 0) { //more comments row is always first
            firstRealRow = 2;
            return MORE_COMMENTS_ROW;
        }else {
            // The checks run in this order, so when two ad kinds share a position the earlier one
            // wins.
            if (showAdRow && position == rowAdNr) {
                Log.i("FIRST_AD_ROW:", "" + position);
                return AD_ROW;
            }
            if (showBigAdRow && position == rowBigAdNr) {
                Log.i("BIG_AD_ROW:", "" + position);
                return BIG_AD_ROW;
            }

            if (showBigAdRow2 && position == rowBigAdNr2) {
                Log.i("FIRST BIG_AD_ROW2:", "" + position);
                return BIG_AD_ROW2;
            }

            // The second big ad repeats every 6 rows after rowBigAdNr2; with it at 8, the ad rows
            // are 8, 14, 20 and so on.
            if (showBigAdRow2 && position > rowBigAdNr2 && ((position - rowBigAdNr2) % 6) == 0) {
                Log.i("NEXT BIG_AD_ROW2:", "" + position);
                return BIG_AD_ROW2;
            }
        }

        return NORMAL_ROW;
    }

    @Override
    public int getViewTypeCount() {
        // Seven covers the constants 0 to 6; ListView needs every value getItemViewType returns to
        // be below this count.
        return 7;
    }

    @Override
    public int getCount() {
        // Example: 20 items, 3 extra items and the second big ad at 8 give count 23, then 23 +
        // (23-8-2)/5 = 25 rows. The ad rows 8, 14 and 20 are that ad's first appearance plus two
        // repeats.
        if(getExtraItems()==0){
            return itemList.size();
        }else{
            int count = getExtraItems()+itemList.size();
            // the second big ad repeats after each 5 rows past it that more rows follow
            return showBigAdRow2 ? count + Math.max(0, count - rowBigAdNr2 - 2) / 5 : count;
        }
    }

    public void setRowAdNr(int n){
        // Does nothing unless the settings enable ad rows. The first accepted call turns the row
        // on and counts it as an extra item, but only if the list already has at least n rows;
        // later calls just move it.
        if(!SettingsObject.getInstance(activity).isAdRowActive()) return;
        if(!showAdRow){
            if(getCount() >= n){
                showAdRow = true;
                addExtraItem();
                rowAdNr = n;
            }
        }else{
            if(n!=rowAdNr) {
                rowAdNr = n;
            }
        }
    }
    public void setBigRowAdNr(int n){
        // Same rules as setRowAdNr, gated by the big-ad setting.
        if(!SettingsObject.getInstance(activity).isAdBigRowActive()) return;
        if(!showBigAdRow){
            if(getCount() >= n){
                addExtraItem();
                showBigAdRow = true;
                rowBigAdNr = n;
            }
        }else{
            if(n!=rowBigAdNr) {
                rowBigAdNr = n;
            }
        }
    }

    public void setBigRowAdNr2(int n){
        // Uses the same big-ad setting. Only the first appearance is counted in extraItems;
        // getCount adds the repeats.
        if(!SettingsObject.getInstance(activity).isAdBigRowActive()) return;
        if(!showBigAdRow2){
            if(getCount() >= n){
                Log.i("addExtraItem", "addExtraItem");
                addExtraItem();
                showBigAdRow2 = true;
                rowBigAdNr2 = n;
            }
        }else{
            if(n!=rowBigAdNr2) {
                rowBigAdNr2 = n;
            }
        }
    }

    public boolean showMoreCommentsRow() {
        return showMoreCommentsRow;
    }

    public void setMoreCommentsRow(boolean showMoreCommentsRow, int moreCommentsResourceLayout) {
        this.moreCommentsResourceLayout = moreCommentsResourceLayout;
        // The layout is replaced on every call but only affects views inflated afterwards. Each
        // call with true adds one extra item; a call with false removes one while any remain.
        if(showMoreCommentsRow){
            addExtraItem();
        }else{
            if(getExtraItems()>0) {
                removeExtraItem();
            }
        }
        this.showMoreCommentsRow = showMoreCommentsRow;
    }

    public int getItemListSize() {
        return itemList.size();
    }

    public void addExtraItem() {
        extraItems += 1;
    }

    public void removeExtraItem() {
        extraItems -= 1;
    }

    public void removeExtraItems() {
        extraItems = 0;
    }

    public void setExtraItems(int extraItems) {
        this.extraItems = extraItems;
    }

    public int getExtraItems() {
        return extraItems;
    }

    public void reloadAds() {
        // Clearing these flags makes the next bind of a small or big ad row load its URL again;
        // the second big ad's flag stays as it is.
        webViewChanged = false;
        webViewBigChanged = false;
    }
}
