/*
 * Downloads the selected event's attendee list from the server and stores it in the local event
 * database, with a static running flag so only one attendee sync runs at a time. sync() claims the
 * flag and hands off to AttendeeHandler.getEntireAttendeeList. That method takes one of two paths
 * based on the "android_attendee_directory" feature flag. The directory path queues a next_sync
 * URL, and then any saved "remaining" URLs, on the shared network queue, and parses each response
 * on a thread pool. The blocking path pages through offset/since queries on the caller's thread
 * until the Paging header gives no next URL. Pages are stored through handleResult, which deletes
 * rows with the received idents and saves the new ones in one transaction; stop() releases the
 * flag, sends the done message and shuts the pool, while paging state persists in EventSetting
 * between runs.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GuideAPI call for retrieving contacts info
 *
 */
public class AttendeeSync implements ISyncTask {

    /**
     * Only gates extra log lines; no sync decision reads it.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
    private static final String TAG = AttendeeSync.class.getSimpleName();
    /**
     * This flag is static, so one attendee sync runs at a time across all instances. stop(), or an
     * interrupt before loading, clears it, so every finished path must reach one of them or later
     * syncs are skipped.
     */
    final static AtomicBoolean isRunning = new AtomicBoolean();

    /**
     * Per-instance cancel flag; in this class it is read only by checkInterrupt, which
     * loadRemoteData calls once before any loading, so setting it later does not stop pages
     * already requested. Nothing here clears it, so once set, every later sync on this instance
     * throws InterruptedException at that check.
     */
    private final AtomicBoolean interrupt;
    /**
     * Holds a back-reference to this sync so stop() can pass it to SyncTaskHelper.sendDoneMessage.
     */
    private AttendeeHandler handler;

    /**
     * Uses a private cancel flag, so only interrupt() on this instance can set it.
     */
    public AttendeeSync() {
        this(new AtomicBoolean());
    }

    /**
     * The given flag is shared with the caller: setting it from another thread makes the next
     * checkInterrupt throw.
     */
    public AttendeeSync(AtomicBoolean threadKilled) {
        interrupt = threadKilled;
        handler = new AttendeeHandler(this);
    }

    /**
     * Same as sync(Messenger) with no reply target; replyTo stays null for the run and is passed
     * to sendDoneMessage as is.
     */
    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // getAndSet claims the static flag atomically, so of two concurrent calls only one loads;
        // the other logs a warning and returns without loading or sending a done message.
        if (!isRunning.getAndSet(true)) {
            try {
                loadRemoteData(replyTo);
            } catch (InterruptedException e) {
                // An interrupt here comes before the handler starts, so no stop() will run; the
                // flag is released here instead, or every later sync would be skipped.
                isRunning.set(false);
                throw e;
            }
        } else {
            CCLogger.warn(TAG, "sync: ", "attendee sync already running.");
        }
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Status of the latest response the handler saw: 200 after a directory-path page, the HTTP
     * status of a blocking-path page or of an error with a network response, -1 for an error
     * without one, and 0 on a handler that has seen none.
     */
    public int getStatusCode() {
        return handler.getStatusCode();
    }

    /**
     * Runs on the caller's thread. On the blocking path it returns only after the last page is
     * stored and stop() has run; on the directory path it returns once requests are queued, which
     * for saved remaining URLs takes about one second per URL because of the pause between them.
     */
    private void loadRemoteData(Messenger replyTo) throws InterruptedException {
        checkInterrupt();

        handler.getEntireAttendeeList(replyTo);
    }

    /**
     * Subclasses ArrayList and maintains the sorted (by oid)
     * prepared to "upsert"
     */
    static class AttendeeGenerationOrderedList extends ArrayList<Attendee> {
        /**
         * Orders by oid through compareTo, so every attendee added must have a non-null oid.
         */
        Comparator<Attendee> oidComparator = new Comparator<Attendee>() {

            @Override
            public int compare(Attendee a1, Attendee a2) {
                return a1.getOid().compareTo(a2.getOid());
            }
        };

