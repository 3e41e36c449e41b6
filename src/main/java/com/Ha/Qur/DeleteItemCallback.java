package com.Ha.Qur;

/** Updates a cache item once its file has been deleted, or reports that it could not be. */
class DeleteItemCallback {

	private final AudioCacheService service;
	private final String fromUri;
	private final String filePath;

	DeleteItemCallback(AudioCacheService service, String fromUri, String filePath) {
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setDownloaded(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, filePath);
		} else {
			service.broadcastErrorMessage(filePath, "Could not delete " + filePath);
		}
	}
}
