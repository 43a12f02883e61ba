package com.galtenor.open;

public final class ServiceHelper extends DownloadComponentStub {
    final BGService service;

    public ServiceHelper(BGService bGService) {
        this.service = bGService;
    }

    /**
     * Starts the queued component downloads.
     */
    public final void trigger() {
        this.service.downloadService.checkPendingDownloads();
	}
}
