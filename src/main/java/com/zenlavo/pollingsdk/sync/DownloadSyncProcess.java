package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.sync.model.SyncSurvey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 *
 * Sync process that handles downloading.
 */
public class DownloadSyncProcess extends SyncProcess {

    private static final String TAG = "CVT_Polling" + DownloadSyncProcess.class;

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * Milliseconds, compared against Date.getTime(), so a survey downloaded more than 10 seconds
     * ago counts as stale.
     */
    private static long RE_DOWNLOAD_TIME = 10000;
    private static DownloadSyncProcess instance = null;

    private DownloadSyncProcess(Context context) throws MalformedURLException {
        super(context);
    }

    /**
     * A new process replaces the old one once it is marked dirty. The storage manager always takes
     * the latest caller's context.
     */
    public synchronized static DownloadSyncProcess getInstance(
            Context context) throws MalformedURLException {

        if (instance == null || instance.isDirtyStorage()) {
            instance = new DownloadSyncProcess(context);
        }
        instance.storageManager.setContext(context);
        return instance;
    }
    /**
     * Does not rebuild at once. The next getInstance call creates a fresh process.
     */
    public static void dirtyInstance(){
        if(instance != null){
            instance.setDirtyStorage(true);
        }
    }

    public void syncDown() {
        if(Logger.D){ Logger.d(TAG, "syncDown"); }
        Map<SyncSurvey, NetworkResponse> surveyMap = Network.getSurveys(getSurveyIdsToDownload(),
                instance.storageManager.getSurveyEtags());

        // Surveys are sent with their stored ETags, so unchanged ones come back as 304 with no
        // body.
        for (SyncSurvey syncSurvey : surveyMap.keySet()) {
            NetworkResponse networkResponse = surveyMap.get(syncSurvey);

            // Codes other than 304, 200 and 404 are skipped silently, since there is no default
            // branch.
            switch (networkResponse.getResponseCode()) {
                case 304:
                    if(Logger.V){Logger.v(TAG, "Survey not modified:" + syncSurvey.getSurveyId());}
                    break;
                case 200:

                    Survey mappedSurvey = verifyAndLoadDependencies(syncSurvey, networkResponse.getResponse());
                    if (mappedSurvey != null) {
                        if(Logger.V){
                            Logger.v(TAG, "Calling State Change:" + syncSurvey.getSurveyId());
                            Logger.v(TAG, "PollingSDK Instance: " + System.identityHashCode(PollingSDKContext.INSTANCE));
                        }
                        PollingSDKContext.INSTANCE.stateChange(mappedSurvey);

                        // The ETag is recorded only after a verified survey reaches stateChange. A
                        // survey that fails verification keeps its old tag and is requested again.
                        if(networkResponse.getETag() != null){
                            instance.storageManager.saveSurveyEtag(mappedSurvey.getId(), networkResponse.getETag());
                        }

                    } else {
                        if(Logger.V){Logger.v(TAG, "Survey not verified:" + syncSurvey.getSurveyId());}
                    }
                    break;
                case 404:
                    if(Logger.V){
                        Logger.v(TAG, "Survey not found so not updating SDK:" + syncSurvey.getSurveyId());
                    }
                    break;
            }
        }
        // All ETag changes from the loop are persisted together here.
        instance.storageManager.saveSurveyEtags();
    }

    /**
     * Collects the surveys with an active rat that are missing on disk or were
     * downloaded too long ago.
     *
     * @return surveys we should download.
     */
    public List<SyncSurvey> getSurveyIdsToDownload() {

        if(Logger.V){
            Logger.v(TAG, "getSurveyIdsToDownload");
        }
        List<SyncSurvey> retVal = new ArrayList<SyncSurvey>();
        Collection<SyncSurvey> activeRatSurveys = storageManager.getSyncSurveysWithActiveRat();
        if(Logger.V){
            Logger.v(TAG, "Surveys with active Rat count:"+ activeRatSurveys.size());
        }
        for (SyncSurvey syncSurvey : activeRatSurveys) {
            if (!storageManager.surveyExists(syncSurvey.getSurveyId())) {
                if(Logger.V){
                    Logger.v(TAG, "Survey " + syncSurvey.getSurveyId() + " does not exist on disk. Added to download queue");
                }
                // With no local copy, a 304 would leave nothing to load. Clearing the tag forces a
                // full response.
                instance.storageManager.clearEtagForSurvey(syncSurvey.getSurveyId());
                retVal.add(syncSurvey);
            } else if (needsDownload(storageManager.surveyDownloadedTime(syncSurvey.getSurveyId()))) {
                if(Logger.V){
                    Logger.v(TAG, "Survey " + syncSurvey.getSurveyId() + " old. Add to sync queue." +
                            " Download if survey has changed on server. Last download: " +
                            new Date(storageManager.surveyDownloadedTime(syncSurvey.getSurveyId())));
                }
                retVal.add(syncSurvey);
            } else {
                if(Logger.V){
                    Logger.v(TAG, "Survey " + syncSurvey.getSurveyId() + " does not needs downloading. Last download: " +
                            new Date(storageManager.surveyDownloadedTime(syncSurvey.getSurveyId())));
                }
            }
        }

        return retVal;
    }

