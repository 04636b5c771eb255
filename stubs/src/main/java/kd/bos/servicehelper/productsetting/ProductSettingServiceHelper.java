// Stand-in for the host platform: product feature switches; no feature is blacklisted here.
package kd.bos.servicehelper.productsetting;

public class ProductSettingServiceHelper {

    public static boolean hasBlackFeature(String appNumber, String feature) {
        return false;
    }
}