        @Override
        public boolean add(Attendee obj) {
            // binarySearch is valid because each element in this file enters through this method
            // at its sorted place. Example with oids [a, c]: adding b returns -2, giving insertion
            // point 1 and [a, b, c]; adding c with generation 3 over a stored c of generation 2
            // replaces it.
            int index = Collections.binarySearch(this, obj, oidComparator);

            boolean added;
            if (index >= 0) {
                Attendee a = get(index);

                // An equal or older generation is dropped, so among duplicates of one oid the
                // highest generation wins and a tie keeps the first seen; false then tells the
                // caller nothing changed.
                if (obj.getGeneration() <= a.getGeneration()) {
                    added = false;
                } else {
                    set(index, obj);
                    added = true;
                }
            } else {
                // insert at the position that keeps the list sorted by oid
                add(-(index + 1), obj);
                added = true;
            }

            return added;
        }
   }


    /**
     * State of one run, reused by later runs of the same AttendeeSync. getEntireAttendeeList
     * resets currentOffset, hasFailure and hasMore, but totalRecords, nextPageUrl and
     * queryPageSize keep their last values until setupNextPageInfo changes them.
     */
    public static class AttendeeHandler {

        private static final String TAG = AttendeeHandler.class.getSimpleName();

        /**
         * Set by onPageFailure and read from network callbacks and parsingService threads; once
         * true, parsed pages are dropped, removeProcessedUrlFromRemaining stops saving, and a
         * later error only calls stop().
         */
        boolean hasFailure;
        /**
         * Drives only the blocking loop; cleared when no URL can be built, a request fails, or the
         * Paging header has no next URL.
         */
        private boolean hasMore;
        private String nextPageUrl;
        /**
         * Read from the per_page parameter of the Paging next URL; only logged.
         */
        private Integer queryPageSize;
        /**
         * -1 until a Paging header carries total; in this class it is only logged.
         */
        private int totalRecords = -1;
        /**
         * Offset sent with each blocking-path request: 0 for the first page, then the offset
         * parsed from the Paging next URL.
         */
        private Integer currentOffset = 0;

        private AttendeeSync attendeeSync;
        private Messenger replyTo;
        /**
         * Headers of the latest blocking-path response, captured in parseNetworkResponse so
         * handleResult can read the Paging header; on failure they are cleared unless the error
         * carries a response.
         */
        private Map<String, String> responseHeader;
        private int statusCode;

        public AttendeeHandler() {
            super();
        }

        public AttendeeHandler(AttendeeSync attendeeSync) {
            this.attendeeSync = attendeeSync;
        }

        public int getTotalRecords() {
            return totalRecords;
        }

        //Thread pool for parsing service
        ExecutorService parsingService;

