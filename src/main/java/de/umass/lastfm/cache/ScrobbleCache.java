package de.umass.lastfm.cache;

import de.umass.lastfm.scrobble.Scrobbler;
import de.umass.lastfm.scrobble.SubmissionData;

import java.io.IOException;
import java.util.Collection;

/**
 * The cache is used to store submissions, which could not yet been sent because
 * there was no internet connection
 * 
 */
public interface ScrobbleCache {
	/**
	 * Scrobbles the cached submissions using the given Scrobbler
	 * 
	 * @param scrobbler the Scrobbler to use
	 * @throws java.io.IOException
	 */
	public void scrobble(Scrobbler scrobbler) throws IOException;

	/**
	 * Stores the {@link de.umass.lastfm.scrobble.SubmissionData} in the cache to scrobble it later
	 * 
	 * @param items to store
	 */
	public void cacheScrobble(Collection<SubmissionData> items);

	/**
	 * Stores the {@link de.umass.lastfm.scrobble.SubmissionData} in the cache to scrobble it later
	 * 
	 * @param items to store
	 */
	public void cacheScrobble(SubmissionData... items);

	/**
	 * Returns <code>true</code>, if the submission cache is empty
	 * 
	 * @return <code>true</code>, if the cache is empty
	 */
	public boolean isEmpty();

	/**
	 * Clears the scrobble cache
	 */
	public void clearScrobbleCache();
}
