/*
 * Holds twelve device and build descriptors of an Android client as one immutable value. equals
 * and hashCode both read every field, so two instances that agree on all twelve values compare
 * equal and hash alike, and toString joins them for logging. Every field is dereferenced directly
 * in equals and hashCode, so a null constructor argument makes those calls throw
 * NullPointerException.
 */
package unnamed;

public final class AndroidClientInfo extends AbstractAndroidClientInfo {
    /**
     * Boxed, and compared with equals rather than ==, so two distinct Integer objects holding the
     * same number still match.
     */
    public final Integer sdkVersion;
    public final String model;
    public final String hardware;
    public final String device;
    public final String product;
    public final String osBuild;
    public final String manufacturer;
    public final String fingerprint;
    public final String locale;
    public final String country;
    public final String carrier;
    public final String applicationBuild;

    /**
     * Stores each argument as given, with no null checks and no copying.
     */
    public AndroidClientInfo(
            Integer sdkVersion,
            String model,
            String hardware,
            String device,
            String product,
            String osBuild,
            String manufacturer,
            String fingerprint,
            String locale,
            String country,
            String carrier,
            String applicationBuild) {
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
        this.locale = locale;
        this.country = country;
        this.carrier = carrier;
        this.applicationBuild = applicationBuild;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The type test is on the abstract base, while each read below casts the argument to this
        // class.
        if (obj instanceof AbstractAndroidClientInfo) {
            AbstractAndroidClientInfo that = (AbstractAndroidClientInfo) obj;
            Integer sdkVersionThat = ((AndroidClientInfo) that).sdkVersion;
            // This instance's field is the receiver of equals, so a null field on the other side
            // gives false rather than an exception.
            if (this.sdkVersion.equals(sdkVersionThat)) {
                String modelThat = ((AndroidClientInfo) that).model;
                if (this.model.equals(modelThat)) {
                    String hardwareThat = ((AndroidClientInfo) that).hardware;
                    if (this.hardware.equals(hardwareThat)) {
                        String deviceThat = ((AndroidClientInfo) that).device;
                        if (this.device.equals(deviceThat)) {
                            String productThat = ((AndroidClientInfo) that).product;
                            if (this.product.equals(productThat)) {
                                String osBuildThat = ((AndroidClientInfo) that).osBuild;
                                if (this.osBuild.equals(osBuildThat)) {
                                    String manufacturerThat = ((AndroidClientInfo) that).manufacturer;
                                    if (this.manufacturer.equals(manufacturerThat)) {
                                        String fingerprintThat = ((AndroidClientInfo) that).fingerprint;
                                        if (this.fingerprint.equals(fingerprintThat)) {
                                            String localeThat = ((AndroidClientInfo) that).locale;
                                            if (this.locale.equals(localeThat)) {
                                                String countryThat = ((AndroidClientInfo) that).country;
                                                if (this.country.equals(countryThat)) {
                                                    String carrierThat = ((AndroidClientInfo) that).carrier;
                                                    if (this.carrier.equals(carrierThat)) {
                                                        String applicationBuildThat = ((AndroidClientInfo) that).applicationBuild;
                                                        if (this.applicationBuild.equals(applicationBuildThat)) {
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int h = (((((((((((sdkVersion.hashCode() ^ 1000003) * 1000003 ^ model.hashCode()) * 1000003 ^
                hardware.hashCode()) * 1000003 ^
                device.hashCode()) * 1000003 ^
                product.hashCode()) * 1000003 ^
                osBuild.hashCode()) * 1000003 ^
                manufacturer.hashCode()) * 1000003 ^
                fingerprint.hashCode()) * 1000003 ^
                locale.hashCode()) * 1000003 ^
                country.hashCode()) * 1000003 ^
                carrier.hashCode()) * 1000003;
        // applicationBuild is xored in after the last multiplication, so its hash is not
        // multiplied like the earlier fields.
        return applicationBuild.hashCode() ^ h;
    }

    @Override
    public final String toString() {
        return "AndroidClientInfo{sdkVersion=" + sdkVersion +
                ", model=" + model +
                ", hardware=" + hardware +
                ", device=" + device +
                ", product=" + product +
                ", osBuild=" + osBuild +
                ", manufacturer=" + manufacturer +
                ", fingerprint=" + fingerprint +
                ", locale=" + locale +
                ", country=" + country +
                "" + carrier +
                ", applicationBuild=" + applicationBuild + "}";
    }
}