    /**
     * Deternime if we need a new download of the survey (That survey is out of date.)
     * @param downloadTime timestamp of the last time the file was downloaded
     * @return true if we should download the survey
     */
    public static boolean needsDownload(long downloadTime) {
        // Downloaded at t and checked at t + 12000 gives 12000 > 10000, so true. A gap of exactly
        // 10000 gives false.
        return (new Date().getTime() - downloadTime) > RE_DOWNLOAD_TIME;
    }


    /**
     * Parse the json string and verifies whether the dependent
     * items such as images are available locally or not
     * @param syncSurvey The surveyId that has been downloaded
     * @param jsonSurvey The json string to be parsed
     * @return The parsed survey, or null if we failed to verify
     */
    Survey verifyAndLoadDependencies(SyncSurvey syncSurvey, String jsonSurvey){
        try {
            Survey survey = JSONHelper.parseSurvey(jsonSurvey);
            // Surveys that are not activated are stored without fetching images.
            if(survey.getStatusEnum() != SurveyInfo.statusEnum.ACTIVATED){
                if(Logger.V){Logger.v(TAG, "Survey State:" + survey.getStatusEnum() + " so not getting images or verifying:" + survey.getId());}
                storageManager.storeSurvey(syncSurvey.getSurveyId(), jsonSurvey);
            } else {
                // Images are fetched before the survey is stored. If any image throws, the survey
                // is not stored and null is returned.
                loadImages(survey, syncSurvey.getActiveRat());
                storageManager.storeSurvey(syncSurvey.getSurveyId(), jsonSurvey);
            }
            return survey;
        } catch (FailedToSave failedToSave) {
            if (Logger.E) {
                Logger.e(TAG, "Failed to save survey(or dependency): " + syncSurvey.getSurveyId() +
                        "" + failedToSave.getMessage(), failedToSave);
            }
        }catch (IOException ioException) {
            if (Logger.I) {
                Logger.i(TAG, "IO Error Failed to verify survey(or dependency): " + syncSurvey.getSurveyId() +
                        "" + ioException.getMessage(), ioException);
            }
        } catch (Exception exception) {
            if (Logger.I) {
                Logger.i(TAG, "Error Failed to verify survey(or dependency): " + syncSurvey.getSurveyId() +
                        "" + exception.getMessage(), exception);
            }
        }
        return null;
    }

    /**
     * Stores the survey's images locally if they are not on disk yet
     * @param survey : Survey for which images needs to be loaded
     * @throws IOException
     */
    private void loadImages(Survey survey, String ccMobileActiveRAT) throws IOException, FailedToSave {

        List<String> imagesToLoad = getImagesForSurvey(survey);

        for (String imageUrl : imagesToLoad) {
            imageGetAndStore(imageUrl, ccMobileActiveRAT);
        }
    }

    /**
     * Gets the images that makeup a survey
     *
     * @param survey the survey
     * @return a list of image urls
     */
    public static List<String> getImagesForSurvey(Survey survey) {
        List<String> images = new ArrayList<String>();

        /*
         * Getting Background image
		 */
        String imageLoc = null;
        if(survey.getStyle() != null && survey.getStyle().getBackgroundImageRef() != null){
            imageLoc = survey.getStyle().getBackgroundImageRef().getUrl();
        }
        // The background entry is always added, even as null. needImage filters null URLs before
        // any network call.
        images.add(imageLoc);

        /*
         * Iterate for Question List and get the Image URLs
		 */
        for (Question question : survey.getQuestions()) {
            String imageRef = getHeaderImageRef(question);
            // The header URL may be null, like the background URL. Choice URLs are already
            // filtered for null.
            images.add(imageRef);

            List<String> choicesUrls = getQuestionImages(question);

            for (String url : choicesUrls){
                images.add(url);
            }
        }
        return images;
    }

    /**
     * Get a list of image urls from a question.
     * @param question Question to extract images from.
     * @return a list of images, can be empty but not null.
     */
    private static List<String> getQuestionImages(Question question){
        List<String> imageUrls = new ArrayList<String>();
        for(Choice choice : question.getChoices()) {
            /*
             * Getting answer choice's image URL
             */
            if(choice != null && choice.getImageRef() != null && choice.getImageRef().getUrl() != null){
                imageUrls.add(choice.getImageRef().getUrl());
            }
        }
        return imageUrls;
    }

    /**
     * Get Image from url and store it to disk
     * @param url: image url
     * @throws IOException 
     * @throws FailedToSave 
     */
    private void imageGetAndStore(String url, String ratID) throws IOException, FailedToSave{
        if(needImage(url)){
            Network.saveImage(url,ratID, storageManager.getImagePath(url));
        }
    }

    /**
     * Get the url for a questionheader
     * @param question The question
     * @return the url for the question image
     */
    private static String getHeaderImageRef(Question question) {

        if (question != null && question.getImageRef() != null) {
            return question.getImageRef().getUrl();
        }
        return null;
    }
    /**
     * Checks whether we already have it on the file system
     * @param url: Image url
     * @return true if we need to download the image
     */
    private boolean needImage(String url){
        // A null URL or an image already on disk means no download.
        return url != null && !storageManager.imageExists(url);
    }
}
