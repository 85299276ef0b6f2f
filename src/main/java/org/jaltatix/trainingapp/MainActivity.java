/*
 * Logs a trainer in and fills the local database before opening the home screen. A click on the
 * login button validates the two text fields, shows a modal progress dialog and starts LoginTask.
 * On a background thread, LoginTask calls the login endpoint, wipes local data, then pulls each
 * resource page by page into the database. Only after every download succeeds does it store the
 * session in SessionPrefs. On the UI thread, its result code picks a toast or the move to
 * HomeActivity. A stored non-empty token on launch skips the form entirely.
 */
package org.jaltatix.trainingapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.jaltatix.trainingapp.models.Assessment;
import org.jaltatix.trainingapp.models.District;
import org.jaltatix.trainingapp.models.Language;
import org.jaltatix.trainingapp.models.Mediator;
import org.jaltatix.trainingapp.models.Partner;
import org.jaltatix.trainingapp.models.Question;
import org.jaltatix.trainingapp.models.Score;
import org.jaltatix.trainingapp.models.TastypieWrapper;
import org.jaltatix.trainingapp.models.Trainer;
import org.jaltatix.trainingapp.models.Training;
import org.jaltatix.trainingapp.utils.DatabaseReset;
import org.jaltatix.trainingapp.webrequest.TrainingApiMethods;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

public class MainActivity extends Activity implements View.OnClickListener {

    Button loginButton;
    EditText userNameInput, passwordInput;
    /**
     * Created in onCreate and replaced inside loginAndSync on the background thread; goHome reads
     * the username from it, so it must hold a saved session before goHome runs.
     */
    SessionPrefs sessionPrefs;
    /**
     * Built in onClick and shared with LoginTask, which updates its message during the sync and
     * dismisses it in handleResult.
     */
    ProgressDialog progressDialog;
    /**
     * Assigned in loginAndSync before any download method runs; every downloadX call depends on it
     * being set.
     */
    private TrainingApiMethods trainingApi;

