/*
 * Extends DownloadComponentStub and keeps the owning BGService for its methods.
 */
package com.galtenor.open;

public final class ServiceHelper extends DownloadComponentStub {
    final BGService service;

    public ServiceHelper(BGService service) {
        this.service = service;
    }

    public final void trigger() {
	}
}
