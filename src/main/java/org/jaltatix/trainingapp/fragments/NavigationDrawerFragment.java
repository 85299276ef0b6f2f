package org.jaltatix.trainingapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.SessionPrefs;
import org.jaltatix.trainingapp.utils.CsvExporter;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Assigned in onCreate from the host activity. The export toast uses it.
     */
    Context context;

    /**
     * Shared preference key recording whether the user has opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Bundle key for currentPosition. It is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    /**
     * Index into the three drawer rows built in onCreateView. 0 is the first row.
     */
    private int currentPosition = 0;
    private boolean fromSavedState;
    private boolean userLearnedDrawer;

    /**
     * Counts taps on the version label. The export starts on the fifth tap, and the count is reset
     * only after a run that gets through without an exception.
     */
    int clickCount;


    /**
     * onCreate calls this before setUp and onCreateView have run, so the list and drawer may still
     * be null; hence the guards. The position is stored either way so onCreateView can check the
     * row later.
     */
    private void selectItem(int position) {
        currentPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        // callbacks is set in onAttach and cleared in onDetach, so selections made outside that
        // window are not forwarded.
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Requires the host to be an AppCompatActivity; any other activity throws ClassCastException
     * here.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The activity's layout must already be inflated. Otherwise this is null and later
        // open/close calls on the drawer have no target view.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        this.drawerLayout.setScrimColor(Color.LTGRAY);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity()
                // would return null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Persisted once, so later launches read it back in onCreate.
                if (!userLearnedDrawer) {
                    // The user manually opened the drawer; store this flag.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    public boolean isDrawerOpen() {
        return this.drawerLayout != null && this.drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions
        // in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The rethrow only replaces the message. An activity that does not implement the interface
        // still fails at attach time.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // drawerToggle is assigned only in setUp, so setUp must run before any configuration
        // change or options item reaches this fragment.
        super.onConfigurationChanged(configuration);

        // Forward configuration changes to the drawerToggle
        drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false until the drawer has been opened by hand at least once.
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // Restores the row saved in onSaveInstanceState, and fromSavedState records that this
            // happened.
            currentPosition = savedInstanceState.getInt(NavigationDrawerFragment.STATE_SELECTED_POSITION);
            fromSavedState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(currentPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu is inflated only while the drawer is open. The toggle's open and close
        // handlers invalidate the menu, so this runs again on each change.
        if (this.drawerLayout != null && isDrawerOpen()) {
            // The navigation drawer is open - show the global app actions in the action bar. See also
            // showGlobalContextActionBar, which controls the top-left area of the action bar.
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);


        final TextView trainerNameText = (TextView) view.findViewById(R.id.apmName);
        final TextView version = (TextView) view.findViewById(R.id.textView6);
        clickCount = 0;

        // Stays empty if the package lookup fails, which leaves the version label blank.
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setText(versionName.length() > 0 ? "Version: " + versionName : "");

        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {


                    clickCount++;

                    // Taps one to four only count. The fifth tap, and every tap after it until the
                    // reset, starts an export.
                    if (clickCount < 5) {
                        return;

                    } else {
                        Toast.makeText(context, "App is busy please wait...", Toast.LENGTH_SHORT).show();

                    }


                    String root = Environment.getExternalStorageDirectory().getPath();
                    String exportFilePath = root + "/final_data.csv";

                    File exportedFile = new File(exportFilePath);

                    // if file already exists, first delete it then recreate
                    if (exportedFile.exists())
                        exportedFile.delete();


                    // Disabled while the exporters run synchronously on the UI thread, so extra
                    // taps during the export are not acted on. It is re-enabled both on success
                    // and in the catch block.
                    version.setClickable(false);
                    CsvExporter.exportScores();
                    CsvExporter.exportTrainings();

                    CsvExporter.exportTrainingParticipants();

                    CsvExporter.exportTrainingTrainers();

                    CsvExporter.exportMediators();

                    CsvExporter.exportUploadQueue();

                    // Attaches the path that was deleted above, so the file sent is whatever the
                    // exporters leave there during this run.
                    Uri exportUri = Uri.fromFile(exportedFile);
                    // setting the email intent


                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("application/csv");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                            "recipient1@mail.example", "recipient2@mail.example",
                            "recipient3@mail.example", "recipient4@mail.example","recipient5@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Training Data");
                    // for single file
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));

                    // Reset only here. If an exception is caught below, the count stays at five or
                    // more, so the next tap retries the export immediately.
                    clickCount = 0;
                    version.setClickable(true);

                } catch (Exception e) {
                    version.setClickable(true);
                    e.printStackTrace();
                }

            }
        });

        SessionPrefs sessionPrefs = new SessionPrefs(getActivity());
        String trainerName = sessionPrefs.getTrainerName();
        trainerNameText.setText(trainerName);
        drawerListView = (ListView) view.findViewById(R.id.navigation_listview);

        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Row order defines the positions passed to onNavigationDrawerItemSelected and saved
        // across recreation. Reordering these strings changes what a restored position points to.
        drawerListView.setAdapter(new ArrayAdapter<String>(
                getActionBar().getThemedContext(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                new String[]{
                        getString(R.string.yourtrainings_section),
                        getString(R.string.newtraining_section),
                        getString(R.string.mediatorlist_section),
                }));
        // Re-applies the selection made in onCreate, which ran before this list existed.
        drawerListView.setItemChecked(currentPosition, true);


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Keeps selectItem from calling into an activity that is no longer attached.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume taps on the home/drawer icon before normal menu handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
