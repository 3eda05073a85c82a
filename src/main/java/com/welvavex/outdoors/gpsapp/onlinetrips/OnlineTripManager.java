package com.welvavex.outdoors.gpsapp.onlinetrips;

import android.net.Uri;
import android.util.Log;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.init.UserProfileManager;
import com.welvavex.outdoors.gpsapp.restapi.AddMedia;
import com.welvavex.outdoors.gpsapp.restapi.AddPoi;
import com.welvavex.outdoors.gpsapp.restapi.AddYoutubeMedia;
import com.welvavex.outdoors.gpsapp.restapi.DeleteTrip;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;
import com.welvavex.outdoors.gpsapp.restapi.GetTrip;
import com.welvavex.outdoors.gpsapp.restapi.GetTripListByDate;
import com.welvavex.outdoors.gpsapp.restapi.GetTripListIDs;
import com.welvavex.outdoors.gpsapp.restapi.SaveTrip;
import com.welvavex.outdoors.gpsapp.restapi.ShareTrip;
import com.welvavex.outdoors.gpsapp.restapi.ShareTripWithNetworks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a specialized Facade (ie, it implements a facade-like pattern) that is used to perform
 * all the synchronization operations between the online trips and the device trips.  It uses the
 * RestAPI classes to talk to the server.
 * 
 * The OnlineTripManager is designed to work with the TripManager to perform sync operations, and
 * doesn't actually do any trip operations outside of syncing.
 * 
 * It is used as a singleton.
 *
 */

//PMD:OFF
public class OnlineTripManager {

    /**
     * We're implementing this class as a singleton class.
     */
    private static OnlineTripManager instance;

    /**
     * This is the trip method object so it can be cancelled
     */
    private GetTrip getTrip;

    /**
     * This is the listener that is used to let other objects know when the trips are done syncing
     */
    protected CallbackHandler tripSynchandler;

    /**
     * This list will hold the errors that occur while the sync operation is occuring.
     */
    protected ArrayList<WelvavexException> syncProblems = new ArrayList<WelvavexException>();

    /**
     * When a trip is being uploaded, this Exception keeps a record of any exceptions thrown during
     * the saving process.
     */
    private Exception exceptionSavingTrip = null;
    
    /**
     * This list keeps track of the trip ids currently being uploaded.
     */
    protected Vector<Integer> currentlySavingTrip_Ids = new Vector<Integer>();

    /**
     * Gets the singleton instance of the OnlineTripManager. Call this method instead of the 
     * constructor.
     * 
     * @return The singleton class.
     */
    public static OnlineTripManager getInstance() {
        if (instance == null) {
            instance = new OnlineTripManager();
        }
        return instance;
    }
    
    /**
     * Replaces the shared instance. After null, the next getInstance call creates a new one.
     */
    public static void setInstance(OnlineTripManager inst){
    	instance = inst;
    }
    
    /**
     * Problems are only appended here; this class never clears the list.
     */
    protected final void onSyncException(final String errorMsg, final String details){
        syncProblems.add(new WelvavexException(errorMsg, details));
    }


    private boolean isSyncing;
    
    /**
     * isSyncing is read and written only while holding this lock.
     */
    private Object syncStatusLock = new Object();

