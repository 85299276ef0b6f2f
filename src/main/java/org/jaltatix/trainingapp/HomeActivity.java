/*
 * HomeActivity swaps screens in one fragment container from a navigation drawer, keeps an
 * upload-count badge on a sync button in the action bar, and guards logout. Drawer picks clear the
 * back stack and then call replaceFragment, and the title they set is applied when the options
 * menu is built. The sync button's badge view is kept in a static field that updateSyncBadge
 * refreshes. Tapping the button looks at the upload queue and starts either an upload or a
 * download task. Touches outside a focused text field drop its focus and hide the keyboard.
 */
package org.jaltatix.trainingapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import java.util.List;

import org.jaltatix.trainingapp.fragments.MediatorListFragment;
import org.jaltatix.trainingapp.fragments.NavigationDrawerFragment;
import org.jaltatix.trainingapp.fragments.NewTrainingFragment;
import org.jaltatix.trainingapp.fragments.TrainingListFragment;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.models.UploadAsyncTask;
import org.jaltatix.trainingapp.models.UploadQueue;
import org.jaltatix.trainingapp.utils.DatabaseReset;
import org.jaltatix.trainingapp.webrequest.LogSyncTask;

public class HomeActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Points at this activity once onCreate runs, and serves as the Context for toasts and for
     * SessionPrefs and DatabaseReset at logout.
     */
    Context context;
    LogSyncTask downloadTask;
    /**
     * Static, so updateSyncBadge can be called without an activity reference; it reads this field
     * unchecked, so onCreateOptionsMenu must have assigned it first.
     */
    static TextView syncCountView;
    UploadAsyncTask uploadTask;
    /**
     * Holds the bundle passed to onCreate until the first drawer selection; a non-null value marks
     * that selection as part of a restore.
     */
    private Bundle savedState;
    private NavigationDrawerFragment navigationDrawer;
    private CharSequence title;

    /**
     * With three queued items the badge shows "3" on the red status icon; with an empty queue it
     * shows no text on the no-sync drawable.
     */
    public static void updateSyncBadge() {
        int background;
        if (UploadQueue.getSize() > 0) {
            syncCountView.setText(UploadQueue.getSize() + "");
            background = R.drawable.statusiconred;
        } else {
            syncCountView.setText("");
            background = R.drawable.nosyncalert;
        }
        syncCountView.setBackgroundResource(background);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Empties the back stack first so that each drawer choice leaves only one back-stack entry
        // from replaceFragment. A recreation keeps the back stack restored with the screens.
        if (savedState == null)
            clearBackStack();
        // Positions 0 to 2 map to the three screens, and any other position falls back to the
        // training list exactly as 0 does. The title chosen here is shown only when
        // onCreateOptionsMenu calls setActionBarTitle.
        switch (position) {
            case 0: {
                // savedState is non-null only for the drawer's own selection while the activity is
                // recreated from saved state. In that case the container is not replaced here and
                // only the title changes.
                if (savedState == null)
                    replaceFragment(TrainingListFragment.newInstance());
                this.title = getString(R.string.yourtrainings_section);
                break;
            }
            case 1: {
                if (savedState == null)
                    replaceFragment(NewTrainingFragment.newInstance());
                this.title = getString(R.string.newtraining_section);
                break;
            }
            case 2: {
                if (savedState == null)
                    replaceFragment(MediatorListFragment.newInstance());
                this.title = getString(R.string.mediatorlist_section);
                break;
            }
            default: {
                if (savedState == null)
                    replaceFragment(TrainingListFragment.newInstance());
                this.title = getString(R.string.yourtrainings_section);
                break;
            }

        }
        // Later picks from the drawer replace the container again.
        savedState = null;
    }

    public void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        // Each call adds one back-stack entry. Because drawer picks clear the stack first, Back
        // from a drawer screen returns to the list committed in onCreate without a back-stack
        // entry.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void setActionBarTitle(CharSequence charSequence) {
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        // Standard mode makes the bar show the plain title rather than tabs or a list.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(charSequence);
    }

    public void clearBackStack() {
        // The count is read once before the loop because popBackStack is asynchronous and the live
        // count would not drop during the loop; the queued pops run before any transaction
        // committed after them.
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {

        // Only ACTION_DOWN is checked, so the test runs once per gesture and not for each move.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                // Both the raw coordinates and the global visible rect are in screen terms, so a
                // tap inside the focused field keeps the keyboard open.
                if (!outRect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                    view.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tapped view still gets it after the keyboard
        // hides.
        return super.dispatchTouchEvent(motionEvent);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is kept for onNavigationDrawerItemSelected to tell a restore from a real user
        // choice.
        savedState = savedInstanceState;
        setContentView(R.layout.activity_home);
        context = this;
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // This literal is the default until a drawer selection sets the title from a string
        // resource.
        title = "Your Trainings";

        // The initial list is committed without a back-stack entry, so Back from it leaves the
        // activity. A recreated activity shows the screen restored from its saved state instead.
        if (savedInstanceState == null) {
            FragmentTransaction trainingsList = getSupportFragmentManager().beginTransaction();
            trainingsList.replace(R.id.container, TrainingListFragment.newInstance());
            trainingsList.commit();
        }

        // setUp comes after setContentView because it needs the drawer_layout view from that
        // layout.
        navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // While the drawer is open the home menu is not inflated, so no sync button exists and
        // syncCountView keeps whatever view it held before.
        if (!navigationDrawer.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.home, menu);
            setActionBarTitle(title);
            // The sync item uses a custom action view, so its tap reaches the listener below
            // rather than onOptionsItemSelected.
            View view = menu.findItem(R.id.action_sync).getActionView();
            TextView textView = (TextView) view.findViewById(R.id.sync_text);
            ((ImageView) view.findViewById(R.id.action_sync_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: if the queue holds one Training entry whose training is not
                    // completed and holds no Mediator or Score entries, no upload starts and a
                    // download runs instead.
                    if (UploadQueue.getSize() > 0) {
                        // Upload only if a mediator is queued or a queued training/score belongs to a completed training
                        List<UploadQueue> queuedMediators = new Select().from(UploadQueue.class).where("model_name = ?", "Mediator").execute();
                        boolean mediatorQueued = false;
                        if (queuedMediators.size() != 0)
                            mediatorQueued = true;
                        boolean completedScoreQueued = false;
                        List<UploadQueue> queuedTrainings = new Select().from(UploadQueue.class).where("model_name = ?", "Training").execute();
                        boolean completedTrainingQueued = false;
                        if (queuedTrainings.size() != 0) {
                            for (UploadQueue queuedTraining : queuedTrainings) {
                                // Each queued id is looked up in its own table; the first
                                // completed training ends the loop.
                                if (((Training) (new Select()).from(Training.class).where("id = ?", queuedTraining.model_id).executeSingle()).completed) {
                                    completedTrainingQueued = true;
                                    break;
                                }
                            }
                        }
                        List<UploadQueue> queuedScores = new Select().from(UploadQueue.class).where("model_name = ?", "Score").execute();
                        if (queuedScores.size() != 0) {
                            for (UploadQueue queuedScore : queuedScores) {
                                // A queued score counts only when the training it belongs to is
                                // completed.
                                if (((Score) (new Select()).from(Score.class).where("id = ?", queuedScore.model_id).executeSingle()).training.completed) {
                                    completedScoreQueued = true;
                                    break;
                                }
                            }
                        }
                        // Any one of the three conditions is enough to upload the whole queue.
                        if (completedTrainingQueued || completedScoreQueued || mediatorQueued) {
                            try {
                                // If getInstance throws, the field stays null, so onDestroy has no
                                // upload task to cancel.
                                uploadTask = null;
                                // The catch treats an InstantiationException from getInstance as
                                // an upload already running and says so to the user.
                                uploadTask = UploadAsyncTask.getInstance(getApplicationContext());
                                uploadTask.execute();
                                Toast.makeText(context, "The data is now being uploaded, please wait until completed", Toast.LENGTH_LONG).show();
                            } catch (InstantiationException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Upload already running", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "You have not completed any training", Toast.LENGTH_LONG).show();
                            try {
                                downloadTask = null;
                                // The download path handles an InstantiationException the same
                                // way, and reports it as a download in progress.
                                downloadTask = LogSyncTask.getInstance(getApplicationContext());
                                downloadTask.execute();
                            } catch (InstantiationException ex) {
                                ex.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Download in progress", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // With an empty queue there is nothing to upload, so the button only
                        // starts a download.
                        Toast.makeText(getApplicationContext(), "No trainings to SYNC", Toast.LENGTH_SHORT).show();
                        try {
                            downloadTask = null;
                            downloadTask = LogSyncTask.getInstance(getApplicationContext());
                            downloadTask.execute();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Download in progress", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            });
            // The new badge view is stored before the refresh so the count drawn belongs to the
            // current menu.
            syncCountView = textView;
            updateSyncBadge();
            return true;
        }
        // Only reached while the drawer is open.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the upload task held by this activity is cancelled; downloadTask is not touched
        // here.
        if (uploadTask != null)
            uploadTask.cancelUpload();
        uploadTask = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_logout) {
            // Logout runs only on an empty upload queue, because resetApp would wipe entries that
            // have not been sent yet.
            if ( UploadQueue.getSize() == 0) {
                SessionPrefs session = new SessionPrefs(context);
                session.clear();
                DatabaseReset.resetApp(context,true);
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                // finish removes this screen, so Back from MainActivity does not return to it.
                finish();
            }
            else
                Toast.makeText(this,getApplicationContext().getString(R.string.logout_message),Toast.LENGTH_SHORT).show();
        }
        // super is called for every item, logout included.
        return super.onOptionsItemSelected(item);
    }


}