        /**
         * This is for getting the entire attendee list in each call.
         */
        public void getEntireAttendeeList(Messenger replyTo) {
            // Runs first in every run, before getSinceDate reads stored attendees or any page is
            // written.
            new DatabaseQueryHelper().alterAttendeesTable();
            this.replyTo = replyTo;
            // Reset so a reused handler starts at offset 0, not failed, and with pages left to
            // fetch.
            currentOffset = 0;
            hasFailure = false;
            hasMore = true;
            long recordsUpdated = 0;
            // Computed on both paths, but only the blocking path sends it.
            String sinceDate = getSinceDate();

            if (DEBUG) {
                CCLogger.log(TAG, "getEntireAttendeeList", "since " + sinceDate);
            }

            long start = System.nanoTime();
            if (DEBUG) {
                CCLogger.verbose(TAG, "getEntireAttendeeList: ", "performance start " + start);
            }

            // The directory path only queues requests here; its stop() comes later from a response
            // or error callback. The blocking path loads every page on this thread and then calls
            // stop() itself.
            if (ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
                loadNextPage();
            } else {
                while (hasMore) {
                    // Each call fetches and stores one page and returns its parsed count,
                    // including attendees later skipped by isMostRecent; the loop ends once
                    // hasMore is cleared by a missing URL, a failed request or a last page.
                    recordsUpdated += loadNextPageOld(sinceDate);
                }

                // The blocking path notifies once for the whole run, and only if some page
                // returned attendees.
                if (recordsUpdated > 0) {
                    if (DEBUG) {
                        long end = System.nanoTime();
                        CCLogger.verbose(TAG, "getEntireAttendeeList: ", String.format("attendee sync finished after %s seconds", TimeUnit.NANOSECONDS.toSeconds(end - start)));
                    }

                    ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
                    Uri url = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build();
                    if (DEBUG) {
                        CCLogger.verbose(TAG, "getEntireAttendeeList", "notifying " + recordsUpdated + " records updated since " + sinceDate + " to " + url);
                    }

                    contentResolver.notifyChange(url, null);
                }

                // Reached after both successful and failed pages, so the running flag is released
                // on this path.
                stop();
            }
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * The first page of a directory run: after it is stored, the URLs in its remaining array
         * are saved and queued.
         */
        private void loadFirstPage(String nextUrl) {
            loadNextPage(nextUrl, true);
        }

        /**
         * Loads a single url; once it is processed it is removed
         * from the saved remaining urls.
         */
        private void loadNextPage(final String nextUrl) {
            // Used for each remaining URL: after it is stored the URL is removed from the saved
            // list, and the run stops once that list is empty.
            loadNextPage(nextUrl, false);
        }

        /**
         * This is for loading next url inside next_sync.
         * @param nextUrl URL to load
         * @param loadRemainingUrls if true, then it will load remaining_urls after current URL is loaded.
         *                          Otherwise, it just loads current URL
         */
        private void loadNextPage(final String nextUrl, final boolean loadRemainingUrls) {
            // Once stop() has cleared the static flag, through a failure or the end of the run,
            // further URLs are not requested.
            if (isRunning.get()) {
                NetworkQueue.CCJsonObjectRequest req = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET,
                    nextUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            // Parsing and storage happen on parsingService, not in this callback.
                            statusCode = HttpURLConnection.HTTP_OK;

                            Runnable notifyDatabaseUpdatesRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // A page arriving after a failure, or when no event is
                                    // selected, is discarded without storing it or touching the
                                    // remaining list.
                                    if ((Event.getSelectedEvent() != null) && (!hasFailure)) {
                                        // handleResult returns the page's parsed attendee count;
                                        // observers of the event's attendees URI are notified once
                                        // per page that had any.
                                        if (handleResult(response, responseHeader) > 0) {
                                            ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
                                            Uri url = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build();
                                            contentResolver.notifyChange(url, null);
                                        }

                                        if (!loadRemainingUrls) {
                                            // it will remove processed url from remaining array and save it.
                                            // stop when all remaining urls is loaded
                                            removeProcessedUrlFromRemaining(nextUrl);
                                        } else {
                                            loadRemainingUrls(response);
                                        }
                                    }
                                }
                            };

                            try {
                                parsingService.execute(notifyDatabaseUpdatesRunnable);
                            } catch (RejectedExecutionException e) {
                                // stop() has shut the pool down after a failure; the page is
                                // dropped like any page that arrives after a failure.
                            }
                        }
                    },
                    //on error
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The run has already failed and stopped; stop() runs again, which
                            // sends another done message and clears the flag once more.
                            if (hasFailure) {
                                stop();
                            } else {
                                NetworkResponse networkResponse;
                                // An error without a network response, such as a timeout, fails
                                // the sync with status -1.
                                statusCode = -1;
                                if ((networkResponse = error.networkResponse) != null) {
                                    statusCode = networkResponse.statusCode;
                                    CCLogger.error(TAG, "onErrorResponse:", "encountered error requesting attendee directory from server. message=" + error.getMessage() + " statusCode=" + networkResponse.statusCode);
                                }
                                // Any single failed page fails the whole run.
                                onPageFailure(statusCode);
                            }
                        }
                    });

                // The directory request carries the token as a header; the blocking path puts it
                // in the query through appendAccessToken.
                if (AuthenticationHelper.isAuthenticated()) {
                    req.addHeader("Access-Token", AuthenticationHelper.getLocalAccessToken());
                }

                // Each attempt waits 10 seconds, with Volley's default retry count and backoff
                // multiplier.
                int socketTimeout = 10000; // 10 seconds
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                req.setRetryPolicy(policy);

                NetworkQueue.getInstance().addToRequestQueue(req);
            }
        }

        /**
         * Marks the run failed before stop(), so pages still in flight are dropped when they
         * arrive and their URLs stay in the saved remaining list for a later run.
         */
        private void onPageFailure(int status) {
            CCLogger.error(TAG, "onPageFailure: ", "attendee sync failed. status=" + status);
            hasFailure = true;
            stop();
        }

        /**
         * It removes the processed url from remaining_urls saved in DB.
         * if nothing remains, stop requesting
         */
        protected synchronized void removeProcessedUrlFromRemaining(String nextRequestUrl) {
            // synchronized on the handler, like handleResult, so parsingService threads update the
            // saved list one at a time. Example: saved [u1, u2] with u1 done saves [u2]; then u2
            // done saves [] and calls stop(). Every entry equal to the URL is removed, and a URL
            // not in the list leaves the list as it was.
            String currentRemainingUrls = EventSetting.settingValueForName("attendeeRemainingUrls");

            // Null or empty saved text means nothing is left, so the run ends.
            if (TextUtils.isEmpty(currentRemainingUrls)) {
                //no more pages.. done
                stop();
            } else {
                try {
                    JSONArray oldArray = new JSONArray(currentRemainingUrls);
                    JSONArray newArray = new JSONArray();
                    int i = 0;
                    // Stops early if a failure happens meanwhile; nothing is saved then, so the
                    // unfinished URLs stay for a later run.
                    while (i < oldArray.length() && !hasFailure) {
                        if (!oldArray.getString(i).equals(nextRequestUrl)) {
                            newArray.put(oldArray.getString(i));
                        }
                        i++;
                    }

                    if (!hasFailure) {
                        //and remove from "remaining_urls"
                        EventSetting.saveSettingValueForName(newArray, "attendeeRemainingUrls");

                        if (newArray.length() == 0) {
                            stop();
                        }
                    }
                } catch (JSONException e) {
                    // Saved text that is not a JSON array ends the run.
                    stop();
                }
            }

        }

        /**
         * Loads url in remaining array serially
         */
        private void loadRemainingUrls(JSONArray array) {
            // Queues each URL one second after the previous one; the pause runs on the calling
            // thread, which is the sync caller when resuming saved URLs or a parsingService thread
            // after a first page. A JSONException ends queuing, and requests already queued still
            // run.
            try {
                for (int i = 0; i < array.length(); i++) {
                    loadNextPage(array.getString(i));
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        //do nothing.
                    }
                }
            } catch (JSONException e) {
                //do nothing.
            }
        }

        /**
         * Save remaining urls to DB and load urls.
         */
        private void loadRemainingUrls(JSONObject jsonObject) {

            // The remaining array comes from the first page's response.
            JSONArray remainingUrls = jsonObject.optJSONArray("remaining");
            if (remainingUrls != null && remainingUrls.length() > 0) {
                //save remaining urls and load them
                EventSetting.saveSettingValueForName(remainingUrls, "attendeeRemainingUrls");
                // Saved before queuing, so URLs left unfinished by a failure are resumed by the
                // next run's loadNextPage.
                loadRemainingUrls(remainingUrls);
            } else{
                //all remaining urls are loaded. stop the requesting.
                stop();
            }
        }

        private void loadNextPage() {
            // A new pool of 10 threads per directory run, which stop() shuts down. Pages can parse
            // on several threads at once, but handleResult is synchronized, so they are stored one
            // at a time.
            parsingService = Executors.newFixedThreadPool(10);

            // As called from getEntireAttendeeList, hasFailure has just been reset, so this branch
            // is not taken from there.
            if (hasFailure) {
                CCLogger.warn(TAG, "loadNextPage: ", "called to load next page but we are in a failure state.");
                stop();
            } else {
                // Saved remaining URLs from an unfinished earlier run take priority; the run
                // fetches no first page or new next_sync until that list is worked off. Text that
                // does not parse as JSON is logged and the run falls through to next_sync.
                String remainingUrlsString = EventSetting.settingValueForName("attendeeRemainingUrls");
                // check remaining_urls first.
                if (remainingUrlsString != null) {
                    try {
                        JSONArray remainingUrls = new JSONArray(remainingUrlsString);
                        if (remainingUrls.length() > 0) {
                            //we still have remaining urls. load and return
                            loadRemainingUrls(remainingUrls);
                            return;
                        }
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "loadNextPage", "error creating JSONArray. message=" + e.getMessage());
                    }
                }

                //check out next_sync
                String nextSync = EventSetting.settingValueForName("attendeeNextSync");

                // attendeeNextSync is saved by toAttendeeList from an earlier response's
                // next_sync.
                if (nextSync == null) {
                    // No next_sync saved yet; start from the attendee directory url.
                    CompassUriBuilder builder = getAttendeeListUrl();
                    // Without an initialized builder no request is made and the run ends at once.
                    if (!builder.isInitialized()) {
                        stop();
                        return;
                    }
                    nextSync = builder.toString();
                }

                loadFirstPage(nextSync);
            }
        }

        /**
         * Clears the flag first so a new sync may start, then sends the done message; shutdown
         * lets tasks already submitted finish but makes later execute calls throw
         * RejectedExecutionException. It runs on every path that ends a run, and may run more than
         * once per run.
         */
        private void stop() {
            isRunning.set(false);
            SyncTaskHelper.sendDoneMessage(attendeeSync, replyTo);
            if (parsingService != null) {
                parsingService.shutdown();
            }
        }

        /**
         * Loads one page of the attendee list
         *                  for the selected event.
         */
        long loadNextPageOld(String sinceDate) {
            // Waits on the request future on the calling thread. Returns the number of attendees
            // parsed from the page: 0 when no URL can be built, no event is selected or the
            // request fails.
            long handled = 0;
            
            CompassUriBuilder builder = getAttendeeListUrlOld(sinceDate);
            if (!builder.isInitialized()) {
                // Nothing to request, so the blocking loop ends.
                hasMore = false;
            } else {
                String nextUrl = builder.toString();

                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                JsonObjectRequest req = new JsonObjectRequest(nextUrl, null, future, future) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return NetworkQueue.insertStandardHeaders(super.getHeaders());
                    }
    
                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        // Runs on Volley's network thread before delivery; keeps the status and
                        // headers so the Paging header is available once get() returns.
                        statusCode = response.statusCode;
                        responseHeader = response.headers;
    
                        return super.parseNetworkResponse(response);
                    }
                };
    
                NetworkQueue.getInstance().addToRequestQueue(req);
    
                try {
                    // get() has no timeout; it waits until the request succeeds or its retry
                    // policy gives up.
                    JSONObject responseBody = future.get();
                    if (Event.getSelectedEvent() != null) {
                        //save together with paging info
                        handled = handleResult(responseBody, responseHeader);
                    }
    
                } catch (InterruptedException | ExecutionException e) {
                    // -1 unless the Volley error carries a network response, whose status and
                    // headers then replace it; hasMore is cleared so the loop ends, and hasFailure
                    // is not set on this path.
                    statusCode = -1;
                    responseHeader = null;
    
                    if (e instanceof ExecutionException) {
                        Throwable cause = e.getCause();
                        if ((cause instanceof VolleyError) && (((VolleyError) cause).networkResponse != null)) {
                            statusCode = ((VolleyError) cause).networkResponse.statusCode;
                            responseHeader = ((VolleyError) cause).networkResponse.headers;
                        }
                    }
    
                    hasMore = false;
                }
            }
            
            return handled;
        }

        /**
         * Query example: per_page=500, offset=currentOffset (0 on the first page), since set to
         * the last sync date, and cache-bypass set to the current time in milliseconds, which
         * makes each request URL distinct.
         */
        protected CompassUriBuilder getAttendeeListUrlOld(String lastSyncDate) {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_LIST_URL);
            String lastSyncDateForQuery = lastSyncDate;

            // An empty date falls back to getSinceDate.
            if (TextUtils.isEmpty(lastSyncDateForQuery)) {
                lastSyncDateForQuery = getSinceDate();
            }

            builder.appendAccessToken();

            Event event = SyncObject.findFirstByOid(Event.class, Event.getSelectedEventOid());
            if ((event != null) && (!TextUtils.isEmpty(event.getEventSecret()))) {
                builder.appendQueryParameter("event_secret", event.getEventSecret());
            }

            builder.appendQueryParameter("per_page", String.valueOf(500));
            builder.appendQueryParameter("offset", String.valueOf(currentOffset));
            builder.appendQueryParameter("since", lastSyncDateForQuery);
            builder.appendQueryParameter("cache-bypass", String.valueOf(System.currentTimeMillis()));
                    
            return builder;
        }

        /**
         * The directory URL carries the event secret as secret, where the offset URL uses
         * event_secret; the access token goes in a header instead.
         */
        protected CompassUriBuilder getAttendeeListUrl() {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL);
            Event event = SyncObject.findFirstByOid(Event.class, Event.getSelectedEventOid());
            if ((event != null) && (!TextUtils.isEmpty(event.getEventSecret()))) {
                builder.appendQueryParameter("secret", event.getEventSecret());
            }

            return builder;
        }

        String getSinceDate() {
            // Reads the saved date first. Without one, the newest stored updated_at is formatted
            // and saved; if that is also empty, Date(0), the Unix epoch, is used for this call
            // only and not saved, so the next call derives the date again.
            String result = EventSetting.settingValueForName("attendeesLastSyncDate");
            if (TextUtils.isEmpty(result)) {
                //pull it from the DB
                result = DateUtility.formatDatetimeForRESTURL(SyncObject.getMaxDate(Attendee.class, "updated_at", DateFormatterConstants.UTC_TZ, null));
                EventSetting.saveSettingValueForName(result, "attendeesLastSyncDate");

                if (TextUtils.isEmpty(result)) {
                    result = DateUtility.formatDatetimeForRESTURL(new Date(0));
                }
            }

            return result;
        }

        /**
         * Stores one page and returns how many attendees were parsed from it, which can exceed how
         * many were saved. synchronized on the handler, so pages from different pool threads are
         * stored one at a time and do not interleave with removeProcessedUrlFromRemaining.
         */
        private synchronized long handleResult(final JSONObject responseBody, Map<String, String> responseHeader) {

            final List<Attendee> attendees = parseResponse(responseBody);
            String currentUserIdent = User.getInstance().getIdent();
            boolean currentUserReceived = false;

            // Idents are collected first so rows with those idents can be deleted before the new
            // ones are saved; seeing the current user's ident also triggers a broadcast after
            // storage.
            final List<String> idents = new ArrayList<>();
            for (Attendee o : attendees) {
                idents.add(o.getIdent());
                if (o.getIdent().equals(currentUserIdent)) {
                    currentUserReceived = true;
                }
            }

            StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
                @Override
                public boolean runWithDb(SQLiteDatabaseHolder db) {
                    // Deletes stored rows with any received ident, so each received attendee
                    // replaces its old row.
                    cleanDuplicates(idents);

                    // Ten minutes before now (1000 * 60 * 10 = 600,000 ms): a run at 12:00:00
                    // gives 11:50:00 for server rows without updated_at.
                    Date d = new Date(System.currentTimeMillis() - 1000 * 60 * 10);
                    for(Attendee o : attendees) {
                        // Only attendees passing isMostRecent are saved.
                        if(o.isMostRecent()) {
                            o.setUpdatedBy("S"); //Denote that this came from the server
                            if(o.getUpdatedAt() == null) {
                                o.setUpdatedAt(d);
                            }
                            o.save();
                            // Lets other database users in between saves, since one page can hold
                            // many attendees.
                            db.yieldIfContendedSafely();
                        }
                    }

                    return true;
                }
            });

            // Let listeners know the current user is in the received attendee list
            if (currentUserReceived) {
                // Sent once per page that contains the current user, after that page's transaction
                // call returns.
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
                Intent i = new Intent("com.pelnenix.userAddedToAttendeeList");
                manager.sendBroadcast(i);
            }

            // Only the offset path pages by headers; the directory path pages by next_sync and
            // remaining URLs.
            if (!ApplicationSettings.isConfiguredFeatureEnabled("android_attendee_directory")) {
                prepareNextPage(responseHeader);
            }
            
            return attendees.size();
        }

        /**
         * Delete any record whose ident is in idents.
         */
        void cleanDuplicates(List<String> idents) {
            // An empty list is skipped, since ident in () is not valid SQL. Example for three
            // idents: the loop yields ident in (?,?,?,) and the replace turns the trailing ,) into
            // ), giving ident in (?,?,?); the idents are bound as arguments.
            if (!idents.isEmpty()) {
                StringBuilder b = new StringBuilder();
                b.append("ident").append(" in (");
                for (int i = 0; i < idents.size(); i++) {
                    b.append("?,");
                }
                b.append(")");
                String whereClause = b.toString().replace(",)", ")");
                String[] args = idents.toArray(new String[idents.size()]);

                new DatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "attendees", whereClause, args);
            }
        }

        /**
         * Parses the server response into attendees.
         */
        public List<Attendee> parseResponse(Object resultObj) {
            // A null or non-JSONObject input leaves resultJson null, and both converters then
            // return an empty list.
            JSONArray attendeeDirectoryJson = null;
            JSONObject resultJson = null;
            if (resultObj != null && resultObj instanceof JSONObject) {
                resultJson = (JSONObject) resultObj;
            }
            // The flag picks the format: a directory object with next_sync, search_view and
            // attendees, or an object holding an attendee_directory array.
            if (ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
                return toAttendeeList(resultJson);
            } else {
                if (resultJson != null) {
                    attendeeDirectoryJson = resultJson.optJSONArray("attendee_directory");
                }
                return toAttendeeListOld(attendeeDirectoryJson);
            }
        }

        /**
         * Reads the paging info from the response headers of this GET request.
         * might want to address header case insensitivity.
         */
        public void prepareNextPage(Map<String, String> headers) {
            // Only the exact key Paging is looked up. A missing header counts as the last page:
            // setupNextPageInfo(null) finds no next URL, saves the since date and ends paging.
            if (headers != null && headers.containsKey("Paging")) {
                setupNextPageInfo(headers.get("Paging"));
            } else {
                setupNextPageInfo(null);
            }
        }

        protected List<Attendee> toAttendeeList(JSONObject response) {

            // Ordered by oid, with duplicates reduced to the highest generation.
            List<Attendee> data = new AttendeeGenerationOrderedList();

            // Besides parsing, this saves next_sync, updates the display mode setting, and deletes
            // removed attendees straight away, outside handleResult's transaction.
            if (response != null) {
                // A missing or empty next_sync leaves the saved one in place.
                String nextSync = response.optString("next_sync");
                if (!StringUtility.isNullOrEmpty(nextSync)) {
                    EventSetting.saveSettingValueForName(nextSync, "attendeeNextSync");
                }

                final String tempBrowse = "temp_browse";
                final String searchOnly = "search_only";

                String cachedAttendeeListViewMode = EventSetting.settingValueForName("attendee_list_display_mode");
                String attendeeListViewMode = response.optString("search_view");

                // if the cached mode is temp_browse and the backend says search_only,
                // keep the cached mode, as temp browse is an exception mode.
                if (!(tempBrowse.equals(cachedAttendeeListViewMode) && searchOnly.equals(attendeeListViewMode))) {
                    if (TextUtils.isEmpty(attendeeListViewMode)) {
                        EventSetting.deleteSettingForName("attendee_list_display_mode");
                    } else {
                        EventSetting.saveSettingValueForName(attendeeListViewMode, "attendee_list_display_mode");
                    }
                }

                JSONArray attendees = response.optJSONArray("attendees");
                if (attendees != null) {
                    List<String> removedOids = new ArrayList<>();
                    for (int i = 0 ; i < attendees.length() ; i++) {
                        try {
                            JSONObject attendeeJson = attendees.getJSONObject(i);
                            String oid = attendeeJson.optString("oid");
                            boolean removed = attendeeJson.optBoolean("removed");
                            // Entries flagged removed are not parsed; their oids are deleted
                            // together after the loop.
                            if (removed) {
                                removedOids.add(oid);
                            } else {
                                // An entry for which parseAttendee returns null, or one that
                                // throws JSONException, is skipped and the rest still load.
                                Attendee attendee = Attendee.parseAttendee(attendeeJson);
                                if (attendee != null) {
                                    data.add(attendee);
                                }
                            }
                        } catch (JSONException e) {
                            CCLogger.error(TAG, "toAttendeeList", "Error parsing Attendee JSON received from server " + e.getMessage());
                        }
                    }

                    if (removedOids.size() > 0) {
                        Attendee.delete(Attendee.class, removedOids.toArray(new String[removedOids.size()]));
                    }
                }

            }

            return data;
        }

        protected List<Attendee> toAttendeeListOld(JSONArray attendeeDirectory) {

            // Plain list: entries keep server order and duplicates are not merged.
            List<Attendee> attendees = new ArrayList<Attendee>();

            if (attendeeDirectory != null) {
                if(DEBUG){
                    CCLogger.log(TAG, "toAttendeeListOld", String.format("downloaded attendee list - %s, totalRecords = %s", attendeeDirectory.length(), getTotalRecords()));
                }
                // The sort order is read once and passed to every parse.
                Attendee.AttendeeSortOrder sortOrder = Attendee.AttendeeSortOrder.get();

                for (int i = 0 ; i < attendeeDirectory.length() ; i++) {
                    try {
                        JSONObject attendeeJson = attendeeDirectory.getJSONObject(i);
                        Attendee attendee = Attendee.parseAttendee(attendeeJson, sortOrder);
                        if (attendee != null) {
                            attendees.add(attendee);
                        }
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "toAttendeeListOld", "Error parsing Attendee JSON received from server " + e.getMessage());
                    }
                }
            }

            return attendees;
        }

        /**
         * Example: a Paging header whose total is 1200 and whose next URL has query
         * offset=500&per_page=500 sets totalRecords 1200, currentOffset 500 and queryPageSize 500,
         * so the next request asks for offset 500. A null header is read as an empty object, which
         * has no next.
         */
        private void setupNextPageInfo(String pagingHeader) {
            if(DEBUG){
                CCLogger.log(TAG, "setupNextPageInfo", String.format("has paging info - %s ", pagingHeader != null));
            }
            
            JSONObject info;
            try {
                if (pagingHeader != null) {
                    info = new JSONObject(pagingHeader);
                } else {
                    info = new JSONObject();
                }

                // isNull is true for a missing key or JSON null, so either leaves the field
                // unchanged.
                if(!info.isNull("total")) {
                    totalRecords = Integer.valueOf(info.getString("total"));
                }

                // A missing or null next means this was the last page.
                if(!info.isNull("next")) {
                    nextPageUrl = info.getString("next");
                    URI uri = new URI(nextPageUrl);
                    List<NameValuePair> queryParams = URLEncodedUtils.parse(uri, null);
                    for(NameValuePair nv : queryParams) {
                        if(nv.getName().compareTo("offset") == 0) {
                            currentOffset = Integer.valueOf(nv.getValue());
                        }
                        if(nv.getName().compareTo("per_page") == 0) {
                            queryPageSize = Integer.valueOf(nv.getValue());
                        }
                    }
                } else {
                    nextPageUrl = null;
                }
            } catch (JSONException exception) {
                CCLogger.error(TAG, "setupNextPageInfo", String.format("Unable to parse page info for pagingHeader = %s", pagingHeader), exception);
                
            } catch (URISyntaxException exception) {
                CCLogger.error(TAG, "setupNextPageInfo", String.format("Invalid parameters for nextPageUrl = %s", nextPageUrl), exception);
            }

            if(DEBUG){
                CCLogger.log(TAG, "setupNextPageInfo", String.format("totalRecords = %s nextPageUrl = %s, currentOffset = %s, queryPageSize = %s", totalRecords, nextPageUrl, currentOffset, queryPageSize));
            }

            // On the last page, the newest stored updated_at becomes the since date for the next
            // run, and the loop ends.
            if (TextUtils.isEmpty(nextPageUrl)) {
                Date maxUpdatedAt = SyncObject.getMaxDate(Attendee.class,
                        "updated_at",
                        DateFormatterConstants.UTC_TZ,
                        null);

                EventSetting.saveSettingValueForName(DateUtility.formatDatetimeForRESTURL(maxUpdatedAt),
                        "attendeesLastSyncDate");

                hasMore = false;
            }
        }

    }


}
