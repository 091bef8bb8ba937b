/*
 * STAND-IN for the ad network SDK, which is not rebuilt here. It is not the
 * app's code: it loads an ad at once and plays it by reporting its start and
 * its end, so that ADRewardManager and ADFullManager can run their own rules.
 */
package adnetwork;

public final class AdNetwork {

    public interface LoadListener {
        void onLoaded(Ad ad);
    }

    public interface PlayListener {
        void onStart();

        void onEnd(boolean complete);
    }

    /** Loads an ad of the given kind ("reward_video", "full_video"). */
    public static void load(String kind, LoadListener listener) {
        listener.onLoaded(new Ad(kind));
    }

    public static final class Ad {
        private final String kind;

        private Ad(String kind) {
            this.kind = kind;
        }

        /** Plays the ad to its end. */
        public void play(PlayListener listener) {
            System.out.println("ad network stand-in: playing a " + kind + " ad");
            listener.onStart();
            listener.onEnd(true);
        }
    }
}
