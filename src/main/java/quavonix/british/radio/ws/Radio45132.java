/*
 * Runs a playlist screen for radio streams and audio tracks. It shows the tracks in a RecyclerView
 * through PlaylistAdapter and drives playback by binding to AudioService and sending it start
 * intents. For downloads it works with AudioCacheService, calling it directly when a reference is
 * held and otherwise starting it with intents. The playlist is either built straight from
 * string-array resources or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Radio45132_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * service and registers three receivers that onStop releases; state, position and now-playing
 * broadcasts then update the play, pause, time and title views. Item context menus set ringtones
 * through SetRingtoneService after a chain of permission checks, share text, fetch track info into
 * dialogs, and manage cached copies.
 */
package quavonix.british.radio.ws;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio45132 extends AndromoActivity
    implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
	{
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	private static boolean flagEnabled = true;

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	/**
	 * Return true if this activity has a parent.
	 *
	 * @return true if this activity has a parent
	 */
	@Override
	protected boolean isParentReachable()
		{
		return helper.isReachable(this, "material");
		}

	/**
	 * Return an array containing all of the classes this activity might
	 * use as a parent.
	 *
	 * @return an array containing all the activity's possible parents
	 */
	@Override
	public String[] getParentClassNamesArray()
		{
		// The candidate parent class names come from a string-array resource rather than from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio45132_activity_title); }

	@Override
	protected void setContentView()
		{
		// Supplies the layout holding the views this class later finds by id, such as recycler,
		// music_controls, track_title, time_current and the play, pause and stop buttons.
		setContentView(R.layout.audio_main);
		}

	// ===================================================
	// RINGTONE AND SHARE CONTEXT MENU SUPPORT:
	// ===================================================

	private int pendingPermissionCode = -1;
	/**
	 * Together with pendingPermissionCode, records which sound action (1 ringtone, 2 notification,
	 * 3 alarm) and which playlist position are waiting for a permission answer. A value of -1 in
	 * either means nothing is pending, and every dismissal or permission result resets both.
	 */
	private int pendingPermissionArg = -1;

	/**
	 * Starts at -1 as an unset marker. onCreate replaces it with AppText.getDefaultResId, and the
	 * value is later passed to AppText.getText to build fallback share text.
	 */
	int themeColorCache = -1;

	/**
	 * These flags gate which entries onCreateContextMenu adds and which groups
	 * onContextItemSelected acts on. With these values, share is the only one of the four
	 * sound-and-share entries offered.
	 */
	private boolean	ringtoneAllowed	 = false;
	private boolean	notificationAllowed = false;
	private boolean	alarmAllowed	 = false;
	private boolean	shareAllowed	 = true;
	/**
	 * Read by onCreateOptionsMenu to either pin the share action to the toolbar or remove it from
	 * the menu.
	 */
	private boolean shareVisible = true;

	// ===================================================
	// PLAYLIST CACHING SUPPORT:
	// ===================================================

	private boolean playlistExpandable;

	// ===================================================
	// TRACK INFO SUPPORT:
	// ===================================================

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the two managed dialogs: the progress dialog shown while metadata is fetched, and
	 * the track info dialog that replaces it.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState, reapplied by a
	 * posted scrollTo once the description is shown, and reset to 0 for each new fetch.
	 */
	int trackInfoScrollY;

	/**
	 * True while the track info dialog should show content. onPrepareDialog fills the views only
	 * when it is set, and the OK button or a cancel clears it.
	 */
	boolean	showingTrackInfo;

	/**
	 * Text shown in the track info dialog. applyTrackInfo or the file metadata listener fills
	 * these, and they survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Compared against a stream uri by hasNewHtml. When the two match, the live stream status
	 * fetch is skipped and an empty result is shown. Declared volatile so a value written on one
	 * thread is seen on another.
	 */
	volatile String	lastBadHtml;

	/**
	 * The item whose info is being fetched. A non-null value means a fetch is in progress, which
	 * is why onSaveInstanceState keeps it and onCreate treats a restored one as an ongoing
	 * request.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. It is kept so that cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	ShoutcastTreeTask currentTask;
	/**
	 * Inflated once per dialog creation in onCreateDialog, then reused by onPrepareDialog and
	 * onSaveInstanceState to reach the dialog's child views.
	 */
	private View trackInfoView;

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if (!"quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				"quavonix.british.radio.ws.SetRingtoneService.ERROR".equals(action);
				}
			}
		}

	/**
	 * Builds the event name from the lowercased activity type, giving "radio_event".
	 */
	private static String getAnalyticsEvent()
		{
		return "Radio".toLowerCase() + "_event";
		}

	/**
	 * Maps a RingtoneManager type to its user-facing name for toasts. Any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException, so callers must pass one of
	 * those three.
	 */
	private String getRingtoneTypeName(int type)
		{
		int id;
		switch (type)
			{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				if (type == RingtoneManager.TYPE_ALARM)
					{
					id = R.string.alarm_sound;
					}
				else
					{
					throw new IllegalArgumentException("Invalid type: " + type);
					}
			}
		return getString(id);
		}

	/**
	 * Reports whether the device has a phone radio. A missing TelephonyManager counts as having
	 * telephony, so only a manager that reports PHONE_TYPE_NONE hides the ringtone entry and
	 * blocks setting a ringtone.
	 */
	private boolean hasTelephony()
		{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	/**
	 * Runs a chain of checks, each ending with a long toast and an early return on failure:
	 * external storage mounted, a playlist present, an item at the position, not a live stream,
	 * and telephony when the type is a ringtone. Only then are the item, the playlist folder and
	 * the type handed to SetRingtoneService, which does the copying and setting away from this
	 * activity.
	 */
	private void setRingtoneFromItem(int position, int type)
		{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			CharSequence text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
			return;
			}

		AudioItem item = null;
		if (playlist != null)
			{
			// An out-of-range position leaves item null and falls into the error toast below.
			if (playlist.isValidIndex(position))
				{
				item = playlist.getItem(position);
				}
			if (item == null)
				{
				CharSequence text = getString(R.string.error_could_not_get_selected_item);
				Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
				toast.show();
				return;
				}
			}
		else
			{
			CharSequence text = getString(R.string.error_no_playlist);
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
			return;
			}

		if (item.type.isLiveStream())
			{
			CharSequence text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
			return;
			}
		// Notification and alarm sounds are allowed without telephony; only ringtones need it.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
			{
			CharSequence text = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
			return;
			}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
		}

	/**
	 * Before API 23 the write-settings permission is granted at install, so the runtime check runs
	 * only on API 23 and up.
	 */
	private boolean canWriteSettings()
		{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23)
			{
			result = Settings.System.canWrite(this);
			}
		return result;
		}

	/**
	 * Stores the pending action, then asks the user to open the system write-settings screen for
	 * this package. The result returns to onActivityResult with request code 50, which carries on
	 * with requestRingtonePermission. Declining or cancelling clears the pending pair, so a later
	 * result does nothing.
	 */
	private void requestWriteSettingsPermission(int code, int itemIndex)
		{
		pendingPermissionCode = code;
		pendingPermissionArg = itemIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:quavonix.british.radio.ws"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE: // fall through
							default:
								pendingPermissionCode = -1;
								pendingPermissionArg = -1;
								break;
							}
						}
					},
				new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						pendingPermissionCode = -1;
						pendingPermissionArg = -1;
						}
					}
				);
		}

	/**
	 * Second step of the chain, which needs WRITE_EXTERNAL_STORAGE. If the permission is held, the
	 * action runs at once. Otherwise a rationale dialog comes first when the platform says one is
	 * due, or the request is made directly. The request code is the action code 1, 2 or 3, so
	 * onRequestPermissionsResult can map it back to a ringtone type and read the position from
	 * pendingPermissionArg.
	 */
	private void requestRingtonePermission(int code, int arg)
		{
		pendingPermissionCode = code;
		pendingPermissionArg = arg;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{
								switch (which)
									{
									case DialogInterface.BUTTON_POSITIVE:
										// Reads pendingPermissionCode rather than code because
										// this listener runs later, after the user answers the
										// dialog.
										ActivityCompat.requestPermissions(Radio45132.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode
												);
										break;
									case DialogInterface.BUTTON_NEGATIVE: // fall through
									default:
										pendingPermissionCode = -1;
										pendingPermissionArg = -1;
										break;
									}
								}
							},
						new DialogInterface.OnCancelListener()
							{
							@Override
							public void onCancel(DialogInterface dialog)
								{
								pendingPermissionCode = -1;
								pendingPermissionArg = -1;
								}
							}
						);
				}
			else
				{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code
						);
				}
			}
		else
			{
			// The permission is already held, so the code maps straight to a ringtone type. A code
			// outside 1 to 3 does nothing, but the pending state is still cleared.
			switch (code)
				{
				case 1:
					setRingtoneFromItem(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(arg, RingtoneManager.TYPE_ALARM);
					break;
				}
			pendingPermissionCode = -1;
			pendingPermissionArg = -1;
			}
		}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The cancel
	 * listener covers back presses and outside taps, which reach neither button.
	 */
	private void showPermissionDialog(String msg,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
		{
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
		}

	/**
	 * Reuses one Toast, so repeated messages replace the visible text instead of queuing several
	 * toasts. Null or empty text shows nothing.
	 */
	private void showToast(String text)
		{
		if (text != null && text.length() > 0)
			{
			if (toast == null)
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			if (toast != null)
				{
				toast.setText(text);
				toast.show();
				}
			}
		}

	/**
	 * Builds the long-press menu for the row at itemId. Every entry carries the row position as
	 * its item id and the action as its group id, and onContextItemSelected reads both back. An
	 * invalid position or a missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemId)
		{
		if (playlist != null && playlist.isValidIndex(itemId))
			{
			AudioItem item = playlist.getItem(itemId);
			if (item != null)
				{
				menu.setHeaderTitle(item.title);
				// The track info entry is offered only when the item exists; otherwise the header
				// falls back to a generic title.
				menu.add(GROUP_ID_SHOW_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
				}
			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			// The ringtone entry also requires telephony, matching the check in
			// setRingtoneFromItem.
			if (ringtoneAllowed && hasTelephony())
				{
				menu.add(GROUP_ID_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
				}
			if (notificationAllowed)
				{
				menu.add(GROUP_ID_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
				}
			if (alarmAllowed)
				{
				menu.add(GROUP_ID_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
				}
			if (shareAllowed)
				{
				menu.add(GROUP_ID_SHARE, itemId, 0, R.string.audio_context_menu_share);
				}
			}
		}

	/**
	 * Dispatches on the group id, with the item id as the playlist position. Items with id -1 go
	 * to the superclass unchanged, as do unknown groups. Handled groups return true, including
	 * cases where preconditions fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		final int itemId = item.getItemId();
		if (itemId == -1)
			{
			return super.onContextItemSelected(item);
			}

		int groupId = item.getGroupId();
		// Stores the item, then shows the progress dialog. onPrepareDialog for that dialog starts
		// the fetch from trackInfoItem, so the item must be set before showDialog.
		if (groupId == GROUP_ID_SHOW_TRACK_INFO)
			{
			if (playlist != null)
				{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
					{
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			return true;
			}

		Intent shareIntent = null;

		switch (groupId)
			{
			// Each sound group first needs the system write-settings permission and then the
			// storage permission. The code 1, 2 or 3 travels through both steps to pick the
			// ringtone type at the end.
			case GROUP_ID_RINGTONE:
				if (ringtoneAllowed)
					{
					if (canWriteSettings())
						{
						requestRingtonePermission(1, itemId);
						}
					else
						{
						requestWriteSettingsPermission(1, itemId);
						}
					}
				break;
			case GROUP_ID_NOTIFICATION:
				if (notificationAllowed)
					{
					if (canWriteSettings())
						{
						requestRingtonePermission(2, itemId);
						}
					else
						{
						requestWriteSettingsPermission(2, itemId);
						}
					}
				break;
			case GROUP_ID_ALARM:
				if (alarmAllowed)
					{
					if (canWriteSettings())
						{
						requestRingtonePermission(3, itemId);
						}
					else
						{
						requestWriteSettingsPermission(3, itemId);
						}
					}
				break;
			case GROUP_ID_SHARE:
				if (shareAllowed)
					{
					if (playlist != null)
						{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
							{
							String text = describeItem(audioItem);
							// An empty description falls back to a generic listening message built
							// from AppText.
							if (text.length() == 0)
								{
								text = getString(R.string.listening_to, AppText.getText(this, themeColorCache));
								}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
						else
							{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
					else
						{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					if (shareIntent != null)
						{
						this.startActivity(shareIntent);
						}
					}
				break;
			// Queues a download whose completion fires a PendingIntent that starts AudioService
			// playing this track. That intent also carries a second PendingIntent, which sends the
			// playlist manager a load request for Radio45132_playlist.json. Live streams and items
			// that are not cacheable are skipped.
			case GROUP_ID_DOWNLOAD_AND_PLAY:
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
						// The platform treats PendingIntents with equal intents and request codes
						// as the same one, so the play intent and the load intent each take their
						// own code from RequestCodes.next.
						int requestCode = RequestCodes.next();

						Playlist playlistRef = playlist;
						String text = audioItem.title;

						Intent intent = new Intent("quavonix.british.radio.ws.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", itemId);
						intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
						if (playlistRef != null)
							{
							intent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_ID", playlistRef.id);
							}
						intent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio45132_PlaylistManager.getActionPrefix());
						if (text != null && !text.isEmpty())
							{
							intent.putExtra("quavonix.british.radio.ws.extra.TITLE", text);
							}
						Intent loadIntent = Radio45132_PlaylistManager.createLoadIntent(this, "Radio45132_playlist.json");
						intent.putExtra("quavonix.british.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null)
							{
							// With a held cache service the download is queued directly. Otherwise
							// an explicit DOWNLOAD intent carrying the same uri and autoplay
							// PendingIntent starts AudioCacheService.
							if (audioCacheService != null)
								{
								audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
								}
							else
								{
								Intent downloadIntent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", true);
								downloadIntent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
								}
							}
						else
							{
							// A null PendingIntent means playback could not be scheduled, so the
							// user is told and the download is not started.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
							}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						}
					}
				break;
			// Uses the same eligibility rules as download-and-play, but without autoplay.
			case GROUP_ID_DOWNLOAD_LOCAL:
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
						// A held cache service downloads directly; otherwise the same request goes
						// out as a DOWNLOAD intent with autoplay off.
						if (audioCacheService != null)
							{
							audioCacheService.download(audioItem.uri);
							return true;
							}
						Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
						intent.putExtra("quavonix.british.radio.ws.extra.AUTOPLAY", false);
						startService(intent);
						return true;
						}
					}
				break;
			// Cancelling needs a held cache service. Without one, or without the item, the group
			// still returns true after doing nothing.
			case GROUP_ID_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
					{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
						}
					}
				break;
			// Plain and cached play share one path through playTrack.
			case GROUP_ID_PLAY_ONE:
			case GROUP_ID_PLAY_ONE_CACHED:
				playTrack(itemId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Acts only when the service is playing this playlist and the row is its current
			// track, so a row's pause entry cannot pause a different track.
			case GROUP_ID_PAUSE_ONE:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
					}
				break;
			case GROUP_ID_STOP_ONE:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
					}
				break;
			// For the current track, the player seeks to 0 and the stored progress is cleared. For
			// any other row, only the stored progress in the cache service is cleared. The list is
			// redrawn only if something changed.
			case GROUP_ID_RESET_PROGRESS:
				if (audioService != null && playlist != null)
					{
					boolean changeDisplayed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							{
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
							}
						changeDisplayed = true;
						}
					else if (audioCacheService != null)
						{
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						changeDisplayed = true;
						}
					if (changeDisplayed)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							}
						}
					}
				break;
			// Deletes the cached copy directly through a held cache service, otherwise through a
			// DELETE intent to AudioCacheService.
			case GROUP_ID_DELETE_LOCAL:
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						{
						if (audioCacheService != null)
							{
							audioCacheService.deleteCached(audioItem.uri);
							return true;
							}
						Intent intent = new Intent("quavonix.british.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("quavonix.british.radio.ws.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
						}
					}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		return true;
		}

	/**
	 * Builds managed dialogs once per id. showDialog reuses them afterwards and onPrepareDialog
	 * refreshes their content, while removeDialog forces a rebuild on the next show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog;
		switch (id)
			{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState must reach its
				// child views later.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
							{
							showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dialog)
							{
							showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate progress shown during a metadata fetch. Cancelling it stops the
				// running task and removes the dialog, so the next request creates a fresh one. If
				// no task is running, the cancel only dismisses it.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						if (currentTask != null)
							{
							currentTask.cancel(true);
							currentTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
			}
		return dialog;
		}

	/**
	 * Runs before each showDialog. For the track info dialog, it copies the trackInfo fields into
	 * the views. For the progress dialog, it starts the fetch for trackInfoItem, so showing that
	 * dialog is what triggers the network or asset read.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
			{
			if (showingTrackInfo && trackInfoView != null)
				{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					{
					String text = trackInfoTitle;
					// A null or empty title shows a placeholder instead of a blank line.
					if (text == null || text.length() <= 0)
						{
						text = getString(R.string.track_has_no_title);
						}
					titleText.setText(text);
					}
				// Each optional section (artist, album, year, stream status, description) has a
				// heading, a divider and a text view. All three are shown when the value is
				// non-empty and hidden together otherwise.
				View headingRow = trackInfoView.findViewById(R.id.artist_heading);
				View lineRow = trackInfoView.findViewById(R.id.artist_line);
				TextView contentText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (headingRow != null)
						{
						headingRow.setVisibility(View.VISIBLE);
						}
					if (lineRow != null)
						{
						lineRow.setVisibility(View.VISIBLE);
						}
					if (contentText != null)
						{
						contentText.setText(trackInfoArtist);
						contentText.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (headingRow != null)
						{
						headingRow.setVisibility(View.GONE);
						}
					if (lineRow != null)
						{
						lineRow.setVisibility(View.GONE);
						}
					if (contentText != null)
						{
						contentText.setVisibility(View.GONE);
						}
					}
				headingRow = trackInfoView.findViewById(R.id.album_heading);
				lineRow = trackInfoView.findViewById(R.id.album_line);
				contentText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (headingRow != null)
						{
						headingRow.setVisibility(View.VISIBLE);
						}
					if (lineRow != null)
						{
						lineRow.setVisibility(View.VISIBLE);
						}
					if (contentText != null)
						{
						contentText.setText(trackInfoAlbum);
						contentText.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (headingRow != null)
						{
						headingRow.setVisibility(View.GONE);
						}
					if (lineRow != null)
						{
						lineRow.setVisibility(View.GONE);
						}
					if (contentText != null)
						{
						contentText.setVisibility(View.GONE);
						}
					}
				headingRow = trackInfoView.findViewById(R.id.year_heading);
				lineRow = trackInfoView.findViewById(R.id.year_line);
				contentText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (headingRow != null)
						{
						headingRow.setVisibility(View.VISIBLE);
						}
					if (lineRow != null)
						{
						lineRow.setVisibility(View.VISIBLE);
						}
					if (contentText != null)
						{
						contentText.setText(trackInfoYear);
						contentText.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (headingRow != null)
						{
						headingRow.setVisibility(View.GONE);
						}
					if (lineRow != null)
						{
						lineRow.setVisibility(View.GONE);
						}
					if (contentText != null)
						{
						contentText.setVisibility(View.GONE);
						}
					}
				headingRow = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineRow = trackInfoView.findViewById(R.id.shoutcast_line);
				contentText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (headingRow != null)
						{
						headingRow.setVisibility(View.VISIBLE);
						}
					if (lineRow != null)
						{
						lineRow.setVisibility(View.VISIBLE);
						}
					if (contentText != null)
						{
						contentText.setText(trackInfoShoutcast);
						contentText.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (headingRow != null)
						{
						headingRow.setVisibility(View.GONE);
						}
					if (lineRow != null)
						{
						lineRow.setVisibility(View.GONE);
						}
					if (contentText != null)
						{
						contentText.setVisibility(View.GONE);
						}
					}
				headingRow = trackInfoView.findViewById(R.id.description_heading);
				lineRow = trackInfoView.findViewById(R.id.description_line);
				contentText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (headingRow != null)
						{
						headingRow.setVisibility(View.VISIBLE);
						}
					if (lineRow != null)
						{
						lineRow.setVisibility(View.VISIBLE);
						}
					if (contentText != null)
						{
						contentText.setText(trackInfoDescription);
						contentText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout has measured the new
						// description text. It restores the position saved across recreation,
						// which is 0 for a fresh fetch.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							{
							scrollView.post(new Runnable()
							{
							@Override
							public void run()
								{
								scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
							}
						}
					}
				else
					{
					if (headingRow != null)
						{
						headingRow.setVisibility(View.GONE);
						}
					if (lineRow != null)
						{
						lineRow.setVisibility(View.GONE);
						}
					if (contentText != null)
						{
						contentText.setVisibility(View.GONE);
						}
					}
				}
			}
		else if (id == DIALOG_GETTING_TRACK_INFO)
			{
			// Copied to a final local so the listeners below keep this item even after
			// trackInfoItem is cleared.
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null)
				{
				// Live streams fetch server status through the stream metadata task unless
				// hasNewHtml rejects the uri. In that case, info is shown at once with an empty
				// result.
				if (audioItem.type.isLiveStream())
					{
					if (hasNewHtml(audioItem.uri))
						{
						trackInfoItem = audioItem;
						ShoutcastMetadataTask.Listener listener = new ShoutcastMetadataTask.Listener()
							{
							public void onMetadataLoaded(DownloadResult result)
								{
								showTrackInfo(audioItem, result);
								}
							};
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
						currentTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
						}
					showTrackInfo(audioItem, DownloadResult.empty());
					return;
					}

				// Files get tag metadata. The listener first calls showTrackInfo, then posts the
				// tag values and shows the dialog again. Both are posted to the same handler, so
				// the applyTrackInfo runnable runs first and the tag values then overwrite the
				// empty artist, album and year it set. The title is replaced only by a non-empty
				// tag title.
				trackInfoItem = audioItem;
				ShoutcastTreeTask.Listener listener = new ShoutcastTreeTask.Listener()
					{
					public void onMetadataLoaded(final String title, final String album, final String artist, final String year)
						{
						showTrackInfo(audioItem, DownloadResult.empty());
						handler.post(new Runnable()
							{
							@Override
							public void run()
								{
								if (title != null && title.length() > 0)
									{
									trackInfoTitle = title;
									}
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
				// Assets resolve against the playlist folder when one is set. For example, folder
				// "music" and uri "a.mp3" give "music/a.mp3".
				if (audioItem.isAsset())
					{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					currentTask = task;
					try
						{
						String path = audioItem.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						if (assetFolder != null && !"".equals(assetFolder))
							{
							path = assetFolder + "/" + path;
							}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
						}
					catch (IOException exc)
						{
						exc.printStackTrace();
						currentTask = null;
						trackInfoItem = null;
						if (handler != null)
							{
							handler.post(new Runnable()
								{
								@Override
								public void run()
									{
									showTrackInfo(audioItem, DownloadResult.empty());
									}
								});
							}
						return;
						}
					}
				// Any other item is read remotely from its uri.
				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				currentTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
				}

			// No item to fetch, so the progress dialog is removed in a later handler pass instead
			// of being left on screen.
			if (handler != null)
				{
				handler.post(new Runnable()
					{
					@Override
					public void run()
						{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}

	/**
	 * Ends a fetch. The task and pending item are cleared at once. Then, in a runnable posted to
	 * the activity's handler, the progress dialog is removed, the result is applied, the scroll
	 * resets and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
		{
		currentTask = null;
		trackInfoItem = null;
		if (handler != null)
			{
			handler.post(new Runnable()
				{
				@Override
				public void run()
					{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(audioItem.uri);
					}
				});
			}
		}

	/**
	 * Fills the track info fields from an item and an optional status result. The result is
	 * compared by reference against DownloadResult.empty(). Artist, album and year are always
	 * cleared here; the file metadata listener sets them afterwards.
	 */
	private void applyTrackInfo(AudioItem audioItem, DownloadResult result)
		{
		String online;
		if (result != null && result != DownloadResult.empty())
			{
			String newline = System.getProperty("line.separator");
			// With a song title, it goes below the item title after a blank line. For example,
			// "Station" and "Song" give "Station", two line separators, then "Song".
			if (result.getSongTitle().length() > 0)
				{
				trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
				}
			else
				{
				trackInfoTitle = audioItem.title;
				}
			// A status of 0 reads as offline and any other value as online. The listener counts,
			// peak, maximum and bitrate follow on separate lines.
			online = getString(result.status != 0
				? R.string.metadata_status_online
				: R.string.metadata_status_offline)
				+ newline
				+ getString(R.string.metadata_current_listeners,
					result.currentListeners,
					result.uniqueListeners)
				+ newline
				+ getString(R.string.metadata_peak_listeners, result.peakListeners)
				+ newline
				+ getString(R.string.metadata_max_listeners, result.maxListeners)
				+ newline
				+ getString(R.string.metadata_bitrate, result.bitrate);
			}
		else
			{
			trackInfoTitle = audioItem.title;
			online = "";
			}

		trackInfoShoutcast = online;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
		}

	/**
	 * Returns false for null or for the uri stored in lastBadHtml; any other uri counts as new.
	 */
	boolean hasNewHtml(String source)
		{
		return source != null && !source.equals(lastBadHtml);
		}

	/**
	 * Builds share text from the title, followed by the non-empty artist, album and year in
	 * parentheses joined by commas, then the uri when it is shareable. For example, title "Song",
	 * artist "A", no album and year "1999" give "Song (A, 1999)". Without a title, the uri alone
	 * is used. The result is always wrapped in the listening_to string, even when the details stay
	 * empty.
	 */
	private String describeItem(AudioItem item)
		{
		String details = "";
		if (item != null)
			{
			String title = item.title;
			if (title != null && title.length() > 0)
				{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
					{
					title += " (";
					if (hasArtist)
						{
						title += artist;
						if (hasAlbum)
							{
							title += ", " + album;
							if (hasYear)
								{
								title += ", " + year;
								}
							}
						else if (hasYear)
							{
							title += ", " + year;
							}
						}
					else if (hasAlbum)
						{
						title += album;
						if (hasYear)
							{
							title += ", " + year;
							}
						}
					else if (hasYear)
						{
						title += year;
						}
					title += ")";
					}
				if (item.hasShareableUri())
					{
					if (title.length() > 0)
						{
						title += " ";
						}
					title += item.uri;
					}
				details = title;
				}
			else
				{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					{
					details = item.uri;
					}
				}
			}
		return getString(R.string.listening_to, details);
		}

	/**
	 * Group ids tag context menu entries by action. They must stay distinct because
	 * onContextItemSelected switches on them.
	 */
	protected static final int GROUP_ID_RINGTONE = 1;
	protected static final int GROUP_ID_NOTIFICATION = 2;
	protected static final int GROUP_ID_ALARM = 3;
	protected static final int GROUP_ID_SHARE = 4;
	protected static final int GROUP_ID_SHOW_TRACK_INFO = 6;
	protected static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	protected static final int GROUP_ID_DOWNLOAD_LOCAL = 12;
	protected static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
	protected static final int GROUP_ID_PLAY_ONE = 14;
	protected static final int GROUP_ID_PLAY_ONE_CACHED = 15;
	protected static final int GROUP_ID_PAUSE_ONE = 16;
	protected static final int GROUP_ID_STOP_ONE = 17;
	protected static final int GROUP_ID_RESET_PROGRESS = 18;
	protected static final int GROUP_ID_DELETE_LOCAL = 19;

	// ===================================================
	// ACTIVITY LIFECYLE METHODS:
	// ===================================================

	protected RecyclerView recyclerView;
	/**
	 * Used to read the first fully visible row on pause and to scroll back to it in setupAdapter.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * autoPlayTrack comes from the AutoPlayTrack extra on a fresh launch and is played once both
	 * the service and the playlist exist; -1 means none. autoPlayPending plays track 0 instead,
	 * and onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Set when the activity hands over a non-configuration instance, and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Records a refresh spinner requested before the menu item existed, so onCreateOptionsMenu can
	 * start it. It is saved across recreation.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item. It becomes true only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	private MenuItem refreshMenuItem;

	/**
	 * Sets up views, restores dialog and menu state, then obtains a playlist. An expandable one
	 * goes through the playlist manager and arrives later by broadcast, while a fixed one is built
	 * from resources and shown at once. If the manager is already loading or expanding, no new
	 * request is made and its broadcast delivers the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio45132_activity_title);

		final ViewStub playerView = (ViewStub)findViewById(R.id.music_controls);
		if (playerView != null)
			{
			playerView.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id set in their own layout.
			playerView.setInflatedId(View.NO_ID);
			// A null from inflate hides the stub area instead of leaving empty space.
			if (playerView.inflate() == null)
				{
				playerView.setVisibility(View.GONE);
				}
			}
		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if (playButton != null)
			{
			playButton.setOnClickListener(this);
			}
		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			pauseButton.setOnClickListener(this);
			}
		if (stopButton == null)
			{
			stopButton = (ImageButton)findViewById(R.id.stop);
			}
		if (stopButton != null)
			{
			stopButton.setOnClickListener(this);
			}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not resize the list itself, which lets RecyclerView skip some layout
		// passes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColorCache == -1)
			{
			themeColorCache = AppText.getDefaultResId(this);
			}

		boolean restoredGettingTrackInfo = false;
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key name here must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means the fetch was interrupted by recreation.
			if (trackInfoItem != null)
				{
				restoredGettingTrackInfo = true;
				}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				{
				setTrackTitle(statusText);
				}

			// Restore options menu
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		Intent intent = getIntent();
		// Only a fresh launch reads the autoplay track, so a rotation does not play it again.
		if (intent != null && savedInstanceState == null)
			{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
			}
		autoPlayPending = false;

		if (!Radio45132_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio45132_track_types,
				R.array.Radio45132_track_files);

			if (playlistExpandable)
				{
				needRefreshAction = true;

				// Load, and then expand if necessary:
				boolean skipLoading = showingTrackInfo || restoredGettingTrackInfo;
				long maxAgeMillis = skipLoading ? 0 : 24 * 60 * 60 * 1000; // Max one day
				loadPlaylist(maxAgeMillis);
				}
			else
				{
				// Fixed playlist built from the four parallel string arrays of files, titles,
				// descriptions and types, with repeat off. getPlaylistMode yields SEQUENTIAL here,
				// since neither a playlist nor a service exists yet in a new instance.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio45132/radio_playlist_306227_271569_45132";
				Playlist.PlaylistExpander resources = builder.fromResources(this,
						R.array.Radio45132_track_files,
						R.array.Radio45132_track_titles,
						R.array.Radio45132_track_descriptions,
						R.array.Radio45132_track_types);
				resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.ownerClassName = getClass().getName();

				playlist = resources.build();
				setupAdapter();
				}
			}
		else
			{
			// On recreation the saved flags already hold these values, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio45132_track_types,
					R.array.Radio45132_track_files);
				needRefreshAction = playlistExpandable;
				}
			if (Radio45132_PlaylistManager.isExpanding(this))
				{
				showRefreshAction();
				}
			}

		// We want the volume buttons to change music volume by default,
		// even if the music isn't playing at the moment:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			{
			// Records the rotation this instance started with.
			lastRotation = display.getRotation();
			}
		// Passing -1 makes applyToolbarColors take the text colour from the toolbar theme.
		applyToolbarColors(-1);
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		}

	@Override
	protected void onDestroy()
		{
		// Cancels an unfinished metadata fetch so its callbacks do not touch a destroyed activity.
		if (currentTask != null)
			{
			currentTask.cancel(true);
			currentTask = null;
			}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
		}

	private static final String KEY_LAST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Opens a named preferences file reached by name. It is separate from the activity-scoped file
	 * used for the list position.
	 */
	private SharedPreferences getAudioPreferences()
		{
		return getSharedPreferences("quavonix.british.radio.ws.AudioActivity", MODE_PRIVATE);
		}

	/**
	 * Takes the shuffle mode from this playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
		{
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null)
			{
			if (playlist != null)
				{
				playlistMode = playlist.shuffleMode;
				}
			else if (audioService != null)
				{
				playlistMode = audioService.getShuffleMode();
				}
			else
				{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		return playlistMode;
		}

	/**
	 * Applies the mode to this activity's playlist and to the service's, which can be different
	 * objects. It then stores the mode name under PLAYLIST_MODE using commit, which writes
	 * synchronously, and shows the message if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
		{
		if (playlist != null)
			{
			playlist.shuffleMode = shuffleMode;
			}
		Playlist servicePlaylist;
		if (audioService != null)
			{
			servicePlaylist = audioService.getPlaylist();
			}
		else
			{
			servicePlaylist = null;
			}
		if (servicePlaylist != null)
			{
			servicePlaylist.shuffleMode = shuffleMode;
			}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
				{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
				}
			}
		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}

	/**
	 * Applies the repeat mode to the service and to this playlist, then stores its name under
	 * REPEAT_MODE and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		if (audioService != null)
			{
			audioService.setRepeatMode(repeatMode);
			}
		if (playlist != null)
			{
			playlist.repeatMode = repeatMode;
			}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}
		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}

	private Playlist playlist;

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * the player. It clears completion when a file is gone or the cache is unusable, settles
	 * DOWNLOADED records to complete or NONE, starts QUEUED downloads when
	 * NetworkState.canDownload allows, and marks stale playing or streaming records STOPPED. The
	 * current item gets PLAYING, STREAMING or PAUSED. The return value says whether anything
	 * changed. host must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
		{
		Radio45132 host;

		@Override
		protected final Object doInBackground(Object[] params)
			{
			final Playlist playlist = host.playlist;
			boolean changed = false;
			if (playlist != null && host.audioCacheService != null)
				{
				boolean hasConnection = NetworkState.canUseCache();
				boolean hasWifi = NetworkState.canDownload();

				if (host.audioService != null)
					{
					boolean isPlaylistPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// isCurrent is used only together with isPlaylistPlaying, so when another
					// playlist is playing, no row is treated as current.
					AudioItem playerItem = isPlaylistPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
					int count = host.playlist.size();
					// The loop checks isCancelled on each step, so the cancel in onStop ends it
					// early.
					for (int position = 0; position < count && !isCancelled(); position++)
						{
						AudioItem audioItem = host.playlist.getItem(position);
						if (audioItem != null)
							{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(playerItem);
							if (host.audioCacheService.isTracked(uri))
								{
								CacheItem cacheItem = host.audioCacheService.getItem(uri);
								if (cacheItem.complete)
									{
									if (!(hasConnection && host.isCachedFileOnDisk(cacheItem.fileName)))
										{
										host.audioCacheService.setComplete(uri, false);
										changed = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
									if (hasConnection && host.isCachedFileOnDisk(cacheItem.fileName))
										{
										host.audioCacheService.setComplete(uri, true);
										}
									else
										{
										host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
									changed = true;
									}
								CacheItem.CacheState state = cacheItem.state;
								if (hasWifi && state == CacheItem.CacheState.QUEUED)
									{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										{
										host.audioCacheService.download(audioItem.uri);
										}
									}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										 && (!isPlaylistPlaying || !isCurrent))
									{
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
									}
								}
							if (isPlaylistPlaying && isCurrent)
								{
								CacheItem.CacheState state;
								if (host.audioService.isPlaying())
									{
									if (host.audioService.isStreaming())
										{
										state = CacheItem.CacheState.STREAMING;
										}
									else
										{
										state = CacheItem.CacheState.PLAYING;
										}
									}
								else
									{
									// Neither playing nor paused, so the record is left as the
									// steps above set it.
									if (!host.audioService.isPaused())
										{
										continue;
										}
									state = CacheItem.CacheState.PAUSED;
									}
								host.audioCacheService.setStatus(uri, state);
								changed = true;
								}
							}
						}
					}
				else
					{
					// Without a service only completion is reconciled; play states are left alone.
					int count = host.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++)
						{
						AudioItem audioItem = host.playlist.getItem(position);
						if (audioItem != null)
							{
							String uri = audioItem.uri;
							if (host.audioCacheService.isTracked(uri))
								{
								CacheItem cacheItem = host.audioCacheService.getItem(uri);
								if (cacheItem.complete)
									{
									// A complete record whose file is present needs no change, so
									// changed stays as it was.
									if (hasConnection && host.isCachedFileOnDisk(cacheItem.fileName))
										{
										continue;
										}
									host.audioCacheService.setComplete(uri, false);
									}
								else
									{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										{
										continue;
										}
									if (hasConnection && host.isCachedFileOnDisk(cacheItem.fileName))
										{
										host.audioCacheService.setComplete(uri, true);
										}
									else
										{
										host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
									}
								changed = true;
								}
							}
						}
					}
				}
			return new Boolean(changed);
			}

		@Override
		protected final void onCancelled()
			{
			}

		/**
		 * Redraws the whole list only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
			{
			Boolean changes = (Boolean)result;
			if (!isCancelled() && changes && host.recyclerView != null)
				{
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			}
		}

	protected LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver	setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Handles playlist manager broadcasts. LOADED and EXPANDED both take the manager's loaded
	 * playlist, merge the service's position into it and rebind the adapter. LOADED fills only
	 * missing modes and saves the result, while EXPANDED overwrites the modes and hides the
	 * refresh spinner. NOT_LOADED starts an expansion. SAVED is in the filter but needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			boolean isPlaylistPlaying;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode playlistMode;
			Playlist loadedPlaylist;
			if ("quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Computed before playlist is replaced, so it compares against the old list. A
				// service with no playlist yet also counts, which lets it adopt the new one.
				isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				playlistMode = getPlaylistMode();
				loadedPlaylist = Radio45132_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
					{
					playlist = loadedPlaylist;
					if (playlist.repeatMode == null)
						{
						playlist.repeatMode = repeatMode;
						}
					if (playlist.shuffleMode == null)
						{
						playlist.shuffleMode = playlistMode;
						}
					// Must run before setupAdapter so the list shows the current index carried
					// over from the service.
					mergePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (isPlaylistPlaying)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					refreshPlayerState();

					if (audioService != null && isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused)
						{
						startTimeBlink();
						}
					}
				}
			else if ("quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				refreshPlaylist();
				}
			else if ("quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = Playlist.RepeatMode.OFF;
				playlistMode = getPlaylistMode();
				loadedPlaylist = Radio45132_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
					{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					mergePlaylist(playlist);
					setupAdapter();

					if (isPlaylistPlaying)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					}
				hideRefreshAction();
				}
			else if ("quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String status = intent.getStringExtra("quavonix.british.radio.ws.PlaylistManager.extra.STATUS");
				if (status != null)
					{
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus,
					// so the manager must send enum names.
					PlaylistStatus loadResult = PlaylistStatus.valueOf(status);
					switch (loadResult)
						{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
						}
					}
				}
			}
		}

	private Toast toast = null;

	/**
	 * Blocks a second bindService while one is outstanding. It is cleared when onStop unbinds.
	 */
	private boolean bindRequested = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistLoader playerState;

	/**
	 * On connect, adopts the service's playlist when it is the same one, so both share one object
	 * and its current index. If the service holds none or an empty one, it is given this playlist
	 * instead. Any requested autoplay then runs, with the launching intent's track taking priority
	 * over autoPlayPending.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
			{
			audioService = (AudioService)(((ServiceBinder)binder).serviceRef.get());
			serviceBound = true;

			refreshPlayerState();

			if (audioService != null && isPlayingPlaylist()
				&& audioService.getState() == AudioService.PlayerState.Paused)
				{
				startTimeBlink();
				}

			if (playlist != null && audioService != null)
				{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0)
					{
					// Use the current playlist in the service.
					if (playlist.isSamePlaylist(currentPlaylist))
						{
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.setPlaylist(currentPlaylist);
							}
						}
					}
				else
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					}

				// Play the track requested by the launching intent:
				if (autoPlayTrack >= 0)
					{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
					}
				if (autoPlayPending)
					{
					playTrack(0);
					autoPlayPending = false;
					}
				}
			}

		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			serviceBound = false;
			}
		};

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so another
	 * playlist's events do not touch these controls. TRACK_CHANGED is in the filter but has no
	 * branch.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				{
				return;
				}

			if ("quavonix.british.radio.ws.broadcast.STATE_CHANGED".equals(action))
				{
				String playerStateName = intent.getStringExtra("quavonix.british.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(playerStateName))
					{
					// A new track is starting, so the title, controls and time reset to zero.
					case Preparing:
						if (audioService != null)
							{
							setTrackTitle(audioService.getNowPlayingText());
							}
						updatePlayControls(true);
						stopTimeBlink();
						if (seekBar != null)
							{
							seekBar.setProgress(0);
							}
						setTimeText("0:00");
						break;
					// The title is cleared unless it already shows the no-track text.
					case Stopped:
						resetProgress();
						updatePlayControls(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
							setTrackTitle("");
							}
						break;
					case Playing:
						refreshPlayerState();
						updatePlayControls(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayControls(false);
						startTimeBlink();
						break;
					default:
						break;
					}

				// Redraws rows so their per-track play state matches the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			else if ("quavonix.british.radio.ws.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					}
				else
					{
					int position = intent.getIntExtra("quavonix.british.radio.ws.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
					}
				}
			else if ("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String title = intent.getStringExtra("quavonix.british.radio.ws.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
					{
					title = getString(R.string.no_track);
					}
				else
					{
					// A text change that arrives after a stop blanks the title instead of showing
					// the old track, unless the no-track text is already displayed.
					if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
						{
						title = "";
						}
					}
				setTrackTitle(title);
				}
			else if ("quavonix.british.radio.ws.broadcast.ERROR".equals(action))
				{
				String message = intent.getStringExtra("quavonix.british.radio.ws.extra.ERROR_MESSAGE");
				if (message != null)
					{
					setTrackTitle(message);
					}
				}
			}
		}

	/**
	 * Saves the pending fetch item, dialog text, dialog scroll, menu flags and status line.
	 * onCreate reads them back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
			}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
			{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				{
				// The scroll is read from the live view, since the field is updated only here.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save options menu
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
		}

	/**
	 * Reads the player type and binds AudioService once; bindRequested blocks repeats until onStop
	 * unbinds. It then registers the three local receivers, creating each only if onStop cleared
	 * it. Broadcasts sent while the activity is stopped are missed, so refreshPlayerState catches
	 * up at the end.
	 */
	@Override
	protected void onStart()
		{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
			{
			bindRequested = true;

			Intent intent = new Intent("quavonix.british.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}

		if (audioServiceReceiver == null)
			{
			final IntentFilter filter = new IntentFilter("quavonix.british.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.british.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
				}
			}
		if (setRingtoneReceiver == null)
			{
			final IntentFilter ringtoneFilter = new IntentFilter("quavonix.british.radio.ws.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("quavonix.british.radio.ws.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				{
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
				}
			}
		if (playlistManagerReceiver == null)
			{
			final IntentFilter playlistFilter = new IntentFilter("quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("quavonix.british.radio.ws.Radio45132.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
				}
			}
		refreshPlayerState();
		}

	private boolean serviceBound = false;

	/**
	 * On connect, switches the cache service to audio_cache.dat and merges this screen's
	 * Radio45132_cache.dat into it. On disconnect, cacheBound and playerState are cleared.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
			{
			audioCacheService = (AudioCacheService)(((ServiceBinder)binder).serviceRef.get());
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio45132_cache.dat");
			}

		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			cacheBound = false;
			playerState = null;
			}
		};

	private boolean cacheBound;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	/**
	 * True only with a held cache service, a non-empty name, and a file present at the path the
	 * service reports.
	 */
	private boolean isCachedFileOnDisk(String fileName)
		{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
		}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It also
	 * cancels the cache sync, unbinds the service, unregisters all three receivers, drops cached
	 * view references and collapses the refresh action.
	 */
	@Override
	protected void onStop()
		{
		super.onStop();

		if (playlistExpandable && !Radio45132_PlaylistManager.isSavingOrExpanding(this))
			{
			savePlaylist();
			}

		if (cacheSyncTask != null)
			{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}

		if (serviceBound)
			{
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
			}
		if (audioServiceReceiver != null)
			{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}
		if (setRingtoneReceiver != null)
			{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
			}
		if (playlistManagerReceiver != null)
			{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}
		// Dropped so setTrackTitle and resetProgress look the views up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
		}

	int lastRotation = -1;

	/**
	 * When the saved status is EXPANDED, another expansion starts. When it is SAVED, the saved
	 * playlist is reloaded if it is under a day old.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();

		if (playlistExpandable)
			{
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio45132_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				refreshPlaylist();
				return;
				}
			if (status == PlaylistStatus.SAVED)
				{
				loadPlaylist(24 * 60 * 60 * 1000); // Reuse saved playlist if less than a day old
				}
			}
		}

	@Override
	protected void onPause()
		{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible. When a playlist exists,
	 * it also saves the player state and current track. setupAdapter scrolls back to the saved
	 * row.
	 */
	private void savePlaybackState()
		{
		if (layoutManager != null)
			{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				{
				index = 0;
				}
			// The activity-scoped preferences file holds the list position and player state.
			// Shuffle and repeat modes go to the shared file from getAudioPreferences.
			SharedPreferences preferences5 = getPreferences(MODE_PRIVATE);
			if (preferences5 != null)
				{
				SharedPreferences.Editor edit = preferences5.edit();
				if (edit != null)
					{
					edit.putInt(KEY_LAST_INDEX, index);
					if (playlist != null)
						{
						edit.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						edit.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
						}
					edit.commit();
					}
				}
			}
		}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
	 * code is not used; the permission is checked again, and if it is now granted the pending
	 * action moves on to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		switch (requestCode)
			{
			case 50:
				{
				if (canWriteSettings())
					{
					if (pendingPermissionCode != -1 && pendingPermissionArg != -1)
						{
						requestRingtonePermission(pendingPermissionCode, pendingPermissionArg);
						}
					}
				else
					{
					// Permission not granted
					pendingPermissionCode = -1;
					pendingPermissionArg = -1;
					}
				break;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	/**
	 * Codes 1 to 3 are the sound action codes used as request codes, and the position comes from
	 * pendingPermissionArg. An empty grantResults, which occurs when a request is interrupted,
	 * counts as denied. The pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		switch (requestCode)
			{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
					}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
					}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		pendingPermissionCode = -1;
		pendingPermissionArg = -1;
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
			{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
					{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		// The refresh item is kept only when refresh applies. A spinner requested earlier through
		// progressActive starts now that the item exists.
		if (needRefreshAction)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				{
				showRefreshAction();
				}
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		}

	/**
	 * A colour of -1 means none was provided, so the control bar keeps its background. The text
	 * colour is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
		{
		if (color != -1)
			{
			toolbarColor = color;

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				{
				linearLayout.setBackgroundColor(toolbarColor);
				}
			}
		applyToolbarColors(textColor);
		}

	/**
	 * A text colour of -1 means the colour comes from the toolbar theme attribute; any other value
	 * is used as given. textColor becomes the theme's secondary text colour when the attribute
	 * resolves. SRC_IN tinting keeps each icon's shape and replaces its colour.
	 */
	private void applyToolbarColors(int textColor)
		{
		if (textColor == -1)
			{
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0)
				{
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarColors(this, resId));
				}
			}
		else
			{
			this.themeColor = textColor;
			}

		this.textColor = themeColor;
		int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (resId != 0)
			{
			this.textColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarColors(this, resId), themeColor);
			}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			{
			textView.setTextColor(themeColor);
			}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			{
			textView.setTextColor(themeColor);
			}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			}
		}

	private SeekBar seekBar;
	private TextView timeCurrentView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private boolean blinkState = false;

	// Toggles the elapsed time display on and off.
	private Blinker blinkRunnable = new Blinker(new Runnable()
		{
		@Override
		public void run()
			{
			// Called on each Blinker tick. Flipping blinkState alternates the time's visibility
			// while paused, and stopTimeBlink makes it visible again.
			if (timeCurrentView != null)
				{
				if (blinkState)
					{
					timeCurrentView.setVisibility(View.VISIBLE);
					}
				else
					{
					timeCurrentView.setVisibility(View.INVISIBLE);
					}
				blinkState = !blinkState;
				}
			}
		});

	/**
	 * Updates the seek bar and time once, then reschedules itself every second while the service
	 * reports playing, so it stops when playback stops. A position of -1 means none and shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
		{
		@Override
		public void run()
			{
			if (audioService != null)
				{
				if (seekBar != null)
					{
					int position = audioService.getPosition();
					if (position != -1)
						{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
						}
					else
						{
						seekBar.setProgress(position);
						setTimeText("0:00");
						}
					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressRunnable, 1000L);
						}
					return;
					}
				int position = audioService.getPosition();
				if (position != -1)
					{
					setTimeText(TimeFormatter.format(position));
					}
				else
					{
					setTimeText("0:00");
					}
				if (audioService.isPlaying())
					{
					timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		};

	/**
	 * Created along with the activity, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();

	private String statusText;
	private TextView trackTitleView;
	private PlayerType streamMode = PlayerType.STREAM;

	private int toolbarColor;
	private int themeColor = -536870913;
	private int textColor = -536870913;

	@Override
	protected void onUserLeaveHint()
		{
		}

	/**
	 * Stops blinking and forces the time visible, so it is never left hidden between ticks.
	 */
	private void stopTimeBlink()
		{
		if (blinkRunnable != null && timeCurrentView != null)
			{
			blinkRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

	private void startTimeBlink()
		{
		if (blinkRunnable != null)
			{
			blinkRunnable.start();
			}
		}

	/**
	 * Looks up the seek bar on demand, since onStop drops the reference.
	 */
	private void resetProgress()
		{
		if (seekBar == null)
			{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			}
		if (seekBar != null)
			{
			seekBar.setProgress(0);
			}
		setTimeText("0:00");
		}

	/**
	 * Syncs the controls to the service only when it plays this playlist. A null trackTitleView
	 * means the title has not been refreshed since onStop or playTrack cleared it, so the
	 * now-playing text is fetched then. The progress loop starts only while playing.
	 */
	private void refreshPlayerState()
		{
		if (audioService != null && isPlayingPlaylist())
			{
			if (audioService.hasCurrentTrack())
				{
				if (trackTitleView == null)
					{
					setTrackTitle(audioService.getNowPlayingText());
					}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
					{
					timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			else
				{
				setTimeText("0:00");
				}
			updatePlayControls(audioService.isPlaying());
			}
		}

	/**
	 * statusText is stored even when the view is missing, so it is still saved and restored with
	 * the instance state.
	 */
	private void setTrackTitle(String title)
		{
		this.statusText = title;
		if (trackTitleView == null)
			{
			trackTitleView = (TextView)findViewById(R.id.track_title);
			}
		if (trackTitleView != null)
			{
			trackTitleView.setText(title);
			}
		}

	private void setTimeText(String text)
		{
		if (timeCurrentView == null)
			{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
			}
		if (timeCurrentView != null)
			{
			timeCurrentView.setText(text);
			}
		}

	/**
	 * Play and pause swap visibility. A playing state that belongs to another playlist counts as
	 * not playing.
	 */
	private void updatePlayControls(boolean playing)
		{
		playing = playing && isPlayingPlaylist();
		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if (playButton != null)
			{
			if (playing)
				{
				playButton.setVisibility(View.GONE);
				}
			else
				{
				playButton.setVisibility(View.VISIBLE);
				}
			}
		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			if (playing)
				{
				pauseButton.setVisibility(View.VISIBLE);
				}
			else
				{
				pauseButton.setVisibility(View.GONE);
				}
			}
		}

	private boolean isPlayingPlaylist()
		{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go through the service only when it plays this playlist; otherwise
	 * they move the local index and redraw. Shuffle toggles, and repeat cycles from OFF to
	 * ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
		{
		if (view != null)
			{
			Intent intent;
			switch (view.getId())
				{
				case R.id.play:
					if (audioService != null)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex;
						if (playlist != null)
							{
							trackIndex = playlist.getCurrentIndex();
							}
						else
							{
							trackIndex = 0;
							}
						intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("quavonix.british.radio.ws.extra.PLAYER_TYPE", 3);
						this.startService(intent);

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						}
					break;
				case R.id.pause:
					if (audioService != null)
						{
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
						}
					break;
				case R.id.stop:
					if (audioService != null)
						{
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
						}
					break;
				case R.id.prev:
					if (isPlayingPlaylist())
						{
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						this.startService(intent);
						}
					else if (playlist != null)
						{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							}
						}
					else
						{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					break;
				case R.id.next:
					if (isPlayingPlaylist())
						{
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						this.startService(intent);
						}
					else if (playlist != null)
						{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							}
						}
					else
						{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					break;
				case R.id.indicator_shuffle:
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
						{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						}
					else
						{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode)
						{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
						}
					break;
				}
			}
		}

	/**
	 * If the menu item does not exist yet, progressActive records the request so
	 * onCreateOptionsMenu can expand it later.
	 */
	void showRefreshAction()
		{
		if (refreshMenuItem != null)
			{
			MenuItemCompat.expandActionView(refreshMenuItem);
			}
		progressActive = refreshMenuItem == null;
		}

	void hideRefreshAction()
		{
		if (refreshMenuItem != null)
			{
			MenuItemCompat.collapseActionView(refreshMenuItem);
			}
		progressActive = false;
		}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. When the service's
	 * list differs from this one but is the same playlist, the current index is carried over: kept
	 * if its item still matches the playing item, otherwise looked up by item and then by uri. A
	 * different playlist in the service makes it return without changing the service. The
	 * service's player state is copied onto the new list.
	 */
	private void mergePlaylist(Playlist newList)
		{
		if (audioService != null && newList != null)
			{
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null)
				{
				Playlist.isLoggingEnabled();
				if (!oldList.isEqualTo(playlist))
					{
					if (!oldList.isSamePlaylist(newList))
						{
						return;
						}
					// Try to update current track index:
					int currentTrackIndex = oldList.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.isSame(oldList.getItem(currentTrackIndex), audioService.getCurrentItem()))
						{
						// Try current item:
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
							{
							currentTrackIndex = newList.indexOf(currentItem);
							if (currentTrackIndex == -1)
								{
								// Try uri:
								currentTrackIndex = newList.indexOfUri(currentItem.uri);
								}
							}
						else
							{
							currentTrackIndex = -1;
							}
						}

					if (newList.isValidIndex(currentTrackIndex))
						{
						newList.setCurrentIndex(currentTrackIndex);
						}
					}
				newList.playerState = audioService.getState();
				}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
			}
		}

	/**
	 * Shuffle entries change the mode but report not handled, so the superclass still sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean isHandled;
		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				refreshPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
					break;
					}
				isHandled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
					break;
					}
				isHandled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
					break;
					}
				isHandled = false;
				break;
			// Prefers the service's now-playing text plus a shareable uri. Without a current track
			// in the service, it describes the playlist's current item. With neither, it falls
			// back to the AppText message.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack())
					{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						{
						text = getString(R.string.listening_to, title);
						}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
						{
						if (text.length() > 0)
							{
							text += " ";
							}
						text += audioItem.uri;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					text = describeItem(playlist.getCurrentItem());
					}
				if (text.length() == 0)
					{
					text = getString(R.string.listening_to, AppText.getText(this, themeColorCache));
					}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				isHandled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				isHandled = true;
				break;
			default:
				isHandled = false;
				break;
			}

		if (!isHandled)
			{
			return super.onOptionsItemSelected(item);
			}
		return true;
		}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards. A playlist built from only the name, modes and owner is placed in the manager
	 * first. The result arrives as PLAYLIST_EXPANDED, and the spinner shows until then.
	 */
	private void refreshPlaylist()
		{
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio45132_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio45132/radio_playlist_306227_271569_45132";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio45132_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio45132_track_files);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio45132_track_titles);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio45132_track_descriptions);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio45132_track_types);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45132_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
		}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
	 * call refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
		{
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45132.PlaylistManager.action.LOAD", null, this, Radio45132_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45132_playlist.json");
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		}

	/**
	 * The playlist goes through the manager's static slot, since only the file name travels in the
	 * intent.
	 */
	private void savePlaylist()
		{
		Intent intent = new Intent("quavonix.british.radio.ws.Radio45132.PlaylistManager.action.SAVE", null, this, Radio45132_PlaylistManager.class);
		intent.putExtra("quavonix.british.radio.ws.PlaylistManager.extra.FILENAME", "Radio45132_playlist.json");
		Radio45132_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
		}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by savePlaybackState. With both a playlist and a service, a pending autoplay runs when
	 * the service is stopped, or paused on a different playlist. Because && binds tighter than ||,
	 * a stopped service always plays.
	 */
	private void setupAdapter()
		{
		if (recyclerView == null)
			{
			return;
			}

		if (recyclerView.getAdapter() == null)
			{
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio45132));
			}
		else
			{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				{
				adapter.setPlaylist(playlist);
				}
			}
		// Restore scroll position:
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
			{
			int lastIndex = preferences.getInt(KEY_LAST_INDEX, 0);
			if (layoutManager != null)
				{
				layoutManager.scrollToPosition(lastIndex);
				}
			}

		if (playlist != null && audioService != null)
			{
			if (autoPlayTrack >= 0)
				{
				boolean tracksCompatible = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !tracksCompatible)
					{
					playTrack(autoPlayTrack);
					}
				autoPlayTrack = -1;
				}
			else
				{
				if (!autoPlayPending)
					{
					return;
					}
				boolean tracksCompatible = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !tracksCompatible)
					{
					playTrack(0);
					}
				}
			autoPlayPending = false;
			}
		}

	/**
	 * Negative positions, such as a row no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position)
		{
		if (position < 0)
			{
			return;
			}
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		}

	/**
	 * Sets the current index first, then takes the item from the adapter and continues only when
	 * both the item and the service exist. If the service is not bound, it binds with the play
	 * intent and returns, and onServiceConnected then refreshes the controls.
	 */
	private void playTrack(int position)
		{
		if (playlist != null)
			{
			playlist.setCurrentIndex(position);
			}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null)
			{
			audioItem = (AudioItem)adapter.getItem(position);
			}
		else
			{
			audioItem = null;
			}

		if (audioItem != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quavonix.british.radio.ws.extra.TRACK_INDEX", position);
			this.startService(intent);

			// Cleared so the next refreshPlayerState fetches the new now-playing text.
			trackTitleView = null;
			if (!serviceBound)
				{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
				}
			refreshPlayerState();
			}
		}
	}
