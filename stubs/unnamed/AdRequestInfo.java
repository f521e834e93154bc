// Stand-in for the ad service's ad request (an ad service; it reaches no network).
package unnamed;

public class AdRequestInfo {

    public static class AdRequestBuilder {
        public AdRequestInfo build() {
            return new AdRequestInfo();
        }
    }
}
