package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.BloomFilter;

/**
 *  Post-processing of the main view: a FilterPostProcessor with a bloom filter, on the
 *  main viewport while this state is enabled (the settings window binds "enabled").
 */
public class PostProcessingState extends BaseAppState {

    /**
     * Created with the state, so settings can bind to the filter before initialize() runs.
     */
    private final BloomFilter bloom = new BloomFilter();
    private FilterPostProcessor fpp;

    public BloomFilter getBloomFilter() {
        return bloom;
    }

    @Override
    protected void initialize( Application app ) {
        fpp = new FilterPostProcessor(app.getAssetManager());
        int samples = app.getContext().getSettings().getSamples();
        // Matches the display's multisampling so the filtered view keeps its antialiasing. A value
        // of 0 or 1 leaves the default.
        if( samples > 1 ) {
            fpp.setNumSamples(samples);
        }
        fpp.addFilter(bloom);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // The whole chain, bloom included, is on the viewport only while enabled.
        getApplication().getViewPort().addProcessor(fpp);
    }

    @Override
    protected void onDisable() {
        getApplication().getViewPort().removeProcessor(fpp);
    }
}
