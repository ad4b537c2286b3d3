/*
 * Shows saved status videos in a grid with one native ad row among them, and sends each exit from
 * the screen through an interstitial ad. onCreate fills statusList through Helper.getStatusList
 * and lets setAdInList add an "ad" entry and, when needed, a " " filler; then it binds MyAdapter.
 * An entry's path alone picks its view type and span size. The grid has 2 columns in portrait and
 * 4 in landscape, and the ad spans a full row. A 300 ms handler loop swaps between the grid and an
 * empty-state text, and a delete re-runs the ad placement.
 */
package rj.software.vidjetplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.File;
import java.util.ArrayList;

public class StatusActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter statusAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Read by the span lookup on each call, so updating it on rotation changes the ad's span
     * without needing a new lookup.
     */
    private boolean isPortrait;
    /**
     * Shared by the adapter, the span lookup and the visibility loop; holds video entries plus the
     * "ad" and " " marker entries placed by setAdInList.
     */
    private final ArrayList<ListInfo> statusList = new ArrayList<>();
    /**
     * Recreated after each failed load and after each close, so a fresh ad is loading for the next
     * exit.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Whatsapp status videos");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Any orientation other than landscape, including undefined or square, counts as portrait.
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        MobileAds.initialize(this);
        setInterstitialAd();

        if (isPortrait) {
            gridLayoutManager = new GridLayoutManager(this, 2);
        } else {
            gridLayoutManager = new GridLayoutManager(this, 4);
        }
        // Ad rows span the full width of the grid
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example: in landscape an "ad" entry returns 4 and fills a row, while a " "
                // filler and every video return 1.
                if (!statusList.get(position).path.equals(" ")){
                    if (statusList.get(position).path.equals("ad")) {
                        return isPortrait?2:4;
                    }
                }
                return 1;
            }
        });
        recyclerView=findViewById(R.id.recyclerView);
        // Helper fills statusList in place, and setAdInList runs before the adapter is attached,
        // so the first bind already sees the ad entry.
        new Helper().getStatusList(getApplicationContext(),statusList);
        setAdInList(statusList);
        setAdapter();
        // Periodically toggle between the list and the empty-state text, until the activity is
        // destroyed
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // setAdInList adds markers only to a non-empty list, so after it runs the size is
                // 0 only when no videos remain.
                if (statusList.size()>0){
                    recyclerView.setVisibility(View.VISIBLE);
                    findViewById(R.id.textView).setVisibility(View.GONE);
                }else {
                    recyclerView.setVisibility(View.GONE);
                    findViewById(R.id.textView).setVisibility(View.VISIBLE);
                }
                if (!isDestroyed()) handler.postDelayed(this,300);
            }
        },300);
    }

    /**
     * Builds a new InterstitialAd and starts loading it; the listener calls this again on failure
     * and on close, so a failed load is retried at once.
     */
    private void setInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id));
        AdRequest adRequest1 = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest1);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                setInterstitialAd();
            }

            // Closing the ad also leaves the screen: a new ad starts loading and MainActivity
            // opens, the same destination as when no ad is loaded.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                setInterstitialAd();
                startActivity(new Intent(getApplicationContext(),MainActivity.class));
            }
        });
    }

    private void setAdapter() {
        // Called once from onCreate, after the list is filled and the layout manager is built.
        recyclerView.setLayoutManager(gridLayoutManager);
        statusAdapter = new MyAdapter();
        recyclerView.setAdapter(statusAdapter);
    }

    /**
     * Binds three view types chosen by getItemViewType from each entry's path: 1 for "ad", 0 for
     * the " " filler, and 2 for a video file.
     */
    class MyAdapter extends RecyclerView.Adapter {

        /**
         * Video cell with a thumbnail, a duration label, a delete icon and the clickable container
         * that opens playback.
         */
        private class MyHolder extends RecyclerView.ViewHolder {
            final ImageView imageView,delete;
            final TextView duration;
            final LinearLayout linearLayout;

            MyHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.video_thumb);
                duration = itemView.findViewById(R.id.songDuration);
                delete = itemView.findViewById(R.id.delete);
                linearLayout = itemView.findViewById(R.id.linearLayout);
            }
        }

        /**
         * Native ad cell; the asset views are registered with UnifiedNativeAdView once here, so
         * setupUnifiedAdView can read them back through its getters.
         */
        private class UnifiedHolder extends RecyclerView.ViewHolder {
            final UnifiedNativeAdView adView;
            final LinearLayout linearLayout;

            UnifiedHolder(View itemView) {
                super(itemView);
                linearLayout = itemView.findViewById(R.id.cv);
                adView = itemView.findViewById(R.id.unified);
                adView.setMediaView(adView.findViewById(R.id.mediaView));
                adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
                adView.setAdvertiserView(adView.findViewById(R.id.advertizer));
                adView.setBodyView(adView.findViewById(R.id.body));
                adView.setCallToActionView(adView.findViewById(R.id.actionBtn));
                adView.setIconView(adView.findViewById(R.id.ad_icon));
                adView.setStarRatingView(adView.findViewById(R.id.raingBar));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 0 filler cells reuse the video layout and are hidden in onBindViewHolder. Type
            // 1 inflates the ad layout with no parent, so the root's layout params are not applied
            // from the RecyclerView.
            if (viewType != 1) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_status, parent, false);
                return new MyHolder(itemView);
            }else {
                View itemView = getLayoutInflater().inflate(R.layout.unified_adview, null);
                return new UnifiedHolder(itemView);
            }
        }

        /**
         * Holds the last type computed by getItemViewType; no other code reads it.
         */
        int type;

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                // Each bind of an ad cell starts a new native ad request; the view is hidden on
                // failure, shown when an ad arrives, and filled by setupUnifiedAdView.
                case 1:
                    MobileAds.initialize(StatusActivity.this);
                    final UnifiedNativeAdView nativeAdView = ((UnifiedHolder) holder).adView;
                    AdLoader adLoader = new AdLoader.Builder(StatusActivity.this, getString(R.string.native_ad_id))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    setupUnifiedAdView(unifiedNativeAd, nativeAdView);
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    nativeAdView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAdFailedToLoad(int i) {
                                    super.onAdFailedToLoad(i);
                                    nativeAdView.setVisibility(View.GONE);
                                }
                            }).build();
                    adLoader.loadAd(new AdRequest.Builder().build());
                    break;
                // Filler cell: its content is hidden, so the slot stays blank and the ad after it
                // starts on a new row.
                case 0:
                    ((MyHolder) holder).linearLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    MyHolder myHolder = (MyHolder) holder;
                    // length feeds Helper.stringForTime for the label, and path is the Glide
                    // thumbnail source as well as the file that is played or deleted.
                    myHolder.duration.setText(new Helper().stringForTime(statusList.get(position).length));
                    Glide.with(getApplicationContext()).load(statusList.get(position).path).into(myHolder.imageView);
                    // Opens PlayActivity with the file path and isStatus set to true.
                    myHolder.linearLayout.setOnClickListener(view -> {
                        Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
                        intent.putExtra("path", statusList.get(position).path);
                        intent.putExtra("isStatus", true);
                        startActivity(intent);
                    });
                    new MainActivity().setRoundedView(myHolder.duration, 5, Color.BLACK);
                    // Deletes only after the user confirms. "No" does nothing, and if File.delete
                    // returns false the list stays unchanged and no message is shown.
                    myHolder.delete.setOnClickListener(view -> {
                        AlertDialog.Builder alert=new AlertDialog.Builder(StatusActivity.this);
                        alert.setTitle("Delete ?");
                        alert.setMessage("Are you sure you want to delete this video ?");
                        alert.setPositiveButton("Yes", (dialogInterface, i) -> {
                            File file=new File(statusList.get(position).path);
                            if (file.delete()){
                                Toast.makeText(getApplicationContext(),"video deleted",Toast.LENGTH_SHORT).show();
                                // The entry is removed only when the file is deleted. The ad is
                                // then placed again for the new count, and the whole grid rebinds
                                // so the captured positions stay current.
                                statusList.remove(position);
                                setAdInList(statusList);
                                notifyDataSetChanged();
                            }
                        });
                        alert.setNegativeButton("No", (dialogInterface, i) -> {});
                        alert.show();
                    });
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (statusList.get(position).path.equals("ad")){
                type = 1;
            }else if (statusList.get(position).path.equals(" ")){
                type = 0;
            }else {
                type = 2;
            }
            return type;
        }

        @Override
        public int getItemCount() {
            return statusList.size();
        }
    }

    // Places a native ad after the fourth item, or at the end of short lists
    // (padded with a blank cell so the ad starts on a new row)
    private void setAdInList(ArrayList<ListInfo> statusList) {
        // The old ad and blank filler cells are removed before they are placed again.
        statusList.removeIf(l -> l.path.equals("ad") || l.path.equals(" "));
        // Nothing is added to an empty list, so with no videos the list stays empty and the
        // empty-state text shows.
        if (statusList.size()>0){
            // Works on a copy and then clears and refills statusList, so the list object the
            // adapter holds is the one updated.
            ArrayList<ListInfo> infos = new ArrayList<>(statusList);
            statusList.clear();
            // With more than 4 videos the ad goes at index 4. Example with 6 videos: v0 v1 v2 v3
            // ad v4 v5, which in portrait puts the ad after two full rows.
            if (infos.size() > 4) {
                infos.add(4, new ListInfo("ad", "0"));
            } else {
                // check is set when at least one entry is not an ad, so the ad is appended only to
                // a list holding videos.
                boolean check = false;
                for (int j = 0; j < infos.size(); j++) {
                    if (!infos.get(j).path.equals("ad")) {
                        check = true;
                    }
                }
                if (check) {
                    // An even count gets the ad appended directly, and an odd count gets a " "
                    // filler first. Example in portrait with 3 videos: v0 v1 / v2 filler / ad, so
                    // the ad starts its own row.
                    if (infos.size() % 2 == 0) {
                        infos.add(infos.size(), new ListInfo("ad", "0"));
                    } else {
                        infos.add(infos.size(), new ListInfo(" ", "0"));
                        infos.add(infos.size(), new ListInfo("ad", "0"));
                    }
                }
            }
            statusList.addAll(infos);
        }
    }

    /**
     * Fills the ad cell from a loaded native ad. The headline and call-to-action text are always
     * set, and each optional asset (advertiser, body, icon, star rating) is hidden when the ad
     * lacks it.
     */
    private void setupUnifiedAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        TextView textView = (TextView) adView.getHeadlineView();
        textView.setText(nativeAd.getHeadline());
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        }
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
        }
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        // Links the ad to the view only after its asset views are filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Rebuilds the layout manager with 2 or 4 columns and carries the old span lookup over; the
     * lookup reads isPortrait, which is updated first, so the ad spans the new width.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isPortrait = newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE;
        GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
        if (isPortrait) {
            gridLayoutManager = new GridLayoutManager(this, 2);
        } else {
            gridLayoutManager = new GridLayoutManager(this, 4);
        }
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(gridLayoutManager);
        statusAdapter.notifyDataSetChanged();
    }

    /**
     * Home works like back: a loaded interstitial is shown and its close opens MainActivity,
     * otherwise MainActivity opens at once. super still receives the item afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId()==android.R.id.home){
            if (interstitialAd.isLoaded()){
                interstitialAd.show();
            }else {
                startActivity(new Intent(getApplicationContext(),MainActivity.class));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning to this activity after it was stopped finishes it instead of showing it again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }

    /**
     * super.onBackPressed is not called, so back leaves only by opening MainActivity, either at
     * once or after the interstitial closes.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd.isLoaded()){
            interstitialAd.show();
        }else {
            startActivity(new Intent(getApplicationContext(),MainActivity.class));
        }
    }
}
