// Stand-in for the host platform's ProductSettingServiceHelper.
package kd.bos.servicehelper.productsetting;

public class ProductSettingServiceHelper {
}
