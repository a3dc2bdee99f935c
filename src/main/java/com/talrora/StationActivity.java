/*
 * Runs the station list shared by the generated screens. onCreate registers for the manager's
 * playlist broadcasts and then asks the manager to load the screen's playlist file. A not-loaded
 * answer makes it ask the manager to expand the bundled station arrays, and a loaded or expanded
 * answer refreshes the list. A tap resolves the station's stream through the screen's callback and
 * ends in playStream. A long press opens progress dialog 3, then fills infoText either from loaded
 * info or from the item, and ends in dialog 2.
 */
package com.talrora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * What the station screens do alike: the list of the playlist's stations below a header, the
 * playlist from the screen's manager, playing a tapped station and the track info dialog of a
 * long-pressed one. Each screen gives the glue to its manager and creates its own callbacks.
 */
abstract class StationActivity extends Activity
{
	/**
	 * Prefix of the extra keys that the playlist manager reads.
	 */
	private static final String EXTRA = "com.talrora.PlaylistManager.extra.";

	/** The manager's LOAD intent for this screen's playlist file. */
	abstract Intent createLoadIntent();

	/**
	 * Every broadcast action and service action is built from this prefix, so each screen hears
	 * only its own manager's broadcasts.
	 */
	abstract String actionPrefix();

	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	/** The screen's stream load callback: hears the stream of a tapped station. */
	abstract ResourceLoader.LoadCallback streamCallback(AudioItem item);

	/** The screen's track info callback: shows the info of the playing station's track. */
	abstract InfoCallback infoCallback(AudioItem item);

	/** The screen's runnable that shows the details of a station that is not playing. */
	abstract Runnable itemInfo(AudioItem item);

	/** The screen's runnable that says the track info could not be had. */
	abstract Runnable infoFailure();

	/** The info text that the screen's format method builds. */
	String infoText = "";
	/**
	 * Read by the header binding and changed only by refreshHeader.
	 */
	private boolean headerShowsInfo;
	/**
	 * Null until the first loaded or expanded broadcast, and the adapter then shows only the
	 * header.
	 */
	private Playlist shown;
	/**
	 * selected is the title source for dialog 2, and playing is the station last sent to
	 * AudioService.
	 */
	private AudioItem selected, playing;
	/**
	 * The resolved stream url of playing. showInfo loads info from it rather than from the station
	 * url.
	 */
	private String playingStream;
	/**
	 * Lets showInfo run itemInfo after the current event, once dialog 3 is up.
	 */
	private final Handler handler = new Handler();
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new StationAdapter();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// When nothing is saved yet, an empty playlist named after the screen is installed.
			// The manager is then asked to expand the station resource arrays into it and save the
			// result under the LOAD intent's file name.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
			{
				Intent load = createLoadIntent();
				setPlaylist(new Playlist(getClass().getSimpleName(), getString(R.string.app_name)));
				// The component is copied from the LOAD intent so the EXPAND request reaches the
				// same service.
				startService(new Intent(actionPrefix() + "action.EXPAND").setComponent(load.getComponent())
					.putExtra(EXTRA + "FILES_RES_ID", R.array.station_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.station_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.station_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.station_track_types)
					.putExtra(EXTRA + "FILENAME", load.getStringExtra(EXTRA + "FILENAME"))
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			}
			else
			{
				// Loaded and expanded both re-read the manager's current playlist and redraw every
				// row.
				shown = getPlaylist();
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayout.VERTICAL));
		list.setAdapter(adapter);
		setContentView(list);

		IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registration comes before startService so the manager's answer to the load cannot be
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent());
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/** The playlist file of this screen. */
	final String playlistFile()
	{
		// For example, the screen Shoutcastradio_1579437750_1a7cdba0d6 uses
		// Shoutcastradio_1579437750_1a7cdba0d6.playlist.
		return getClass().getSimpleName() + ".playlist";
	}

	/** Plays the stream of a tapped station, or says which url failed. */
	final void playStream(AudioItem item, StreamLoadResult result, String failedUrl)
	{
		// A null result means the stream could not be resolved. The url recorded by the callback
		// goes in the toast, and nothing plays.
		if (result == null)
		{
			Toast.makeText(this, getString(R.string.unable_to_play, failedUrl), Toast.LENGTH_LONG).show();
			return;
		}
		// Remembered so that a later long press on the same station loads track info from this
		// stream.
		playing = item;
		playingStream = result.url;
		startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
			.putExtra(AudioService.EXTRA_URL, result.url)
			.putExtra(AudioService.EXTRA_TITLE, item.title));
	}

	private void showInfo(AudioItem item)
	{
		selected = item;
		// Dropping dialog 2 ensures it is prepared again with the new selected item and text.
		removeDialog(2);
		showDialog(3);
		// Urls are compared, not items, so after the playlist reloads the same station still
		// counts as playing.
		if (playing != null && playing.url.equals(item.url))
		{
			ResourceLoader.loadInfo(playingStream, infoCallback(item), infoFailure());
		}
		else
		{
			handler.post(itemInfo(item));
		}
	}

	/** One "label: value" line for each label resource and value pair whose value is not empty. */
	final String lines(Object... labelsAndValues)
	{
		StringBuilder text = new StringBuilder();
		// Arguments must come in pairs, an Integer string resource and then a value. For example,
		// (label_artist, "", label_album, "X") gives just the album label, then ": X".
		for (int i = 0; i < labelsAndValues.length; i += 2)
		{
			Object value = labelsAndValues[i + 1];
			if (value != null && value.toString().length() > 0)
			{
				if (text.length() > 0) text.append('\n');
				text.append(getString((Integer) labelsAndValues[i])).append(": ").append(value);
			}
		}
		return text.toString();
	}

	/** Redraws the header, with the info text below the playlist name while ready. */
	final void refreshHeader(boolean ready)
	{
		headerShowsInfo = ready;
		// Position 0 is always the header row.
		adapter.notifyItemChanged(0);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 3 is the progress dialog shown while info loads. Dialog 2 is the info alert,
		// filled in onPrepareDialog.
		if (id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		if (id == 2)
		{
			return new AlertDialog.Builder(this).setTitle("").setMessage("").setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id == 2)
		{
			// Runs on every showDialog(2), so the title and text follow the latest selected and
			// infoText.
			dialog.setTitle(selected.title);
			((AlertDialog) dialog).setMessage(infoText);
		}
	}

	private final class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@Override
		public int getItemCount()
		{
			// One header row plus one row per track, so an unloaded playlist gives 1.
			return 1 + (shown != null ? shown.tracks.size() : 0);
		}

		@Override
		public int getItemViewType(int position)
		{
			return (position == 0 ? 0 : 1);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
			// Only station rows get a holder with click listeners; the header holder is plain.
			return (viewType == 0 ? new RecyclerView.ViewHolder(view) { } : new StationHolder(view));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			TextView first = holder.itemView.findViewById(android.R.id.text1);
			TextView second = holder.itemView.findViewById(android.R.id.text2);
			if (position == 0)
			{
				first.setText(shown != null ? shown.name : "");
				second.setText(infoText);
				second.setVisibility(headerShowsInfo ? View.VISIBLE : View.GONE);
			}
			else
			{
				// Row 1 maps to track 0 because of the header.
				AudioItem item = shown.tracks.get(position - 1);
				((StationHolder) holder).item = item;
				first.setText(item.title);
				second.setText(item.description);
			}
		}
	}

	private final class StationHolder extends RecyclerView.ViewHolder
		implements SelectiveDividerItemDecoration.DividerAware, View.OnClickListener, View.OnLongClickListener
	{
		AudioItem item;

		StationHolder(View view)
		{
			super(view);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public boolean showsDivider()
		{
			return true;
		}

		@Override
		public void onClick(View view)
		{
			// The stream is resolved asynchronously, and the screen's callback decides what
			// happens with the result.
			ResourceLoader.load(item.url, streamCallback(item));
		}

		@Override
		public boolean onLongClick(View view)
		{
			showInfo(item);
			// Returning true consumes the long press so that it does not also count as a click.
			return true;
		}
	}
}
