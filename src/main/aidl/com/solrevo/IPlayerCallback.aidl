package com.solrevo;

import com.solrevo.models.Track;

interface IPlayerCallback {
	void onScannerProgress(int total, int position, String path, boolean playlist);
	void onMetadataChange(in Track t);
	void onTrackInfo(in Track t);
}