    /**
     * Tags crash reports with the stored username, then starts HomeActivity and finishes this
     * activity so Back does not return to the login form.
     */
    void goHome() {
        Crashlytics.setUserName(sessionPrefs.getUsername());
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    //Hide soft keyboard if visible when user clicks somewhere outside a input box
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only a press, not moves or releases, can dismiss the keyboard. Raw screen coordinates
        // are compared with the field's global visible rectangle, so a tap inside the focused
        // field keeps it focused. The event is always passed on to super, so taps still reach the
        // touched view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {

        String userName, password;
        // Both values are trimmed, so input made only of spaces counts as empty and is rejected
        // before any network call.
        userName = userNameInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();

        if(userName.equals("") || password.equals("")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_user_or_pwd), Toast.LENGTH_SHORT).show();
        } else {
            // The dialog cannot be cancelled by Back or by an outside touch, so the user cannot
            // start a second login while this one runs.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("Downloading Data");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Logging in");
            progressDialog.show();
            new LoginTask().execute(userName, password);
        }
    }

    /**
     * Takes the username and password as its two parameters and reports progress as display
     * strings. It returns a status code: "done" on success, "0" for a 4xx login reply, "-1" for a
     * network failure and "error" for anything else.
     */
    private class LoginTask extends AsyncTask<String, String, String> {

        //non-2xx loginandsync return codes
        //        0 incorrect username, password
        //       -1 network error

        @Override
        public void onProgressUpdate(String... progress) {
            // Runs on the UI thread for each publishProgress call made in the background, so the
            // dialog text can change safely.
            showProgress(progress);
        }

        public void showProgress(String... progress) {
            progressDialog.setMessage(progress[0]);
        }

        @Override
        public String doInBackground(String... userInfo) {
            return loginAndSync(userInfo);
        }

        /**
         * Order matters: login, then a local wipe, then nine paged downloads, and only then the
         * session save. Any exception after login lands in the outer catch, which wipes the
         * database again and clears the prefs. A failed sync therefore leaves no partial data and
         * no token, and the next launch shows the login form.
         */
        public String loginAndSync(String... userInfo)
        {

            // Only fields marked with @Expose are mapped, so model fields without it are ignored
            // when server JSON is parsed.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            String URL=getApplicationContext().getString(R.string.base_url);

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(URL)
                    .setConverter(new GsonConverter(gson))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .build();
            trainingApi = restAdapter.create(TrainingApiMethods.class);

            String trainerName="", authToken="", timestamp="";
            int trainerId = 0;
            JsonObject loginResponse;
            try {
                try{
                    // The reply must carry ApiKey, timestamp, TrainerId and trainer_name. Gson's
                    // get returns null for a missing key, so the getAs call after it throws, and
                    // that is handled by the generic catch below.
                    loginResponse = trainingApi.login(userInfo[0], userInfo[1]);
                    authToken = loginResponse.get("ApiKey").getAsString();
                    timestamp = loginResponse.get("timestamp").getAsString();
                    trainerId = loginResponse.get("TrainerId").getAsInt();
                    trainerName = loginResponse.get("trainer_name").getAsString();
                } catch(RetrofitError error){
                    Crashlytics.logException(error);
                    if(error.getKind() == RetrofitError.Kind.HTTP){

                        // Only 4xx statuses return "0". Any other HTTP status, such as 500, falls
                        // through with authToken still empty, fails the length check and ends as
                        // "error".
                        if(error.getResponse().getStatus() >= 400 && error.getResponse().getStatus() < 500) {
                            //4xx errors
                            return "0";
                        }
                    } else if (error.getKind() == RetrofitError.Kind.NETWORK) {
                        return "-1";
                    } else {
                        // Other Retrofit kinds, such as conversion failures, are rethrown. That
                        // skips the sibling catch and reaches the outer catch, which returns
                        // "error".
                        throw error;
                    }
                } catch (Exception e) {
                    // The exception is only printed, and whatever fields were read before it keep
                    // their values. If ApiKey itself was not read, authToken stays empty and the
                    // next check rejects the login.
                    e.printStackTrace();
                }
                // Only a key exactly 40 characters long lets the sync go on; an empty key from any
                // failure above also stops here.
                if (authToken.length() != 40) {
                    throw new Exception("Login failed");
                }

                publishProgress("Logged in");

                // Local data is wiped before the downloads, so rows from an earlier session do not
                // mix with the new ones.
                DatabaseReset.resetApp(getApplicationContext(),false);

                //Get assessment
                downloadAssessments(userInfo[0], authToken);
                //Get languages
                downloadLanguages(userInfo[0], authToken);
                //Get trainers
                downloadTrainers(userInfo[0], authToken);
                //Get Districts
                downloadDistricts(userInfo[0], authToken);
                //Get partners
                downloadPartners(userInfo[0], authToken);
                //Get mediators
                downloadMediators(userInfo[0], authToken);
                //Get questions
                downloadQuestions(userInfo[0], authToken);
                //Get trainings
                downloadTrainings(userInfo[0], authToken);
                //Get Scores
                downloadScores(userInfo[0], authToken);

                // The session is written last, so onCreate's token check can only find a token
                // after a full sync has finished.
                sessionPrefs = new SessionPrefs(getApplicationContext());
                sessionPrefs.setUsername(userInfo[0]);
                sessionPrefs.setTrainerName(trainerName);
                sessionPrefs.setToken(authToken);
                sessionPrefs.setTimestamp(timestamp);
                sessionPrefs.setTrainerId(trainerId);
                return "done";
            } catch (Exception e) {
                e.printStackTrace();
                DatabaseReset.resetApp(getApplicationContext(),false);
                sessionPrefs.clear();
                return "error";
            }
        }

        /**
         * "-1" has no case of its own and falls to the default "Login Failed" toast. The dialog is
         * dismissed after the toast on every path, including "done", where goHome has already
         * started the next activity. Any exception here is only logged.
         */
        public void handleResult(String result){

            try{
                switch(result){
                    case "done":
                        goHome();
                        break;
                    case "0":
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.incorrect_user_credentials), Toast.LENGTH_SHORT).show();
                        break;
                    case "error":
                    default:
                        Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
                        break;
                }
                progressDialog.dismiss();
            } catch(Exception e){
                Crashlytics.logException(e);
            }
        }

        @Override
        public void onPostExecute(String result) {
            handleResult(result);
        }

        //Gets assessments and inserts them in local db
        void downloadAssessments(String username, String apiKey) throws Exception {
            // Pages through the endpoint, for example with total_count 250 and limit 100. The
            // requests use offsets 0, 100 and 200, and progress shows 100/250, 200/250 and
            // 250/250. After the third page, offset 300 is not below 250, so the loop stops. With
            // total_count 0, one request is still made, 0/0 is shown and the loop ends.
            int limit = 100;
            int offset = 0;
            int totalCount = 0;
            publishProgress("Downloading Assessment");
            try {
                do{
                    TastypieWrapper tw = trainingApi.getAssessment(username, apiKey, limit, offset);
                    totalCount = tw.meta.total_count;
                    // The next offset comes from the offset the server reports, not from the local
                    // counter.
                    offset = tw.meta.offset+limit;
                    // The shown count is capped at the total, so the last page never shows more
                    // than the total.
                    publishProgress(String.format("Downloading Assessment -  %d / %d", offset > totalCount ? totalCount : offset, totalCount));
                    // Each page is saved in its own transaction. A failed save rolls back only
                    // that page; earlier pages stay committed until loginAndSync's catch wipes the
                    // database.
                    ActiveAndroid.beginTransaction();
                    try {
                        for (Object object : tw.objects) {
                            Assessment assessment = (Assessment) object;
                            assessment.save();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        throw new Exception(e);
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                } while(offset < totalCount);
            } catch (Exception e) {
                // Any failure is wrapped and rethrown, so it aborts the whole sync in
                // loginAndSync.
                throw new Exception(e);
            }
        }

        /**
         * Same paging and per-page transaction as downloadAssessments, storing Language rows.
         */
        void downloadLanguages(String username, String apiKey) throws Exception {
            int limit = 100;
            int offset = 0;
            int totalCount = 0;
            publishProgress("Downloading Languages");
            try {
                do{
                    TastypieWrapper tw = trainingApi.getLanguages(username, apiKey, limit, offset);
                    totalCount = tw.meta.total_count;
                    offset = tw.meta.offset+limit;
                    publishProgress(String.format("Downloading Languages -  %d / %d", offset > totalCount ? totalCount : offset, totalCount));
                    ActiveAndroid.beginTransaction();
                    try {
                        for (Object object : tw.objects) {
                            Language language = (Language) object;
                            language.save();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        throw new Exception(e);
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                } while(offset < totalCount);
            } catch (Exception e) {
                throw new Exception(e);
            }
        }

        /**
         * Same paging as downloadAssessments, but each Trainer is stored with saveToDB instead of
         * save.
         */
        void downloadTrainers(String username, String apiKey) throws Exception {
            int limit = 100;
            int offset = 0;
            int totalCount = 0;
            publishProgress("Downloading Trainers");
            try {
                do{
                    TastypieWrapper tw = trainingApi.getTrainers(username, apiKey, limit, offset);
                    totalCount = tw.meta.total_count;
                    offset = tw.meta.offset+limit;
                    publishProgress(String.format("Downloading Trainers -  %d / %d", offset > totalCount ? totalCount : offset, totalCount));
                    ActiveAndroid.beginTransaction();
                    try {
                        for (Object object : tw.objects) {
                            Trainer trainer = (Trainer) object;
                            trainer.saveToDB();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        throw new Exception(e);
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                } while(offset < totalCount);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }

        /**
         * Same paging and per-page transaction as downloadAssessments, storing District rows.
         */
        void downloadDistricts(String username, String apiKey) throws Exception {
            int limit = 100;
            int offset = 0;
            int totalCount = 0;
            publishProgress("Downloading Districts");
            try {
                do{
                    TastypieWrapper tw = trainingApi.getDistricts(username, apiKey, limit, offset);
                    totalCount = tw.meta.total_count;
                    offset = tw.meta.offset+limit;
                    publishProgress(String.format("Downloading Districts -  %d / %d", offset > totalCount ? totalCount : offset, totalCount));
                    ActiveAndroid.beginTransaction();
                    try {
                        for (Object object : tw.objects) {
                            District district = (District) object;
                            district.save();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        throw new Exception(e);
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                } while(offset < totalCount);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }


        /**
         * Same paging and per-page transaction as downloadAssessments, storing Partner rows.
         */
        void downloadPartners(String username, String apiKey) throws Exception {
            int limit = 100;
            int offset = 0;
            int totalCount = 0;
            publishProgress("Downloading Partners");
            try {
                do{
                    TastypieWrapper tw = trainingApi.getPartners(username, apiKey, limit, offset);
                    totalCount = tw.meta.total_count;
                    offset = tw.meta.offset+limit;
                    publishProgress(String.format("Downloading Partners -  %d / %d", offset > totalCount ? totalCount : offset, totalCount));
                    ActiveAndroid.beginTransaction();
                    try {
                        for (Object object : tw.objects) {
                            Partner partner = (Partner) object;
                            partner.save();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        throw new Exception(e);
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                } while(offset < totalCount);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }

        /**
         * Requests 1000 rows per page instead of 100, so 2500 mediators take three requests.
         */
        void downloadMediators(String username, String apiKey) throws Exception {
        int limit = 1000;
        int offset = 0;
        int totalCount = 0;
        publishProgress("Downloading Mediators");
        try {
            do{
                TastypieWrapper tw = trainingApi.getMediators(username, apiKey, limit, offset);
                totalCount = tw.meta.total_count;
                offset = tw.meta.offset+limit;
                publishProgress(String.format("Downloading Mediators -  %d / %d", offset > totalCount ? totalCount : offset, totalCount));
                ActiveAndroid.beginTransaction();
                try {
                    for (Object object : tw.objects) {
                        Mediator mediator = (Mediator) object;
                        mediator.saveToDB();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            } while(offset < totalCount);
        } catch (Exception e) {
            // The cause is dropped and replaced by a fixed message; the sync still aborts with
            // "error".
            throw new Exception("Cannot Get Mediators, Please try Again");
        }

    }

        /**
         * Same paging as downloadAssessments, storing each Question with saveToDB.
         */
        void downloadQuestions(String username, String apiKey) throws Exception {
            int limit = 100;
            int offset = 0;
            int totalCount = 0;
            publishProgress("Downloading Questions");
            try {
                do{
                    TastypieWrapper tw = trainingApi.getQuestions(username, apiKey, limit, offset);
                    totalCount = tw.meta.total_count;
                    offset = tw.meta.offset+limit;
                    publishProgress(String.format("Downloading Questions -  %d / %d", offset > totalCount ? totalCount : offset, totalCount));
                    ActiveAndroid.beginTransaction();
                    try {
                        for (Object object : tw.objects) {
                            Question question = (Question) object;
                            question.saveToDB();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        throw new Exception(e);
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                } while(offset < totalCount);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }

        /**
         * Same paging as downloadAssessments, storing each Training with saveToDB.
         */
        void downloadTrainings(String username, String apiKey) throws Exception {
            int limit = 100;
            int offset = 0;
            int totalCount = 0;
            publishProgress("Downloading Trainings");
            try {
                do{
                    TastypieWrapper tw = trainingApi.getTrainings(username, apiKey, limit, offset);
                    totalCount = tw.meta.total_count;
                    offset = tw.meta.offset+limit;
                    publishProgress(String.format("Downloading Trainings -  %d / %d", offset > totalCount ? totalCount : offset, totalCount));
                    ActiveAndroid.beginTransaction();
                    try {
                        for (Object object : tw.objects) {
                            Training training = (Training) object;
                            training.saveToDB();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        throw new Exception(e);
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                } while(offset < totalCount);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }

        void downloadScores(String username, String apiKey) throws Exception {
            // Pages of 500 rows, so 1200 scores take requests at offsets 0, 500 and 1000.
            int limit = 500;
            int offset = 0;
            int totalCount = 0;
            publishProgress("Downloading Participants Scores");
            try {
                do{
                    TastypieWrapper tw = trainingApi.getScores(username, apiKey, limit, offset);
                    totalCount = tw.meta.total_count;
                    offset = tw.meta.offset+limit;
                    publishProgress(String.format("Downloading Participants Scores - %d / %d", offset > totalCount ? totalCount : offset, totalCount));
                    ActiveAndroid.beginTransaction();
                    try {
                        for (Object object : tw.objects) {
                            Score score = (Score) object;
                            score.saveToDB();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } catch (Exception e) {
                        throw new Exception(e);
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                } while(offset < totalCount);
            } catch (Exception e) {
                throw new Exception(e);
            }

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be set before goHome, which reads the username from it.
        sessionPrefs = new SessionPrefs(MainActivity.this);
        loginButton = (Button) findViewById(R.id.btnSingIn);
        userNameInput  = (EditText) findViewById(R.id.etUserName);
        passwordInput = (EditText) findViewById(R.id.etPass);

        loginButton.setOnClickListener(this);

        try{
            String token = sessionPrefs.getToken();
            // getToken returns "" when nothing is stored, so only a saved session skips the form.
            // Returning right after goHome skips nothing else, since setup above is already done.
            if (token.trim().length() > 0) {
                goHome();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
