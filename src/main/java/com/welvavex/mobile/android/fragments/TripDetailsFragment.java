/*
 * Shows one trip's details as collapsible sections inside the activity's detail_content layout.
 * setupTrip finds the trip from the first source that is set, in this order: a trip passed in, a
 * local tripId, a productId (looked up locally, then fetched over REST), or a serverId (looked up
 * locally, then fetched online on a worker thread). Each path reports to a main-thread Handler,
 * which builds the sections through setupTripItems and closes the progress dialog. setupTripItems
 * clears and rebuilds every section, and each section gets its header and body from
 * addDetailEntry. Tapping a waypoint or track row opens a popup action bar that can set the
 * activity's current waypoint.
 */
package com.welvavex.mobile.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.fragment.OutdoorsFragment;
import com.welvavex.mobile.android.fragment.TripMediaFragment;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.backpacker.android.BackpackerApplication;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.onlinetrips.OnlineTripManager;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppProductContent;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

public class TripDetailsFragment extends OutdoorsFragment {
	
	// dialogs
	protected static final int DOWNLOAD_TRIP = 64;
		
	// arguments
	protected int tripId = -1;
	/**
	 * Used only when trip, tripId and productId are all unset.
	 */
	protected int serverId = -1;
	protected int productId = -1;
	/**
	 * Becomes false when the trip is fetched from the server, which makes setupSummaryItem show
	 * the purchase button.
	 */
	protected boolean tripIsLocal = true;	
	
	// handler messages
	protected final int TRIP_READY = 0;
	/**
	 * Message codes for tripHandler, alongside TRIP_READY.
	 */
	protected final int ERROR = 3;
	
	/**
	 * Null until setupTrip resolves it; setupTripItems does nothing while it is null.
	 */
	protected Trip trip;
	
	/**
	 * Set when the progress dialog is cancelled; from then on the handler ignores both TRIP_READY
	 * and ERROR.
	 */
	protected volatile boolean cancelled;	
	
	/**
	 * Cap handed to TripMediaFragment through getMaxMediaToDownload, so subclasses can change it
	 * by overriding that method.
	 */
	private int MAX_DOWNLOADED_MEDIA_DISPLAYED = 30;
	
	/**
	 * When true, each action item gets its text label; otherwise the label is null and only the
	 * icon is given.
	 */
	protected boolean showQuickActionLabels = false;
	
	public TripDetailsFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setShowQuickActionLabels(boolean show) {
		showQuickActionLabels = show;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.trip_details_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// setupTripItems runs first, so a trip set beforehand is drawn at once; setupTrip then
		// sends TRIP_READY and rebuilds it again, and cleanupTripItems keeps the sections from
		// being stacked twice.
		super.onActivityCreated(savedInstanceState);
		setupTripItems();
		setupTrip(); 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DOWNLOAD_TRIP:
			// Only result code 2 from the download prompt starts the download; any other result
			// leaves the map pack alone.
			if (resultCode == 2) {
				// Download the trip
				new Thread() {
					public void run() {
						((BackpackerApplication) getActivity().getApplication()).getMapPackManager().getMapPack(trip);
					}
				}.start();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Return the currently selected Trip
	 * 
	 * @return Trip
	 */
	public Trip getTrip() {
		return trip;
	}
	
	public void setTripId(int tripId) {
		this.tripId = tripId;
	}
	
	public void setTrip(Trip trip) {
		this.trip = trip;
	}
	
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
	
	public void setProductId(int productId) {
		this.productId = productId;
	}
	
	/*
	 * Reload the trip mapped to tripId so the displayed trip stays current.
	 */
	@Override
	public void updatedTrip() {
		super.updatedTrip();
		// A trip fetched from the server has tripId -1, so it is redrawn from memory as it is
		// instead of being reloaded.
		if (tripId != -1) {
			trip = TripManager.getInstance().getFullTrip(tripId);
		}
		
		setupTripItems();
	}
	
	@Override
	public void updatedPOIs() {
		super.updatedPOIs();
		// Same reload-then-rebuild as updatedTrip, triggered when points of interest change.
		if (tripId != -1) {
			trip = TripManager.getInstance().getFullTrip(tripId);
		}
		
		setupTripItems();
	}	

	@Override
	public void startedTracking() {
		super.startedTracking();
		setupTripItems();
	}	
	
	protected void cleanupTripItems() {
		// Does nothing when the fragment is detached or the layout has no detail_content.
		if (getActivity() != null) {
			LinearLayout detailsContent = (LinearLayout) getActivity().findViewById(R.id.detail_content);
			if (detailsContent != null) {
				detailsContent.removeAllViews();
			}
		}		
	}
	
	private void setupTripItems() {
		// Skipped until a trip exists and the fragment is attached, because every section builder
		// reads both.
		if (trip == null || getActivity() == null)  {
			return;
		}
		// Clearing first makes repeated calls safe, and the call order below sets the on-screen
		// order of the sections.
		cleanupTripItems();
		setupSummaryItem();
		setupMediaItem();
		setupTrailheadItem();
		setupDescriptionItem();
		setupWaypointsItem();
		setupTracksItem();
		setupMoreInfoItem();
	}
	
	public void setupTrip() {	
		// Show progress dialog
		((WelvavexBaseActivity)getActivity()).showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				cancelled = true;
				getActivity().finish();
			}
		});

