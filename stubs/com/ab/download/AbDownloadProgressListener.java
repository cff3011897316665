// Stand-in for the AndBase framework's AbDownloadProgressListener: told the downloaded byte count while a file downloads.
package com.ab.download;

public interface AbDownloadProgressListener {
	void onDownloadSize(long size);
}