    // ****** Save Trip section **********
    /**
     * Uploads the trip to the Welvavex servers.  Note that if the trip already has an associated
     * server id, we assume that trip has already been saved and we do not re-save it, unless the
     * missingItemsOnly flag is set to false.
     * 
     * @param callbackHandler  The callback handler that is called when the trip is saved on the
     *          server or if an exception occurs.
     *          
     * @param trip  The trip to upload.  If the trip has no associated server id, then it will be
     *          uploaded and the trip will be updated with its server id.  When a trip that already
     *          has a server id is saved again, it is stored locally as a duplicate with its id
     *          reset to -1.
     *          
     * @param missingItemsOnly If true, the trip itself is only uploaded when it has no server id
     *          yet, and only its missing items are sent.  If false, the entire trip is uploaded.
     *          
     * @param problems The arraylist to append the errors to.
     */
    public void saveTrip(final CallbackHandler callbackHandler, final Trip trip, 
    		final boolean missingItemsOnly, final ArrayList<WelvavexException> problems) {

        exceptionSavingTrip = null;
        if (trip != null) {
            // With a null trip nothing runs and callbackHandler is never called. Otherwise
            // callbackHandler must not be null, because the finally block always calls it exactly
            // once.
            final Integer tripId = new Integer(trip.getId());
            // add this trip to the list of trips being saved
            currentlySavingTrip_Ids.addElement(tripId);

            // to_duplicate must be worked out before SaveTrip runs, because the save can give the
            // trip a server id. It records whether the trip already had one on entry. Only a full
            // re-save (missingItemsOnly false) of a trip that already has a server id counts.
            boolean to_duplicate = false;
            if (!missingItemsOnly && trip.getServerId() != -1) {
                to_duplicate = true;
            }

            final Object lock = new Object();
            try {
                RestAPISuccessFailureListener notificationListener = new RestAPISuccessFailureListener() {
                    public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                    }

                    public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                        exceptionSavingTrip = e;
                    }
                };

                // Flag 11 is cleared before any upload call, so it stays cleared even when the
                // upload then fails.
                trip.setFlag(11, false);

                // The trip record is sent for a full save, or when it has never reached the
                // server. In missing-items mode, a trip with a server id goes straight to its
                // media.
                if (!missingItemsOnly || trip.getServerId() == -1) {
                    SaveTrip saveTrip = new SaveTrip(notificationListener, trip);
                    saveTrip.execute(false);
                }

                // Media and sharing only go ahead when, at this point, the trip has a server id
                // and the listener has recorded no failure. A trip that still has server id -1
                // never gets its media uploaded.
                if (trip.getServerId() != -1 && exceptionSavingTrip == null) {
                    uploadMedia(trip.getPoints(), trip, problems);

                    // Trips with flag 6 or 4 are shared with networks. Otherwise ShareTrip runs
                    // only when flag 5 is clear and flag 7 is set.
                    synchronized (lock) {
                        if (trip.getFlag(6)
                                || trip.getFlag(4)) {
                            ShareTripWithNetworks shareTrip = new ShareTripWithNetworks(notificationListener, trip);
                            shareTrip.execute(false);
                        } else if (!trip.getFlag(5)) {
                            if (trip.getFlag(7)) {
                                ShareTrip shareTrip = new ShareTrip(notificationListener, trip);
                                shareTrip.execute(false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                exceptionSavingTrip = e;
            } finally {
                // report any errors that occurred
                if (exceptionSavingTrip != null) {
                    // Any recorded failure wins over the server-id check below. The field is reset
                    // here so the next save does not see this failure.
                    callbackHandler.callbackAction(exceptionSavingTrip, null);
                    exceptionSavingTrip = null;
                } else {

                    // No failure was recorded but the trip still has no server id, so the upload
                    // is reported as an error and nothing is saved locally.
                    if (trip.getServerId() == -1) {
                        callbackHandler.callbackAction(new WelvavexException(ResourceManager.getString("error_trip_upload")), null);

                    } else {
                        // For a duplicate, the local id is reset to -1 before saving so
                        // TripManager stores a new local trip. The one that was re-sent is left in
                        // place.
                        if (to_duplicate) {
                            // if saving for duplication, reset the ids
                            trip.setId(-1);
                        }

                        // update the trip locally
                        TripManager.getInstance().saveTrip(trip);
                        callbackHandler.callbackAction(null, null);
                    }
                }

                // remove the trip id from the list of trips being saved
                currentlySavingTrip_Ids.removeElement(tripId);
            }
        }
    }

    /**
     * Determines if a trip is is currently being saved.
     * 
     * @return True if a trip is currently being saved and false otherwise.
     */
    public boolean isSavingTrip() {
        // While uploadTrips runs, this stays true for the whole chain, because finished ids are
        // removed only as the nested saves return.
        return currentlySavingTrip_Ids.size() > 0;
    }

    /**
     * Checks if a trip is currently being saved.
     * 
     * @param tripId The id of the trip to check.
     * 
     * @return Returns true if the trip is being saved and false otherwise.
     */
    public boolean isBeingSaved(int tripId) {
        // Ids are compared by value, so a new Integer matches the stored one.
        return currentlySavingTrip_Ids.contains(new Integer(tripId));
    }

    private boolean mediaAvailable(Media media) {
        boolean filenameIsAvailable = true;
        // A null or empty filename counts as available. Only a FileNotFoundException marks the
        // media as missing.
        if (media.getFilename() != null && media.getFilename().length() > 0) {
            try {
                Application.getPlatformProvider().getContext().getContentResolver()
                        .openInputStream(Uri.parse(media.getFilename())).close();
            } catch (FileNotFoundException fnfe) {
                Log.d("OnlineTripManager", "FileNotFoundException");
                filenameIsAvailable = false;
            } catch (IOException e) {
                // opened, so the file is there; only closing it failed
            }
        }
        return filenameIsAvailable;
    }

    /**
     * When saving trips, this method manages sending up all the media to the Welvavex server (be it
     * YouTube or Welvavex).
     * 
     * @param pois The pois that may contain some media.
     * @param trip The trip which we are uploading.
     * @param problems The arraylist to append the errors to.
     */
    protected final void uploadMedia(final Vector pois, final Trip trip, final ArrayList<WelvavexException> problems) {
        // Every upload in this loop is tied to the trip's server id as read here, once.
        final int serverTripId = trip.getServerId();


        for (int i = 0; i < pois.size(); i++) {
            final PointOfInterest poi = (PointOfInterest) pois.elementAt(i);
            final Media media = poi.getMedia();

            //If there is nothing in this poi directly, no need to worry about saving it:
            if (media == null || media.getDirtyFlags() == 0) {
                // Media with no dirty flags is treated as already uploaded.
                continue;
            }

            //Media without a YouTube id needs its local file to be available:
            String youTubeMediaID = media.getYouTubeMediaID();

            // The local file is checked only for media that has no YouTube id yet and has a
            // filename set.
            if ((youTubeMediaID == null || youTubeMediaID.length() == 0) && media.getFilename() != null) {
                // A missing file ends the whole loop, not only this POI. The remaining POIs are
                // left for a later save, and no problem is recorded.
                if (!mediaAvailable(media)) {
                    //If the media file isn't available, stop uploading media
                    return;
                }
            }


            // now that we've verified the media is available, we need to upload it.


            if (!(Media.TYPE_VIDEO.equals(media.getType()))) {
                //NON-VIDEO MEDIA
                RestAPISuccessFailureListener addMediaListener =
                        new RestAPISuccessFailureListener() {
                    public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                        // Each completed step bumps the trip revision by one. A POI whose media
                        // and POI record both go up raises it by 2.
                        trip.incrementRevisionNumByOne();
                        RestAPISuccessFailureListener addPoiListener =
                                new RestAPISuccessFailureListener() {
                            public void onRestAPIMethodCallSuccess(
                                    RestAPIMethod successfulMethod) {
                                trip.incrementRevisionNumByOne();
                                poi.onUploadComplete();
                            }

                            public void onRestAPIMethodCallFailure(
                                    RestAPIMethod failedMethod, Exception e) {
                                Debug.debugWrite("AOTM:: Exception uploading media poi to Welvavex: " + e);
                                Hashtable insertedTxt = new Hashtable();
                                insertedTxt.put("tripName", trip.getName());
                                problems.add(new WelvavexException(ResourceManager.getString("errorAddingMediaPoi", insertedTxt), e.getMessage()));
                            }
                        };
                        // AddPoi is built only after AddMedia succeeds, so media.getServerId() is
                        // read after the media upload.
                        AddPoi addPoi = new AddPoi(addPoiListener, poi, serverTripId, media.getServerId());
                        addPoi.execute(false);
                    }

                    public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                        Debug.debugWrite("AOTM:: Exception uploading media to Welvavex: " + e);
                        Hashtable insertedTxt = new Hashtable();
                        insertedTxt.put("tripName", trip.getName());
                        problems.add(new WelvavexException(ResourceManager.getString("errorAssociatingMediaWTrip", insertedTxt), e.getMessage()));
                    }
                };
                AddMedia addMedia = new AddMedia(addMediaListener, media, serverTripId);
                addMedia.execute(false);

            } else {
                // uploading a video
                if (isYouTubeUploadEnabled()) {

                    youTubeMediaID = media.getYouTubeMediaID();

                    /*
                     * Only upload to YouTube when the media has no YouTube id yet, so the same
                     * video is not uploaded more than once.
                     */
                    if (youTubeMediaID == null || youTubeMediaID.length() == 0) {
                        try {
                            // upload the video to youtube
                            final String videoFilePath = Application.getPlatformProvider().getNativeFileName(media.getFilename());

                            // If this upload throws, youTubeMediaID stays empty. The branch below
                            // then records a second problem for the same POI.
                            youTubeMediaID = uploadToYouTube(videoFilePath, media.getContentType(), poi.getName(),
                                    poi.getDescription(), poi.getLatitude(), poi.getLongitude());

                        } catch (Exception e) {
                            Debug.debugWrite("AOTM:: unable to create utubeMediaId: " + e);
                            Hashtable insertedTxt = new Hashtable();
                            insertedTxt.put("tripName", trip.getName());
                            problems.add(new WelvavexException(ResourceManager.getString("errorUploadingToYtd", insertedTxt), e.getMessage()));
                        }
                    }



                    // The trim() test also rejects an id made only of spaces. The earlier length()
                    // test would have skipped the upload for such an id.
                    if (youTubeMediaID != null && youTubeMediaID.trim().length() > 0) {

                        // media uploaded to youtube, so now tell welvavex
                        RestAPISuccessFailureListener addYoutubeMediaListener = new RestAPISuccessFailureListener() {
                            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                                trip.incrementRevisionNumByOne();
                                //save trip point
                                RestAPISuccessFailureListener addPointListener = new RestAPISuccessFailureListener() {
                                    public void onRestAPIMethodCallSuccess(final RestAPIMethod successfulMethod) {
                                        trip.incrementRevisionNumByOne();
                                        poi.onUploadComplete();
                                    }

                                    public void onRestAPIMethodCallFailure(
                                            final RestAPIMethod failedMethod, final Exception e) {
                                        Debug.debugWrite("AOTM:: Exception uploading utube video poi to Welvavex: " + e);
                                        Hashtable insertedTxt = new Hashtable();
                                        insertedTxt.put("tripName", trip.getName());
                                        problems.add(new WelvavexException(ResourceManager.getString("errorAddingYtdPoiToTrip", insertedTxt), e.getMessage()));
                                    }
                                };
                                AddPoi addPoi = new AddPoi(addPointListener, poi, serverTripId, media.getServerId());
                                addPoi.execute(false);
                            }

                            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                                Debug.debugWrite("AOTM:: Exception uploading media to youtube: " + e);
                                Hashtable insertedTxt = new Hashtable();
                                insertedTxt.put("tripName", trip.getName());
                                problems.add(new WelvavexException(ResourceManager.getString("errorAssociatingYtdVideoWTrip", insertedTxt), e.getMessage()));
                            }

                        };

                        // The YouTube id is stored on the media before Welvavex is told about it. A
                        // later retry will not upload the same video to YouTube again, even if
                        // AddYoutubeMedia fails.
                        media.setYouTubeMediaID(youTubeMediaID);

                        AddYoutubeMedia addYoutubeMedia = new AddYoutubeMedia(addYoutubeMediaListener, media, serverTripId, media.getYouTubeMediaID());
                        addYoutubeMedia.execute(false);

                    } else {
                        Hashtable insertedTxt = new Hashtable();
                        insertedTxt.put("poiName", poi.getName());
                        problems.add(new WelvavexException(ResourceManager.getString("errorFindingYtdIdForPoi", insertedTxt)));
                    }


                } else if (media.getSize() < 10485760L) {

                    // video is small enough to be within the file limit
                    RestAPISuccessFailureListener addMediaListener = new RestAPISuccessFailureListener() {
                        public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                            trip.incrementRevisionNumByOne();
                            //save trip point
                            RestAPISuccessFailureListener addPoiListener = new RestAPISuccessFailureListener() {
                                public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                                    trip.incrementRevisionNumByOne();
                                    poi.onUploadComplete();
                                }

                                public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                                    Debug.debugWrite("AOTM:: Exception uploading video poi to Welvavex: " + e);
                                    Hashtable insertedTxt = new Hashtable();
                                    insertedTxt.put("tripName", trip.getName());
                                    problems.add(new WelvavexException(ResourceManager.getString("errorAddingVideoToTrip", insertedTxt), e.getMessage()));
                                }
                            };
                            AddPoi addPoi = new AddPoi(addPoiListener, poi, serverTripId, media.getServerId());
                            addPoi.execute(false);

                        }

                        public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                            Debug.debugWrite("AOTM:: Exception uploading video to Welvavex: " + e);
                            Hashtable insertedTxt = new Hashtable();
                            insertedTxt.put("tripName", trip.getName());
                            problems.add(new WelvavexException(ResourceManager.getString("errorAssociatingVideoWTrip", insertedTxt), e.getMessage()));
                        }
                    };
                    AddMedia addMedia = new AddMedia(addMediaListener, media, serverTripId);
                    addMedia.execute(false);

                } else {
                    // This branch is reached when YouTube upload is off and the video is 10485760
                    // bytes (10 × 1024 × 1024) or larger. Smaller videos go straight to the
                    // Welvavex server.
                    Hashtable insertedTxt = new Hashtable();
                    insertedTxt.put("tripName", trip.getName());
                    problems.add(new WelvavexException(ResourceManager.getString("errorSyncingVideoInTrip", insertedTxt), ResourceManager.getString("errorVideoExceedsLimitAndNoYouTubeAccnt")));
                }
            }
        }

    }

    /**
     * Will upload videos to YouTube.
     * 
     * @return The YouTube id of the uploaded video.
     * @throws WelvavexException If something prevent us from uploading the video.
     */
    protected String uploadToYouTube(final String videoFilePath, final String contentType,
            final String title, final String description, final double latitude,
            final double longitude) throws WelvavexException {

        // The platform call takes latitude and longitude before title and description, which is
        // the reverse of this method's parameter order.
        return Application.getPlatformProvider().uploadToYoutube(videoFilePath, -1, latitude, longitude, title, description);

    }
    
    /**
     * Determines if we are able to upload videos within YouTube.
     * <p>
     * Checks if uploading to YouTube is enabled and that the user has supplied a username/password.
     * 
     * @return True if we should upload videos to YouTube and false otherwise.
     */
    protected boolean isYouTubeUploadEnabled() {
        // YouTube upload counts as enabled only when the setting is on and both the username and
        // the password are non-empty.
        boolean youtubeUploadEnabled = false;
        
        // If we have the config to upload to youtube
        if (ConfigurationManager.uploadToYoutube.get()) {
            // and the user has supplied a username and password
            if (!ConfigurationManager.youtubeUserName.isEmpty()
                    && !ConfigurationManager.youtubePassword.isEmpty()) {
                youtubeUploadEnabled = true;
            } else {
                Debug.debugWrite("AOTM:: YouTube username or password is not set");
            }
        }
        
        return youtubeUploadEnabled;
    }

    /**
     * Shares an online trip.
     * 
     * @param callbackHandler Called when the trip was shared or if an exception occurred.
     * @param trip The trip we want to share.
     */
    public void shareTrip(final CallbackHandler callbackHandler, final Trip trip) {

        RestAPISuccessFailureListener notificationListener = new RestAPISuccessFailureListener() {
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {

                // A successful share bumps the revision by one and saves the trip locally before
                // the caller is told.
                trip.incrementRevisionNumByOne();

                TripManager.getInstance().saveTrip(trip);
                callbackHandler.callbackAction(null, "");
            }

            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                callbackHandler.callbackAction(e, null);
            }
        };

        try {
            if ((trip.getFlag(6)) || (trip.getFlag(4))) {
                ShareTripWithNetworks shareTrip = new ShareTripWithNetworks(notificationListener, trip);
                shareTrip.execute(false);
            } else {
                ShareTrip shareTrip = new ShareTrip(notificationListener, trip);
                shareTrip.execute(false);
            }
        } catch (Exception e) {
            // Errors thrown while starting the share reach the same handler as server failures.
            callbackHandler.callbackAction(e, null);
        }
    }

    // ******* Sync Trips section *****
    /**
     * Starts the synchronization procedure of the trips between the local store and the server
     * store.  
     */
    public void syncTrips() {

        Debug.debugWrite("OTM:: Start syncing...");
        synchronized (syncStatusLock) {
            isSyncing = true;
        }

        // First, we migrate all the trip ownership over the new user id, just in case this
        // trip was owned as an anonymous user.
        int userId = (int) ConfigurationManager.userId.get();
        // Trips matching flag 12 are handed to the signed-in user before syncing. With userId -1,
        // no trips are reassigned.
        if (userId != -1) {
            int[][] flag_value = {{12, 1}};
            int[] anonymous_ids = TripManager.getInstance().getTripIdsByFlags(flag_value);
            Debug.debugWrite("OTM:: numAnonymousTrips= " + anonymous_ids.length);

            for (int i = 0; i < anonymous_ids.length; i++) {
                TripManager.getInstance().setServerOwnerIdByTripId(userId, anonymous_ids[i]);
            }
        }
        RestAPISuccessFailureListener getTripListIDsListener = new RestAPISuccessFailureListener() {
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {

                Vector tripIds = ((GetTripListIDs) successfulMethod).getTripIds();

                if (tripIds != null) {
                    Debug.debugWrite("OTM:: numOfIds= " + tripIds.size());
                    // in case there are no trip ids, we still need an id in there
                    tripIds.addElement(new Integer(-1));
                    // -1 is appended so the id list passed on is never empty and always includes
                    // the value used for trips without a server id. When tripIds is null, no local
                    // trips are deleted, but the upload still runs.
                    TripManager.getInstance().deleteTripsExcludingServerIds(tripIds);
                }

                CallbackHandler uploadTripsListener = new CallbackHandler() {

                    public boolean callbackAction(Object object, String insertedMessage) {
                        if (object instanceof Exception) {//failure upload
                            Debug.debugWrite("OTM:: Sync failed1: " + object.toString());

                            // Every path that ends a sync clears isSyncing before notifying
                            // tripSynchandler, so the handler already sees isSyncing() as false.
                            synchronized (syncStatusLock) {
                                isSyncing = false;
                            }
                            if (tripSynchandler != null) {
                                tripSynchandler.callbackAction(object, null);
                            }
                        } else {
                            CallbackHandler updateTripsListener = new CallbackHandler() {
                                public boolean callbackAction(
                                        Object object,
                                        final String insertedMessage) {

                                    synchronized (syncStatusLock) {
                                        isSyncing = false;
                                    }


                                    if (object instanceof Exception) {//failure update
                                        Debug.debugWrite("OTM:: Sync failed2: " + object.toString());
                                        if (tripSynchandler != null) {
                                            tripSynchandler.callbackAction(object, null);
                                        }
                                    } else {
                                        Debug.debugWrite("OTM:: All trips synced");
                                        if (tripSynchandler != null) {
                                            tripSynchandler.callbackAction(null, null);
                                        }
                                    }

                                    return true;
                                }
                            };

                            updateTrips(updateTripsListener);

                        }
                        return true;
                    }
                };
                // The order is fixed: stale local trips are removed, then local changes are
                // uploaded, and only after every upload succeeds are server changes pulled down.
                uploadTrips(uploadTripsListener, syncProblems);
            }

            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                Debug.debugWrite("OTM:: Sync failed3: " + e.toString());

                synchronized (syncStatusLock) {
                    isSyncing = false;
                }
                if (tripSynchandler != null) {
                    tripSynchandler.callbackAction(e, null);
                }
            }

            /**
             * Will upload all the trips that need to be synced to the server.
             * 
             * @param uploadTripListener The listener to notify when all of the trips have
             *          been uploaded to the server.
             */
            private final void uploadTrips(final CallbackHandler uploadTripListener, final ArrayList problems) {
                int[][] flag_value = {
                    {0, 0}, {11, 0}
                };

                final int[] ids = TripManager.getInstance().getTripIdsByFlags(flag_value);

                Debug.debugWrite("OTM:: numTripsToUpload: " + ids.length);
                // Save all the trips that may have missing items
                if (ids.length > 0) {
                    // Trips are saved one after another: each success starts the next save from
                    // inside this callback. saveTrip calls its handler from its own finally block,
                    // so every save runs nested inside the previous one. Stack depth grows with
                    // the number of trips. The earlier trip ids stay in currentlySavingTrip_Ids
                    // until the chain unwinds.
                    CallbackHandler saveTripListener = new CallbackHandler() {
                        // index starts at 1 because ids[0] is saved directly below. For ids {4, 9,
                        // 12}: trip 4 is saved first, then callbacks at index 1 and 2 save 9 and
                        // 12. At index 3, which equals ids.length, the upload step reports
                        // success.
                        int index = 1;

                        public boolean callbackAction(Object object, String insertedMessage) {
                            if (object instanceof Exception) {//failure upload
                                Debug.debugWrite("OTM:: Error uploading trips: " + object.toString());
                                uploadTripListener.callbackAction(object, null);
                            } else {//successful upload
                                // The first failed trip ends the chain and fails the whole sync.
                                // Trips after it are not attempted, and updateTrips never runs.
                                if (index < ids.length) {
                                    // Upload the next trip
                                    Trip trip = TripManager.getInstance().getFullTrip(ids[index]);
                                    ++index;
                                    saveTrip(this, trip, true, problems);
                                } else {
                                    uploadTripListener.callbackAction(null, null);
                                }
                            }
                            return true;
                        }
                    };


                    Trip trip = TripManager.getInstance().getFullTrip(ids[0]);
                    saveTrip(saveTripListener, trip, true /*missingItemsOnly*/, problems);

                } else {
                    //  nothing to upload
                    uploadTripListener.callbackAction(null, null);
                }
            }

            /**
             * Will get all the server trips and update the local trips with the ones found.
             * 
             * @param updateTripsListener The listener to notify when all of the trips have
             *          been updated locally.
             */
            private final void updateTrips(final CallbackHandler updateTripsListener) {
                RestAPISuccessFailureListener getTripListByDateListener = new RestAPISuccessFailureListener() {
                    // en is a field of this listener so the GetTrip listener below can continue
                    // the same enumeration across calls.
                    Enumeration en = null;

                    public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                        // The last-synced time is stored as soon as the list arrives, before the
                        // per-trip updates finish. It is set even if a later GetTrip fails.
                        ConfigurationManager.lastSyncedDateTime.set(new DateTime().getTime());
                        Vector tripList = ((GetTripListByDate) successfulMethod).getTripList();
                        final int synchronizedDate = ((GetTripListByDate) successfulMethod).getSynchronizedDate();


                        en = tripList.elements();
                        Vector tripsToUpdate = new Vector();

                        // check for trips that are not in the local store and save them, add the
                        // trips the are already stored locally in a vector.
                        while (en.hasMoreElements()) {
                            Trip trip = (Trip) en.nextElement();
                            if (TripManager.getInstance().exists(trip.getServerId())) {
                                tripsToUpdate.addElement(trip);
                            } else {
                                // clear the flags to conserve the state of the server's version of
                                // the trip.
                                trip.setDirtyFlags(0);
                                // Trips that are new on the server are stored with no dirty flags,
                                // flag 10 set and flag 0 set.
                                trip.setFlag(10, true);
                                trip.setFlag(0, true);

                                TripManager.getInstance().saveTrip(trip);
                            }
                        }

                        Debug.debugWrite("OTM:: tripsToUpdate: " + tripsToUpdate.size());
                        Debug.debugWrite("OTM:: numNewTrips: " + (tripList.size() - tripsToUpdate.size()));
                        en = tripsToUpdate.elements();
                        // Trips that already exist locally are refreshed one at a time. Each
                        // GetTrip success starts the next, and the same listener is reused.
                        if (en.hasMoreElements()) {
                            final Trip trip = (Trip) en.nextElement();
                            RestAPISuccessFailureListener getTripListener = new RestAPISuccessFailureListener() {
                                public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                                    Trip serverTrip = ((GetTrip) successfulMethod).getTrip();


                                    // The local trip is deleted only after its media has been
                                    // copied onto the server trip, and the server trip is then
                                    // saved in its place.
                                    int localId = TripManager.getInstance().getTripLocalIdByServerId(serverTrip.getServerId());
                                    Trip localTrip = TripManager.getInstance().getFullTrip(localId);
                                    Enumeration localPOIEn = localTrip.getPoints().elements();

                                    // clear the flags to conserve the state of the server's version of
                                    // the trip.
                                    serverTrip.setDirtyFlags(0);
                                    // The server copy keeps the local flags, except that flag 10
                                    // is cleared and flag 0 is set. Its dirty flags are cleared.
                                    serverTrip.setFlags(localTrip.getFlags());
                                    serverTrip.setFlag(10, false);
                                    serverTrip.setFlag(0, true);


                                    // loop thru the local pois and copy the media items to the server trip's pois
                                    while (localPOIEn.hasMoreElements()) {
                                        PointOfInterest localPOI = (PointOfInterest) localPOIEn.nextElement();

                                        Media media = localPOI.getMedia();
                                        if (media != null) {
                                            // Media on a POI that has a server id is moved onto
                                            // the server POI with the same server id; if no server
                                            // POI matches, that media is dropped. A POI without a
                                            // server id is appended whole.
                                            if (localPOI.getServerId() != -1) {
                                                //if the local poi has a server id, search for the corressponding server poi
                                                // and add the associated media to it.
                                                Enumeration serverPOIEn = serverTrip.getPoints().elements();
                                                while (serverPOIEn.hasMoreElements()) {
                                                    PointOfInterest serverPOI = (PointOfInterest) serverPOIEn.nextElement();
                                                    if (localPOI.getServerId() == serverPOI.getServerId()) {
                                                        serverPOI.setMedia(media);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // if no server id, then this must be a new media that we need to add
                                                localPOI.setOrderInTrip(serverTrip.getPoints().size());
                                                // The appended POI takes the next order after the
                                                // server's points. With 3 server points it gets
                                                // order 3, so the list has 4 points.
                                                serverTrip.getPoints().addElement(localPOI);
                                            }
                                        }
                                    }

                                    // delete the trip that was there (which was left locally so we
                                    // can keep the media items)
                                    TripManager.getInstance().deleteTrip(localId);
                                    // resave the trip, since we've redone the references of the pois
                                    TripManager.getInstance().saveTrip(serverTrip);

                                    // The synchronized date is saved only after the last trip
                                    // updates without error. After a failure the old date stays,
                                    // so the next sync asks for changes since then again.
                                    if (en.hasMoreElements()) {
                                        // keep updating trips
                                        Trip trip = (Trip) en.nextElement();
                                        GetTrip getTrip = new GetTrip(this, trip.getServerId());
                                        getTrip.execute(false);
                                    } else {
                                        // done updating trips
                                        UserProfileManager.getInstance().saveUserInfo(
                                                ConfigurationManager.username.get(), synchronizedDate);

                                        updateTripsListener.callbackAction(null, null);
                                    }
                                }

                                public void onRestAPIMethodCallFailure(
                                        RestAPIMethod failedMethod, Exception e) {
                                    updateTripsListener.callbackAction(e, null);
                                }
                            };

                            // This local GetTrip is separate from the getTrip field, so
                            // cancelGettingTrip does not stop the sync's downloads.
                            GetTrip getTrip = new GetTrip(getTripListener, trip.getServerId());
                            getTrip.execute(false);
                        } else {
                            // no trips to update.
                            UserProfileManager.getInstance().saveUserInfo(
                                    ConfigurationManager.username.get(), synchronizedDate);
                            updateTripsListener.callbackAction(null, null);
                        }

                    }

                    public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                        updateTripsListener.callbackAction(e, null);
                    }
                };

                // modifiedDate stays null when the user has no profile yet, so a first sync
                // downloads every trip.
                String modifiedDate = null; // null gets all trips

                // this only downloads the trips that are modified since the last SYNCED time.
                if (UserProfileManager.getInstance().exists(ConfigurationManager.userId.get())) {
                    // The stored synced date is multiplied by 1000 before it goes to DateTime, so
                    // 1000 becomes 1,000,000. A negative stored value leaves modifiedDate null,
                    // which asks for all trips.
                    long syncedDate = UserProfileManager.getInstance().getSyncedDate(
                            ConfigurationManager.userId.get()) * 1000L;
                    if (syncedDate >= 0) {
                        modifiedDate = new DateTime(syncedDate).getDateFormatString(true);
                    }
                }

                GetTripListByDate getTripListByDate = new GetTripListByDate(
                        getTripListByDateListener, modifiedDate);
                getTripListByDate.execute(false);

            }
        };

        GetTripListIDs getTripListIDs = new GetTripListIDs(getTripListIDsListener);
        getTripListIDs.execute(false);

    }

    /**
     * Gets the time of the last synchronization between the local trips and the server trips.
     * 
     * @return The time of the last synchronization.
     */
    public long getLastSyncedDateTime() {
        // This value is updated when the trip list by date arrives, not when the whole sync
        // finishes.
        return ConfigurationManager.lastSyncedDateTime.get();
    }

    /**
     * Gets the status of the sync operation
     * @return True if there is an ongoing sync operation or false otherwise
     */
    public boolean isSyncing() {
        synchronized (syncStatusLock) {
            return isSyncing;
        }

    }

    /**
     * Registers a listener which will get called when a sync operation is complete.
     * @param tripSyncListener The listener which will get called when the sync is completed.
     */
    public void registerTripSyncListener(final CallbackHandler tripSyncListener) {
        // Only one listener is kept; registering replaces the previous one. null is allowed, since
        // every use checks for it.
        tripSynchandler = tripSyncListener;

    }

    /**
     * Gets a trip from the server and optionally stores a copy on the device.
     * 
     * @param callbackHandler Will be called when either the trip was obtained or if an exception
     *          occurred.
     * @param tripServerID The server side id of trip we wish to get.
     * @param saveToPhoneStorage When true, the trip will be saved to permanent on-device storage.
     * @param tripIdToSave The on-device id to save the trip as.
     */
    public void getTrip(final CallbackHandler callbackHandler, final int tripServerID,
            final boolean saveToPhoneStorage, final int tripIdToSave) {

        RestAPISuccessFailureListener getTripListener =
                new RestAPISuccessFailureListener() {

            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                Trip trip = ((GetTrip) successfulMethod).getTrip();
                // A cancelled request drops its result: nothing is saved and no callback is made.
                if (!successfulMethod.isCanceled()) {

                    int localID = TripManager.getInstance().getTripLocalIdByServerId(tripServerID);
                    if (localID != -1) {
                        //transfer over any of the dirty flags since this was saved locally earlier
                        Trip localTrip = TripManager.getInstance().getFullTrip(localID);
                        // When the trip is saved to storage, the dirty flags copied here are reset
                        // to 0 below. Only the copied flags carry over, with flag 10 cleared and
                        // flag 0 set.
                        trip.setDirtyFlags(localTrip.getDirtyFlags());
                        trip.setFlags(localTrip.getFlags());
                    }

                    if (saveToPhoneStorage) {
                        // clear the flags to conserve the state of the server's version of the trip.
                        trip.setDirtyFlags(0);
                        trip.setFlag(10, false);
                        trip.setFlag(0, true);

                        // -1 keeps whatever id the fetched trip already has.
                        if (tripIdToSave != -1) {
                            trip.setId(tripIdToSave);
                        }

                        //get media for the pois now
                        getMediaData(trip.getPoints());


                        TripManager.getInstance().saveTrip(trip);
                    }

                    // callbackHandler may be null; the fetched trip is then only saved, if
                    // requested.
                    if (callbackHandler != null) {
                        callbackHandler.callbackAction(trip, null);
                    }
                }
                // The field is cleared only if it still holds this request. A newer getTrip call
                // made in the meantime remains cancellable.
                if (getTrip == successfulMethod) {
                    getTrip = null;
                }
            }

            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                // Failures of a cancelled request are not reported.
                if (callbackHandler != null && !failedMethod.isCanceled()) {
                    callbackHandler.callbackAction(e, null);
                }
                if (getTrip == failedMethod) {
                    getTrip = null;
                }
            }
        };
        // Only the latest request is held in the field, so cancelGettingTrip stops only the most
        // recent call.
        getTrip = new GetTrip(getTripListener, tripServerID);
        getTrip.execute(false);
    }

    public void cancelGettingTrip() {
        if (getTrip != null) {
            getTrip.cancel();
        }
    }

    /**
     *  Retrieves all of the associated media files into the datastore for faster retrieval time.
     * 
     * @param pois          The trip points of interest to iterate over the media 
     *                      (so that we can get the media items locally).
     */
    protected void getMediaData(final Vector pois) {
        for (int i = 0; i < pois.size(); i++) {
            PointOfInterest pointOfInterest = (PointOfInterest) pois.elementAt(i);

            if (pointOfInterest.getMedia() != null) {
                final Media media = pointOfInterest.getMedia();
                // Each media is linked to the local id its POI has at this point.
                media.setPoiId(pointOfInterest.getId());

                // request the media in the 97x97 size
                RestAPISuccessFailureListener getMediaListener = new RestAPISuccessFailureListener() {
                    public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                        // save the downloaded data locally
                        byte[] data = ((GetMedia) successfulMethod).getData();
                        if (data != null) {
                            try {
                                // For a video only the server id is stored as its filename; the
                                // downloaded bytes are not kept.
                                if (Media.TYPE_VIDEO.equals(media.getType())) {
                                    media.setFilename("" + media.getServerId());
                                } else {
                                    // Other media is added as a new record in "TOUT_MEDIA_STORE",
                                    // and its record id becomes the filename.
                                    final RecordStore rs = Application.getPlatformProvider().openRecordStore("TOUT_MEDIA_STORE", true);
                                    try {
                                        final int recordId = rs.addRecord(data, 0, data.length);
                                        media.setFilename(String.valueOf(recordId));
                                    } finally {
                                        rs.closeRecordStore();
                                    }
                                }
                            } catch (RecordStoreException e) {
                                Debug.debugWrite("GetMedia not saving mediaFile for id" + media.getServerId() + " media.getFileName()" + media.getFilename());
                            } finally {
                                ((GetMedia) successfulMethod).clearData();
                                // The downloaded buffer is released after every attempt, whether
                                // the store succeeded or failed.
                                System.gc();
                            }
                        }
                    }

                    public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                    }
                };

                // Media is fetched in the "Size97x97" size. A failed download is silently ignored
                // and leaves the media filename as it was.
                GetMedia getMedia = new GetMedia(getMediaListener, media, "Size97x97");
                getMedia.execute(false);
            }
        }
    }

    /**
     * Will delete a trip from the server.
     * 
     * @param callbackHandler The handler that will get notified when the trip has been deleted
     *          from the server.
     * @param tripId The id of the trip to delete.
     */
    public void deleteTrip(final CallbackHandler callbackHandler, final int tripId) {
        // callbackHandler may be null, in which case the result is not reported.
        RestAPISuccessFailureListener deleteTripListener = new RestAPISuccessFailureListener() {
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                if (callbackHandler != null) {
                    callbackHandler.callbackAction(null, null);
                }
            }

            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                if (callbackHandler != null) {
                    callbackHandler.callbackAction(e, null);
                }
            }
        };

        new DeleteTrip(deleteTripListener, tripId).execute(false);
    }
}