		// Created on the calling thread, so handleMessage runs there; worker threads and REST
		// callbacks post their results here instead of touching views themselves.
		final Handler tripHandler = new Handler() {
			@Override
			public void handleMessage(Message handlerMessage) {
				if (handlerMessage.what == TRIP_READY && !cancelled) {
					setupTripItems();
					if (getActivity() != null) {
						((WelvavexBaseActivity)getActivity()).dismissProgressDialog();
					}
				} else if (handlerMessage.what == ERROR && !cancelled) {
					String errorMessage;
					// Only a WelvavexException's own message is shown; any other object, or none,
					// gets the generic error text.
					if (handlerMessage.obj != null && handlerMessage.obj instanceof WelvavexException) {
						errorMessage = ((WelvavexException)handlerMessage.obj).getMessage();
					} else {
						errorMessage = getString(R.string.errorUnexpected);
					}
					if (getActivity() != null) {
						((WelvavexBaseActivity)getActivity()).showToast(errorMessage);
						((WelvavexBaseActivity)getActivity()).dismissProgressDialog();
					}
				}
			}
		};
		
		// The branches are tried in priority order, so an already set trip wins over every id.
		if (trip != null) {
			tripHandler.sendEmptyMessage(TRIP_READY);
		} else if (tripId != -1) {		
			trip = TripManager.getInstance().getFullTrip(tripId);
			
			tripHandler.sendEmptyMessage(TRIP_READY);
		} else if (productId != -1) {
			
			// Check to see if we have the product for this ID in the app			
			tripId = ((SQLiteTripManager)TripManager.getInstance()).getTripIdByProductId(productId);
			if (tripId != -1) {
				trip = TripManager.getInstance().getFullTrip(tripId);
			
				tripHandler.sendEmptyMessage(TRIP_READY);
			} else {
				// Pull the full trip using the getProduct content service
				GetInAppProductContent getProductContent = new GetInAppProductContent(new RestAPISuccessFailureListener() {
					
					@Override
					public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
						Vector productContents = ((GetInAppProductContent)successfulMethod).getProductContent();
						// If the content is empty or its first element is not a Trip, ERROR is sent.
						if (productContents.size() > 0 && productContents.firstElement() instanceof Trip) {
							trip = (Trip)productContents.firstElement();
							
							// Stamps the product id on the fetched trip so it can be tied back to
							// the product.
							trip.setProductId(productId);
																	
							// Check if we have purchased or acquired this trip
							boolean tripPurchased = ((BackpackerApplication) getActivity().getApplication()).getPurchaseManager().isPurchased(productId, ConfigurationManager.userId.get());
							if (tripPurchased) {
								// These steps mirror saveLocalCopyOfTrip, storing a purchased trip
								// locally before asking about the map pack.
								trip.setServerOwnerId((int)ConfigurationManager.userId.get());
								trip.setFlag(11, true);

								trip.setDirtyFlags(Integer.MAX_VALUE);
								trip.setFlag(15, true);
								TripManager.getInstance().saveTrip(trip);	
								
								// Prompt to download the map pack
								StringBuffer downloadConfirmation = new StringBuffer(getString(R.string.action_confirm_map_download));
								// The confirmation text is the prompt, then " (", the Wi-Fi note,
								// ", ~", the formatted size estimate and ")", for example "… (…,
								// ~12 MB)".
								downloadConfirmation.append(" (" + getString(R.string.wifi_recommended) + ", ~");
								long packSizeEstimate = ((BackpackerApplication) getActivity().getApplication()).getMapPackManager().getPackSizeEstimate(trip);
								// The dialog's answer comes back through onActivityResult under
								// DOWNLOAD_TRIP.
								downloadConfirmation.append(Formatter.formatFileSize(getActivity(), packSizeEstimate) + ")");
								((UtilBarBaseActivity)getActivity()).showAlertDialog(TripDetailsFragment.this, DOWNLOAD_TRIP, R.string.action_download, downloadConfirmation.toString(), R.string.action_download, R.string.later);								
							}
												
							// TRIP_READY is sent whether or not the trip was purchased, so an
							// unpurchased product is still shown.
							tripHandler.sendEmptyMessage(TRIP_READY);							
						} else {
							tripHandler.sendEmptyMessage(ERROR);
						}
					}
					
					@Override
					public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
						// The exception travels in msg.obj. The handler shows its message only for
						// a WelvavexException; any other exception gets the generic error text.
						Message msg =  new Message();
						msg.obj = e;
						msg.what = ERROR;
						tripHandler.sendMessage(msg);
					}
				}, productId);
				
