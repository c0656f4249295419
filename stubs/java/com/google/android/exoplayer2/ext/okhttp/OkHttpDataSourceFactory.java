package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

/**
 * Stand-in for OkHttpDataSourceFactory of ExoPlayer's OkHttp extension (extension-okhttp), which no registry
 * serves in any version: the constructor the player calls, handing each request on to ExoPlayer's own
 * {@link DefaultHttpDataSource} with the given user agent and transfer listener (the call factory is not used).
 */
public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    private final String userAgent;
    private final TransferListener listener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        final DefaultHttpDataSource dataSource = new DefaultHttpDataSource.Factory().setUserAgent(userAgent).
                setDefaultRequestProperties(defaultRequestProperties.getSnapshot()).createDataSource();
        if (listener != null) dataSource.addTransferListener(listener);
        return dataSource;
    }
}
