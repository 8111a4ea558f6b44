// Stand-in for the Tune SDK's deferred-deeplink listener (see Tune).
package com.tune;

public interface TuneDeeplinkListener {
    void didReceiveDeeplink(String deeplink);

    void didFailDeeplink(String error);
}
