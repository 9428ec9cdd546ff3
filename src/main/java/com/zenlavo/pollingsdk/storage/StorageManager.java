package com.zenlavo.pollingsdk.storage;

import android.content.Context;

import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.sync.model.SyncSurvey;
import com.zenlavo.pollingsdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SDK's files under filesDir/pollingsdk: surveys/&lt;id&gt;.json, images/&lt;sha-1 of url&gt;,
 * etags.json ({id: etag}) and sync_surveys.json, written by the host app:
 * [{"surveyId":"s1","activeRat":"rat1"}] (an empty RAT means not active).
 */
public class StorageManager {

    private static final String TAG = "CVT_Polling" + StorageManager.class;

    private File root;
    private Map<String, String> etags;

    public StorageManager(Context context) {
        setContext(context);
    }

    /** Uses the context's files; the cached ETags are reloaded when that folder changes. */
    public synchronized void setContext(Context context) {
        File dir = new File(context.getFilesDir(), "pollingsdk");
        if (!dir.equals(root)) {
            root = dir;
            etags = null;
        }
    }

    /** The ETags in memory (loaded from disk on first use), by survey id. */
    public synchronized Map<String, String> getSurveyEtags() {
        if (etags == null) {
            etags = new HashMap<String, String>();
            try {
                String text = read(new File(root, "etags.json"));
                JSONObject json = new JSONObject(text == null ? "{}" : text);
                for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    etags.put(id, json.getString(id));
                }
            } catch (IOException | JSONException e) {
                if (Logger.E) { Logger.e(TAG, "Failed to read etags", e); }
            }
        }
        return etags;
    }

    public synchronized void saveSurveyEtag(String surveyId, String etag) {
        getSurveyEtags().put(surveyId, etag);
    }

    public synchronized void clearEtagForSurvey(String surveyId) {
        getSurveyEtags().remove(surveyId);
    }

    /** Writes the ETags in memory to disk. */
    public synchronized void saveSurveyEtags() {
        try {
            write(new File(root, "etags.json"), new JSONObject(getSurveyEtags()).toString());
        } catch (IOException e) {
            if (Logger.E) { Logger.e(TAG, "Failed to save etags", e); }
        }
    }

    /** The registered surveys whose RAT is not empty, read from disk on every call. */
    public synchronized Collection<SyncSurvey> getSyncSurveysWithActiveRat() {
        List<SyncSurvey> surveys = new ArrayList<SyncSurvey>();
        try {
            String text = read(new File(root, "sync_surveys.json"));
            JSONArray array = new JSONArray(text == null ? "[]" : text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String rat = item.isNull("activeRat") ? "" : item.getString("activeRat");
                if (!rat.isEmpty()) {
                    surveys.add(new SyncSurvey(item.getString("surveyId"), rat));
                }
            }
        } catch (IOException | JSONException e) {
            if (Logger.E) { Logger.e(TAG, "Failed to read sync surveys", e); }
        }
        return surveys;
    }

    public synchronized boolean surveyExists(String surveyId) {
        return surveyFile(surveyId).exists();
    }

    /** When the survey was last stored, in ms (0 when it is not on disk). */
    public synchronized long surveyDownloadedTime(String surveyId) {
        return surveyFile(surveyId).lastModified();
    }

    public synchronized void storeSurvey(String surveyId, String json) throws FailedToSave {
        try {
            write(surveyFile(surveyId), json);
        } catch (IOException e) {
            throw new FailedToSave("Failed to store survey " + surveyId, e);
        }
    }

    public synchronized String getImagePath(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(root, "images/" + String.format("%040x", new BigInteger(1, digest))).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean imageExists(String url) {
        return new File(getImagePath(url)).exists();
    }

    private File surveyFile(String surveyId) {
        return new File(root, "surveys/" + surveyId + ".json");
    }

    /** The file's text, or null when it does not exist. */
    private static String read(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Writes a temporary file and renames it, so a failed write leaves the old file whole. */
    private static void write(File file, String text) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }
}
