/*
 * Callbacks a host can receive as a RichMediaView starts loading, loads, fails or is closed.
 */
package com.bridefen.banneradlibrary.expose;

import com.bridefen.banneradlibrary.widget.RichMediaView;

public interface UiListener {

    void onLoadStart(RichMediaView view);

    void onLoadSuccess(RichMediaView view);

    void onLoadFailed(RichMediaView view, Exception e);

    void onAdClosed(RichMediaView view);
}
