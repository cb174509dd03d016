/*
 * An immutable pair of an ad network's id and its currency amount. It shares its simple name with
 * android.net.NetworkInfo, which is why DeviceInfo and the tests qualify the framework one.
 */
package sdk.internal.core.data;

/**
 * An ad network and the virtual currency that it grants.
 */
public class NetworkInfo {
    private final String networkId;
    private final double virtualCurrency;

    public NetworkInfo(String networkId, double virtualCurrency) {
        this.networkId = networkId;
        this.virtualCurrency = virtualCurrency;
    }

    public String getNetworkId() {
        return networkId;
    }

    public double getVirtualCurrency() {
        return virtualCurrency;
    }
}
