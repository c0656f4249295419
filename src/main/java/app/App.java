package app;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * The application: sets up Fresco before any screen inflates a SimpleDraweeView.
 */
public final class App extends Application {

    /**
     * Runs before any activity is created, so every SimpleDraweeView finds Fresco already
     * initialized.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco's Java image pipeline: it loads no native library.
        Fresco.initialize(this,
                ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build(),
                null, false);
    }
}
