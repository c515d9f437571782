/*
 * Shows the details of one CTTour that newInstance stores as a parcelable argument, and lets the
 * user add it to or remove it from the favorites. onAttach reads the trail and a FavoriteManager
 * before the menu and view are built, and onCreateOptionsMenu keeps a reference to the
 * add-to-favorites item. Adding goes through that menu item and removing through the star icon;
 * both paths query FavoriteManager again, so exactly one of the two is visible. The map menu item
 * swaps in a TrailMapFragment through the hosting MainActivity.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MainActivity;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.model.CTTour;
import com.belrinex.saxonyswiss.model.FavoriteManager;
import com.belrinex.saxonyswiss.utils.CommonUtils;

public class TrailDetailFragment extends SherlockFragment {
    public static String FragmentTag = "TrailDetailFragment";

    CTTour trail;
    AQuery aq;
    FavoriteManager favoriteManager;
    /**
     * Set only in onCreateOptionsMenu; the star listener and the add handler use it, so the menu
     * must have been created first.
     */
    MenuItem menuitem_fav_add;

    public static TrailDetailFragment newInstance(CTTour item) {
        TrailDetailFragment f = new TrailDetailFragment();

        Bundle args = new Bundle();
        args.putString("FragmentTag", FragmentTag);
        args.putParcelable("trail", item);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        this.favoriteManager = FavoriteManager.newInstance(act
                .getApplicationContext());
        // Read here so the menu callbacks have the trail; onCreateView reads its own copy from the
        // same arguments.
        this.trail = getArguments().getParcelable("trail");
        this.aq = new AQuery(act);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map_tour, menu);
        // The shared menu resource also has list and live-mode items, which this screen hides; the
        // add item is shown only while the trail is not a favorite.
        menu.findItem(R.id.menu_switch_to_list).setVisible(false);
        menu.findItem(R.id.menu_livemode_on_off).setVisible(false);
        boolean addFavVisible = !this.favoriteManager.isFavorite(this.trail);
        this.menuitem_fav_add = menu.findItem(R.id.menu_fav_add);
        this.menuitem_fav_add.setVisible(addFavVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, including ones not handled here, so none of them reach the
        // activity.
        switch (item.getItemId()) {
            case R.id.menu_fav_add:
                addToFavorites();
                // Visibility follows a fresh isFavorite query rather than the result of
                // addToFavorites.
                boolean isFav = favoriteManager.isFavorite(trail);
                this.menuitem_fav_add.setVisible(!isFav);
                if (isFav) {
                    this.aq.id(R.id.favstar).visible();
                } else {
                    this.aq.id(R.id.favstar).gone();
                }
                break;
            case R.id.menu_switch_to_map:
                Fragment newContent = TrailMapFragment.newInstance(this.trail);
                switchFragment(newContent);
                break;
            default:
                break;
        }

        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final CTTour trail = getArguments().getParcelable("trail");
        View v = inflater.inflate(R.layout.fragment_trail_detail, null);

        // A distance of "12.5" gives "Länge der Tour: 12.5 km"; a null distance gives the "k.A."
        // suffix instead.
        String distance = "Länge der Tour: ";
        if (trail.getDistance() != null) {
            distance = distance.concat(trail.getDistance()).concat(" ")
                    .concat("km");
        } else {
            distance = distance.concat("k.A.");
        }

        AQuery aquery = new AQuery(v);
        aquery.find(R.id.trail_title).text(trail.getTitle());
        aquery.find(R.id.trail_description).text(trail.getDescription());
        aquery.find(R.id.trail_distance).text(distance);

        aquery.id(R.id.favstar).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is confirmed by querying again: if the trail is still a favorite, the
                // star stays and the add item remains hidden.
                if (v.getId() == R.id.favstar) {
                    favoriteManager.removeFavorite(trail);
                    boolean isFav = favoriteManager.isFavorite(trail);
                    if (isFav) {
                        v.setVisibility(View.VISIBLE);
                        menuitem_fav_add.setVisible(false);
                    } else {
                        v.setVisibility(View.GONE);
                        menuitem_fav_add.setVisible(true);
                    }
                }
            }
        });

        boolean isFav = favoriteManager.isFavorite(trail);
        if (isFav) {
            aquery.id(R.id.favstar).visible();
        } else {
            aquery.id(R.id.favstar).gone();
        }

        String difficulty = "Schwierigkeitsgrad: ";
        // Values 0 to 3 map to labels; any other value is printed to standard output and the label
        // keeps only its prefix.
        switch (trail.getDifficulty()) {
            case 0:
                difficulty = difficulty + "k.A.";
                break;
            case 1:
                difficulty = difficulty + "leicht";
                break;
            case 2:
                difficulty = difficulty + "mittel";
                break;
            case 3:
                difficulty = difficulty + "schwer";
                break;
            default:
                System.out.println("unbekannter Schwierigkeitsgrad: "
                        + trail.getDifficulty());
        }
        aquery.id(R.id.trail_difficulty).text(difficulty);

        aquery.id(R.id.trail_heightDifference).text(
                "Unterschied höchster zu niedrigster Punkt: "
                        + trail.getHeightDifference());

        aquery.id(R.id.trail_totalscent).text(
                "Gesamte Bergauf-Strecke: " + trail.getTotalAscent());

        String imageurl = trail.getImage();
        // Falls back to the default drawable when there is no URL, or when the device is offline
        // and AQuery has no cached copy. Otherwise the image loads with memory and file caching
        // both enabled.
        if (imageurl == null
                || imageurl.isEmpty()
                || !(CommonUtils.isOnline(this.getActivity()
                .getApplicationContext()) || aquery.getCachedImage(imageurl) != null)) {
            aquery.id(R.id.trail_image).image(R.drawable.ic_trail_default);
        } else {

            aquery.id(R.id.trail_image).image(imageurl, true, true);
        }
        String locations = "";
        if (trail.getLocations() != null) {
            // Every location, the last one too, is followed by a comma and a newline; with a null
            // list the text view keeps its layout text.
            for (short i = 0; i < trail.getLocations().size(); i++) {
                locations += trail.getLocations().get(i).getFullTitle() + ",\n";
            }
            aquery.id(R.id.tv_trail_locs).text(locations);
        }

        CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), FragmentTag);
        return v;
    }

    private void switchFragment(Fragment newContent) {
        // Only a MainActivity host can swap the content; under any other activity the call does
        // nothing.
        if (getSherlockActivity() instanceof MainActivity) {
            MainActivity mainAct = (MainActivity) getActivity();
            mainAct.switchContent(newContent);
        }
    }

    /**
     * Adds the current trail to the favorites and shows a toast with the
     * result.
     *
     * @return true, if the trail was added
     */
    private boolean addToFavorites() {
        // A toast is shown for either outcome; onOptionsItemSelected ignores the returned flag and
        // checks the favorite state itself.
        boolean isAdded = this.favoriteManager.addFavorite(this.trail);
        if (isAdded) {
            Toast.makeText(getSherlockActivity(),
                    R.string.trail_fav_is_added, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(getSherlockActivity(),
                    R.string.trail_fav_is_not_added, Toast.LENGTH_SHORT)
                    .show();
        }
        return isAdded;
    }
}
