/*
 * Resource listener that carries the whole context of one asset save and, on each resource update,
 * hands that context together with the updated resource to the repository's onAssetSaved. The
 * constructor captures the repository, path, asset, a shared asset list, a shared counter, frame
 * info, a downstream listener and a shared done flag; onUpdate adds no logic of its own.
 */
package app.ar.resource;

import com.pelvovel.cameraplus.sdk.ar.ARAsset;
import com.pelvovel.cameraplus.sdk.ar.ARAssetRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Forwards resource updates to the asset repository. */
public final class AssetResourceListener implements Resource.Listener {

    private final ARAssetRepository repository;
    private final String assetPath;
    private final ARAsset asset;
    /**
     * The list, counter and done flag are passed by reference, so onAssetSaved can change state
     * that every listener built with the same objects also sees.
     */
    private final List assets;
    private final AtomicInteger counter;
    private final FrameInfo frameInfo;
    private final Resource.Listener listener;
    private final AtomicBoolean done;

    public AssetResourceListener(ARAssetRepository repository,
                                 String assetPath,
                                 ARAsset asset,
                                 List assets,
                                 AtomicInteger counter,
                                 FrameInfo frameInfo,
                                 Resource.Listener listener,
                                 AtomicBoolean done) {
        this.repository = repository;
        this.assetPath = assetPath;
        this.asset = asset;
        this.assets = assets;
        this.counter = counter;
        this.frameInfo = frameInfo;
        this.listener = listener;
        this.done = done;
    }

    @Override
    public final void onUpdate(Resource resource) {
        this.repository.onAssetSaved(this.assetPath,
                this.asset,
                this.assets,
                this.counter,
                this.frameInfo,
                this.listener,
                this.done,
                resource);
    }
}
