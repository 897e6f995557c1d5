/*
 * Ties the shared Podcast32247 screen to feed 32246. Each override returns one of this feed's
 * resource ids, file names, playlist id or episode class, or forwards to a static method of
 * Podcast32246_PlaylistManager. The current playlist and the loading, expanding and saving checks
 * are reached through that class's static calls, not through fields of this activity.
 */
package com.dalmetix.guided.mp3;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The list screen of feed 32246: the screen of Podcast32247 with this feed's own parts.
 */
public class Podcast32246 extends Podcast32247
{
	/**
	 * The play intent of a track of this feed (see Podcast32247.buildPlayIntent).
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		// Passes the manager's action prefix and a load intent for the playlist file into the
		// six-argument builder. The file name is the one getPlaylistFileName returns, so renaming
		// it means changing both places.
		return buildPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast32246_PlaylistManager.getActionPrefix(), Podcast32246_PlaylistManager.createLoadIntent(context, "Podcast32246_playlist.json"));
	}

	@Override
	protected String getPlaylistManagerPrefix()
	{
		return Podcast32246_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Class<?> getPlaylistManagerClass()
	{
		return Podcast32246_PlaylistManager.class;
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Podcast32246_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist managerPlaylist)
	{
		Podcast32246_PlaylistManager.setCurrentPlaylist(managerPlaylist);
	}

	@Override
	protected boolean isManagerLoadingOrExpanding()
	{
		return Podcast32246_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isManagerExpanding()
	{
		return Podcast32246_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isManagerSavingOrExpanding()
	{
		return Podcast32246_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected PlaylistStatus getManagerStatus()
	{
		return Podcast32246_PlaylistManager.readStatus(this);
	}

	@Override
	protected PendingIntent getPlayIntent(Context context, Playlist playIntentPlaylist, int trackIndex, String title, int requestCode)
	{
		// Forwards to the static builder, so an instance and static callers produce the same
		// intent for the same arguments.
		return buildPlayIntent(context, playIntentPlaylist, trackIndex, title, requestCode);
	}

	@Override
	protected Class<?> getEpisodeClass()
	{
		return Podcast32246_Episode.class;
	}

	@Override
	protected int getTrackFilesId()
	{
		return R.array.Podcast32246_track_files;
	}

	@Override
	protected int getTrackTitlesId()
	{
		return R.array.Podcast32246_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId()
	{
		return R.array.Podcast32246_track_descriptions;
	}

	@Override
	protected int getTrackTypesId()
	{
		return R.array.Podcast32246_track_types;
	}

	@Override
	protected int getTitleId()
	{
		return R.string.Podcast32246_activity_title;
	}

	@Override
	protected String getPlaylistFileName()
	{
		return "Podcast32246_playlist.json";
	}

	@Override
	protected String getCacheFileName()
	{
		// The playlist and cache files share the Podcast32246_ prefix, which keeps this feed's
		// files apart from those of the other feeds.
		return "Podcast32246_cache.dat";
	}

	@Override
	protected String getPlaylistId()
	{
		return "Podcast32246/podcast_playlist_803553_633959_32246";
	}
}
