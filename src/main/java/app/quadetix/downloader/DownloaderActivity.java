package app.quadetix.downloader;

import app.quadetix.base.BaseToolbarActivity;

/**
 * The map download list. Only opened here (from an address search hint); its list comes with
 * the map screen's downloader work.
 */
public class DownloaderActivity extends BaseToolbarActivity
{
}