				getProductContent.execute(true);
			}
		} else if (serverId != -1) {
			// Receives results from OnlineTripManager: a Trip becomes the current trip, an
			// Exception is forwarded as ERROR, and any other object is ignored.
			final CallbackHandler callbackHandler = new CallbackHandler() {
				@Override
				public boolean callbackAction(Object object, String message) {
					if (object instanceof Trip) {
						trip = (Trip) object;
						tripHandler.sendEmptyMessage(TRIP_READY);
					}
					else if (object instanceof Exception) {
						Message msg =  new Message();
						msg.obj = object;
						msg.what = ERROR;
						tripHandler.sendMessage(msg);
					}
					return true;
				}
			};
			
			
			// Checks whether this server trip already has a local copy before going online.
			tripId = ((SQLiteTripManager)TripManager.getInstance()).getTripLocalIdByServerId(serverId);
			if (tripId != -1) {
				// Asks whether to use the local copy: Download refetches from the server, Local
				// loads the stored trip, and cancelling finishes the activity.
				new AlertDialog.Builder(getActivity()).setTitle(R.string.trip_downloaded).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.use_downloaded_trip).setNegativeButton(R.string.action_download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Marking the trip as not local makes setupSummaryItem show the purchase
						// button, and clearing tripId keeps updates from reloading the local copy.
						tripIsLocal = false;
						tripId = -1;
						new Thread(new Runnable() {
							public void run() {
								// Get the trip from the server
								OnlineTripManager.getInstance().getTrip(callbackHandler, serverId, false, -1);
							}
						}).start();
					}
				}).setPositiveButton(R.string.local, new DialogInterface.OnClickListener() {
					// The tripId found above stays set, so later updates keep reloading this local
					// copy.
					public void onClick(DialogInterface dialog, int whichButton) {
						// Use the local trip: pull the full trip from the local store
						trip = TripManager.getInstance().getFullTrip(tripId);
						tripHandler.sendEmptyMessage(TRIP_READY);							
					}
				}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						getActivity().finish();						
					}
				}).create().show();
			} else {
				// No local copy exists, so the trip is marked remote and fetched on a worker
				// thread.
				tripIsLocal = false;
				new Thread(new Runnable() {
					public void run() {
						// Get the trip from the server
						OnlineTripManager.getInstance().getTrip(callbackHandler, serverId, false, -1);					
					}
				}).start();
			}
		} else {
			// Dismiss the progress dialog
			((WelvavexBaseActivity)getActivity()).dismissProgressDialog();
		}
	}
	
	/**
	 * Builds the summary card with name, summary text and stats. trip.getActivity() must not be
	 * null, since its name goes into the stats line.
	 */
	protected void setupSummaryItem() {
		UnitFormatter unitFormatter = new UnitFormatter();
		
		LinearLayout summaryContainer = addDetailEntry(getString(R.string.summary).toUpperCase());
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout summaryEntry = (LinearLayout) inflater.inflate(R.layout.summary_item, null);
		
		TextView tripName = (TextView) summaryEntry.findViewById(R.id.tripName); 
		tripName.setText(trip.getName());
		
		TextView tripDesc = (TextView) summaryEntry.findViewById(R.id.tripDesc);
		tripDesc.setText(trip.getSummary());

		TextView tripStats = (TextView) summaryEntry.findViewById(R.id.tripStats);
		tripStats.setText(getString(R.string.distance) + ": " + unitFormatter.getDistanceValue(trip.getTotalDistance()) + " | Activity: " + trip.getActivity().getName());
		
		// Only a trip fetched from the server gets a visible purchase button.
		if (!tripIsLocal) {
			// Show the purchase button
			final Button purchaseButton = (Button) summaryEntry.findViewById(R.id.buttonPurchase);
			purchaseButton.setVisibility(View.VISIBLE);
			purchaseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Disabling the button first stops a second save from a repeated tap, and the
					// toast appears after saveTrip returns.
					purchaseButton.setEnabled(false);
					saveLocalCopyOfTrip();
					((WelvavexBaseActivity) getActivity()).showToast(R.string.trip_saved);
				}
			});
		}

		summaryContainer.addView(summaryEntry);
	}
	
	/**
	 * Marks the trip as owned by the current user, sets flags 11 and 15 and every dirty flag, then
	 * stores it through TripManager. tripIsLocal is left unchanged.
	 */
	public void saveLocalCopyOfTrip() {
		trip.setServerOwnerId((int)ConfigurationManager.userId.get());
		trip.setFlag(11, true);
		
		trip.setDirtyFlags(Integer.MAX_VALUE);
		trip.setFlag(15, true);
		TripManager.getInstance().saveTrip(trip);		
	}
	
	protected void setupDescriptionItem() {
		// Skipped when the description is null or empty; otherwise it is shown as HTML through
		// Html.fromHtml.
		if (trip.getDescription() == null || trip.getDescription().length() == 0) {
			return;
		}
		
		LinearLayout descriptionContainer = addDetailEntry(getString(R.string.description).toUpperCase());
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout descriptionEntry = (LinearLayout) inflater.inflate(R.layout.description_item, null);
		
		TextView descriptionText = (TextView) descriptionEntry.findViewById(R.id.descriptionText); 
		descriptionText.setText(Html.fromHtml(trip.getDescription()));
		descriptionContainer.addView(descriptionEntry);
	}
	
	protected void setupTrailheadItem() {
		// Skipped when there is no trailhead text; the text is shown as a plain TextView in the
		// default text color.
		if (trip.getTrailHead() == null || trip.getTrailHead().length() == 0) {
			return;
		}
		
		LinearLayout trailheadContainer = addDetailEntry(getString(R.string.trailhead).toUpperCase());
		TextView trailheadText = new TextView(getActivity());
		trailheadText.setTextColor(getResources().getColor(R.color.DefaultTextColor));
		trailheadText.setText(trip.getTrailHead());
		trailheadContainer.addView(trailheadText);
	}
	
	protected void setupWaypointsItem() {
		// No section is added when the trip has no points.
		if (trip.getPoints().size() == 0) {
			return;
		}
		
		LinearLayout waypointContainer = addDetailEntry(getString(R.string.waypoints).toUpperCase());
		// Padding is removed so the waypoint rows fill the section.
		waypointContainer.setPadding(0,0,0,0);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < trip.getPoints().size(); i++) {
			// Captured as final so each row's click listener opens the action bar for its own
			// point.
			final PointOfInterest point = (PointOfInterest) trip.getPoints().elementAt(i);
			LinearLayout waypointEntry = (LinearLayout) inflater.inflate(R.layout.list_item_waypoint, null);
			
			// Waypoint name
			TextView waypointName = (TextView) waypointEntry.findViewById(R.id.waypointName); 
			waypointName.setText(point.getName());

			// Waypoint desc
			TextView waypointDesc = (TextView) waypointEntry.findViewById(R.id.waypointDesc);
			waypointDesc.setText(point.getDescription());
			
			waypointEntry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showActionBarForPOI(v, point.getId(), point);
				}
			});
			
			waypointContainer.addView(waypointEntry);
		}
	}
	
	protected void setupTracksItem() {
		UnitFormatter unitFormatter = new UnitFormatter();
		
		// Unlike the other sections, this one is added even when the trip has no tracks, leaving
		// an empty body under the header.
		LinearLayout tracksContainer = addDetailEntry(getString(R.string.tracks).toUpperCase());
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < trip.getTracks().size(); i++) {
			final Track track = (Track) trip.getTracks().elementAt(i);
			
			LinearLayout trackEntry = (LinearLayout) inflater.inflate(R.layout.list_item_track, null);
			
			// Track name
			TextView trackName = (TextView) trackEntry.findViewById(R.id.trackName); 
			trackName.setText(track.getName());
	
			// Track stats
			TextView trackStats = (TextView) trackEntry.findViewById(R.id.trackStats);
			// For a track with 42 positions this reads "Distance: " plus the formatted distance,
			// then " | Points: 42".
			trackStats.setText("Distance: " + unitFormatter.getDistanceValue(track.getDistance()) + " | Points: " + track.getPositions().size());
			
			// Show the start and end actions for the track
			trackEntry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					showActionBarForTrack(arg0, track.getId(), track);
				}
			});
			
			tracksContainer.addView(trackEntry);
		}
	}
	
	/**
	 * Empty hook, last in the section order, for subclasses to add a section.
	 */
	protected void setupMoreInfoItem() {
	}
	
	protected void setupMediaItem() {
		// Skipped when the trip has no media.
		if (trip.getMediaCount() == 0) {
			return;
		}
		
		LinearLayout mediaContainer = addDetailEntry(getString(R.string.media).toUpperCase());
		mediaContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		TripMediaFragment tripMediaFragment = new TripMediaFragment();
		// The media fragment is added without a container view; it gets the section body through
		// setMediaContainer instead.
		fragmentTransaction.add(tripMediaFragment, "tripMediaFragment");
		// A commit is carried out later on the main thread, so the setters below run before the
		// media fragment's own lifecycle starts.
		fragmentTransaction.commitAllowingStateLoss();
		
		tripMediaFragment.setMaxDownloadedMediaDisplayed(getMaxMediaToDownload());
		tripMediaFragment.setTrip(trip);
		tripMediaFragment.setMediaContainer(mediaContainer);
	}
	
	protected int getMaxMediaToDownload() {
		return MAX_DOWNLOADED_MEDIA_DISPLAYED;
	}
	
	/**
	 * Inflates a header and body pair, appends it to detail_content and returns the body for the
	 * caller to fill. detail_content must be present, because this method does not check it for
	 * null.
	 */
	protected LinearLayout addDetailEntry(String title) {
		final LinearLayout detailsContent = (LinearLayout) getActivity().findViewById(R.id.detail_content);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout detailEntry = (LinearLayout) inflater.inflate(R.layout.trip_detail_item, null);
		final LinearLayout collapsableContent = (LinearLayout) detailEntry.findViewById(R.id.entry_content);
		ToggleButton expandButton = (ToggleButton) detailEntry.findViewById(R.id.entry_title); 
		// The toggle sets the same title for on and off, so the header text stays fixed while the
		// body is shown or hidden.
		if (expandButton != null) {
			expandButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Each tap flips the body between GONE and VISIBLE; a visible body becomes
					// GONE.
					collapsableContent.setVisibility(collapsableContent.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				}
			});
	
			// Add detail item section header
			expandButton.setText(title);
			expandButton.setTextOff(title);
			expandButton.setTextOn(title);
		}
		
		detailsContent.addView(detailEntry);
		
		return collapsableContent;
	}
	
	protected void showActionBarForTrack(View anchorView, int trackId, Track track) {
		// The popup is anchored to the tapped row and filled by addActionItemsForTracks before it
		// is shown.
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItemsForTracks(actionBar, trackId, track);
		actionBar.show(anchorView);
	}
	
	
	protected void showActionBarForPOI(View anchorView, int poiId, PointOfInterest poi) {
		// Same as the track popup, filled by addActionItemsForPOIs.
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItemsForPOIs(actionBar, poiId, poi);
		actionBar.show(anchorView);
	}
	
	/**
	 * Adds two items, go to start (first position) and go to end (last position), both going
	 * through setCurrentWaypointLocation.
	 */
	protected void addActionItemsForTracks(PopupActionBar actionBar, int trackId, final Track track) {
		// Start of Track
		ActionBarItem item = new ActionBarItem(R.drawable.icon_point_goto_start, (showQuickActionLabels ? getString(R.string.action_goto_start) : null), new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				// An empty track gets a toast instead of a waypoint, and the bar is still
				// dismissed.
				if (track.getPositions().size() == 0) {
					Toast.makeText(getActivity(), "There are no waypoints to follow in this track.", Toast.LENGTH_SHORT).show();
				} else {
					GpsPosition startPoint = (GpsPosition)track.getPositions().firstElement();
					// A position without a GPS fix sets no waypoint and shows no toast; the bar is
					// only dismissed.
					if (startPoint.hasPositionData()) {
						getOutdoorsActivity().setCurrentWaypointLocation(getString(R.string.start), 0, startPoint.getGpsFixData().getLatitude(), startPoint.getGpsFixData().getLongitude());
						Toast.makeText(getActivity(), R.string.wpt_set, Toast.LENGTH_SHORT).show();
					}					
				}
				actionBar.dismiss();
			}
		});

		actionBar.addActionItem(item);

		// End of Track
		item = new ActionBarItem(R.drawable.icon_point_goto_end, (showQuickActionLabels ? getString(R.string.action_goto_end) : null), new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				if (track.getPositions().size() == 0) {
					Toast.makeText(getActivity(), "There are no waypoints to follow in this track.", Toast.LENGTH_SHORT).show();
				} else {
					// Mirrors the start item but uses the last recorded position, labelled with
					// the stop string.
					GpsPosition endPoint = (GpsPosition)track.getPositions().lastElement();
					if (endPoint.hasPositionData()) {
						getOutdoorsActivity().setCurrentWaypointLocation(getString(R.string.stop), 0, endPoint.getGpsFixData().getLatitude(), endPoint.getGpsFixData().getLongitude());
						Toast.makeText(getActivity(), R.string.wpt_set, Toast.LENGTH_SHORT).show();
					}					
				}
				actionBar.dismiss();
			}
		});

		actionBar.addActionItem(item);
	}
	
	/**
	 * Adds a view item and a go-to item. The location text is formatted once, when the bar is
	 * built, using the configured format and datum.
	 */
	protected void addActionItemsForPOIs(PopupActionBar actionBar, int poiId, final PointOfInterest poi) {

		GeodeticCoordinate wptLocation = new GeodeticCoordinate(poi.getLatitude(), poi.getLongitude());
		final String locationString = wptLocation.formatLocation((int) ConfigurationManager.locationFormat.get(), Datum.fromName(ConfigurationManager.datum.get()), ", ");
		// A description "Spring" gives "\n\nSpring" after the coordinates; a null description adds
		// nothing, so the dialog shows only the coordinates.
		final String s1 = poi.getDescription() == null ? "" : "\n\n" + poi.getDescription();
		
		ActionBarItem item = new ActionBarItem(R.drawable.icon_trip_view, (showQuickActionLabels ? getString(R.string.action_view) : null), new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				new AlertDialog.Builder(getActivity()).setTitle(poi.getName()).setMessage(locationString + s1).show();				
			}
		});

		actionBar.addActionItem(item);

		item = new ActionBarItem(R.drawable.icon_point_goto, (showQuickActionLabels ? getString(R.string.action_goto) : null), new ActionBarItem.ItemAction() {
			public void action(PopupActionBar actionBar) {
				// Sets the point itself as the current waypoint, then closes the bar.
				Toast.makeText(getActivity(), R.string.wpt_set, Toast.LENGTH_SHORT).show();
				getOutdoorsActivity().setCurrentWaypointLocation(poi);
				actionBar.dismiss();
			}
		});

		actionBar.addActionItem(item);
	}
}
