/*
 * Supplies the shared list screen with this feed's pieces. Each hook returns a resource, a file
 * name or an id for this feed, or forwards to the static methods of Podcast32245_PlaylistManager,
 * which give the screen its playlist and status. The playlist file name appears in both
 * buildPlayIntent and getPlaylistFileName and must stay identical. Every hook must name the same
 * manager, or the screen would combine one feed's state with another feed's tracks.
 */
package com.dalmetix.guided.mp3;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The list screen of feed 32245: the screen of Podcast32247 with this feed's own parts.
 */
public class Podcast32245 extends Podcast32247
{
	/**
	 * The play intent of a track of this feed (see Podcast32247.buildPlayIntent).
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		// Fills the seven-argument form with this feed's action prefix and a load intent for its
		// playlist file. Being static, it can be called without a screen instance.
		return buildPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast32245_PlaylistManager.getActionPrefix(), Podcast32245_PlaylistManager.createLoadIntent(context, "Podcast32245_playlist.json"));
	}

	@Override
	protected String getPlaylistManagerPrefix()
	{
		return Podcast32245_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Class<?> getPlaylistManagerClass()
	{
		return Podcast32245_PlaylistManager.class;
	}

	@Override
	protected Playlist getManagerPlaylist()
	{
		return Podcast32245_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist managerPlaylist)
	{
		Podcast32245_PlaylistManager.setCurrentPlaylist(managerPlaylist);
	}

	@Override
	protected boolean isManagerLoadingOrExpanding()
	{
		return Podcast32245_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isManagerExpanding()
	{
		return Podcast32245_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isManagerSavingOrExpanding()
	{
		return Podcast32245_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected PlaylistStatus getManagerStatus()
	{
		return Podcast32245_PlaylistManager.readStatus(this);
	}

	@Override
	protected PendingIntent getPlayIntent(Context context, Playlist playIntentPlaylist, int trackIndex, String title, int requestCode)
	{
		// Routes the instance hook to the static builder above, so intents built by the screen and
		// elsewhere match.
		return buildPlayIntent(context, playIntentPlaylist, trackIndex, title, requestCode);
	}

	@Override
	protected Class<?> getEpisodeClass()
	{
		return Podcast32245_Episode.class;
	}

	@Override
	protected int getTrackFilesId()
	{
		return R.array.Podcast32245_track_files;
	}

	@Override
	protected int getTrackTitlesId()
	{
		return R.array.Podcast32245_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId()
	{
		return R.array.Podcast32245_track_descriptions;
	}

	@Override
	protected int getTrackTypesId()
	{
		return R.array.Podcast32245_track_types;
	}

	@Override
	protected int getTitleId()
	{
		return R.string.Podcast32245_activity_title;
	}

	@Override
	protected String getPlaylistFileName()
	{
		return "Podcast32245_playlist.json";
	}

	@Override
	protected String getCacheFileName()
	{
		return "Podcast32245_cache.dat";
	}

	@Override
	protected String getPlaylistId()
	{
		// Playlist derives classNameFragment from the part before the slash.
		return "Podcast32245/podcast_playlist_803553_633959_32245";
	}
}
