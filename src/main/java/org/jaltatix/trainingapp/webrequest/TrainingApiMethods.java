/*
 * Declares the Retrofit REST interface for the training server, and a RestAdapter builds the
 * working implementation from it. The list getters page through /api/v1/ resources using username,
 * api_key, limit and offset query parameters and return a wrapper typed to the model. login and
 * getLog post form-encoded fields and return raw Gson trees. Methods that return a value block the
 * calling thread, while those taking a Callback run asynchronously and hand the result to it.
 * Writes send the key in an Authorization header, and the generic methods fill the {model} and
 * {online_id} path segments from their arguments.
 */
package org.jaltatix.trainingapp.webrequest;

import com.google.gson.JsonArray;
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

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface TrainingApiMethods {

    // Get the list of districts
    @GET("/api/v1/district/")
    public TastypieWrapper<District> getDistricts(@Query("username") String username,
                                                  @Query("api_key") String api_key, @Query("limit") int limit, @Query("offset") int offset);


    // Get the list of languages
    @GET("/api/v1/language/")
    public TastypieWrapper<Language> getLanguages(@Query("username") String username,
                                                  @Query("api_key") String api_key, @Query("limit") int limit, @Query("offset") int offset);


    // Get Assessments
    @GET("/api/v1/assessment/")
    public TastypieWrapper<Assessment> getAssessment(@Query("username") String username,
                                                     @Query("api_key") String api_key, @Query("limit") int limit, @Query("offset") int offset);


    // Get Partners
    @GET("/api/v1/partner/")
    public TastypieWrapper<Partner> getPartners(@Query("username") String username,
                                                @Query("api_key") String api_key, @Query("limit") int limit, @Query("offset") int offset);

    // Get Trainings
    @GET("/api/v1/training/")
    public TastypieWrapper<Training> getTrainings(@Query("username") String username,
                                                  @Query("api_key") String api_key, @Query("limit") int limit, @Query("offset") int offset);


    // Get Mediators
    @GET("/api/v1/mediator/")
    public TastypieWrapper<Mediator> getMediators(@Query("username") String username,
                                                  @Query("api_key") String api_key, @Query("limit") int limit, @Query("offset") int offset);


    // Get Trainers
    @GET("/api/v1/trainer/")
    public TastypieWrapper<Trainer> getTrainers(@Query("username") String username,
                                                @Query("api_key") String api_key, @Query("limit") int limit, @Query("offset") int offset);


    // Get Questions
    @GET("/api/v1/question/")
    public TastypieWrapper<Question> getQuestions(@Query("username") String username,
                                                  @Query("api_key") String api_key, @Query("limit") int limit, @Query("offset") int offset);

    // Get Scores
    @GET("/api/v1/score/")
    public TastypieWrapper<Score> getScores(@Query("username") String username,
                                            @Query("api_key") String api_key, @Query("limit") int limit, @Query("offset") int offset);

    // Login
    @FormUrlEncoded
    @POST("/login/")
    public JsonObject login(@Field("username") String username,
                           @Field("password") String password);

    /**
     * Sends ApiKey and timestamp as form fields, which LogSyncTask fills from SessionPrefs. The
     * response body must be a JSON array; any other shape fails conversion and surfaces as a
     * RetrofitError, which LogSyncTask reports as "error".
     */
    @FormUrlEncoded
    @POST("/get_log/")
    public JsonArray getLog(@Field("ApiKey") String apiKey,
                           @Field("timestamp") String timestamp);

    // Create a mediator
    @POST("/api/v1/mediator/")
    public void postMediator(@Header("Authorization") String api_key,
                             @Body Mediator mediator, Callback<Mediator> callback);


    // Create a training
    @POST("/api/v1/training/")
    public void postTraining(@Header("Authorization") String api_key,
                             @Body Training training, Callback<Training> callback);


    // Create a score
    @POST("/api/v1/score/")
    public void postScore(@Header("Authorization") String api_key,
                          @Body Score score, Callback<Score> callback);

    //generic post method
    @POST("/api/v1/{model}/")
    public JsonObject genericPost(@Path("model") String model,
                               @Header("Authorization") String api_key, @Body Object object);

    //generic put method
    @PUT("/api/v1/{model}/{online_id}/")
    public JsonObject genericPut(@Path("model") String model,
                              @Path("online_id") int online_id,
                              @Header("Authorization") String api_key,
                              @Body Object object);

    //generic delete method
    @DELETE("/api/v1/{model}/{online_id}/")
    public String genericDelete(@Path("model") String model,
                                @Path("online_id") int online_id,
                                @Header("Authorization") String api_key);

}
